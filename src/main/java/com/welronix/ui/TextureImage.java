/*
 * Wraps a GL texture as an Image covering either the whole texture or one pixel rectangle inside
 * it, keeping its pixel size, its origin in the texture and normalized texture coordinates.
 * Subimages are built relative to this image's own origin.
 */
package com.welronix.ui;

import com.welronix.system.Image;

public class TextureImage extends Image {
    private Texture2D texture;

    private int w, h;
    private float left, right, top, bottom;
    private int x, y;

    /**
     * Whole-texture form: coordinates span 0 to 1, and the origin stays 0,0.
     */
    TextureImage(Texture2D tex) {
        texture = tex;
        w = texture.getWidth();
        h = texture.getHeight();
        left = 0;
        right = 1;
        top = 0;
        bottom = 1;
    }

    TextureImage(Texture2D texture, int atlasX, int atlasY, int width, int height) {
        this.texture = texture;

        float atlasWidth = texture.getWidth();
        float atlasHeight = texture.getHeight();
        // Example: atlasX 64 and width 32 on a 256-wide texture give left 0.25 and right 0.375;
        // bottom is always greater than top here.
        left = atlasX / atlasWidth;
        right = (atlasX + width) / atlasWidth;
        top = atlasY / atlasHeight;
        bottom = (atlasY + height) / atlasHeight;
        w = width;
        h = height;
        x = atlasX;
        y = atlasY;
    }

    public float getBottom() {
        return bottom;
    }

    @Override
    public int getHeight() {
        return h;
    }

    public float getLeft() {
        return left;
    }

    @Override
    public Object getNativeObject() {
        return texture;
    }

    public float getRight() {
        return right;
    }

    @Override
    public Image getSubimage(int atlasX, int atlasY, int width, int height) {
        // Adding x and y maps the request into texture pixels: a subimage at 10,0 of an image at
        // 64,0 starts at texture x 74.
        return new TextureImage(texture, x + atlasX, y + atlasY, width, height);
    }

    public Texture2D getTexture() {
        return texture;
    }

    public float getTop() {
        return top;
    }

    @Override
    public int getWidth() {
        return w;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

}
