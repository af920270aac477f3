/*
 * Draws one image from a texture atlas as a four-corner quad owned by a parent AtlasSpriteGroup.
 * Position, unscaled source size, scale, rotation, anchor and colour are stored here, and setters
 * notify the group through its updateVerticesForSprite, updateTextureCoordinatesForSprite and
 * updateColorForSprite methods. The package-private update methods write the corners, in the order
 * (x, y), (x+w, y), (x+w, y+h), (x, y+h), into caller-supplied arrays. A bitmask of non-identity
 * transforms lets updateVertices use the cheapest formula, and colours are cached as bytes already
 * multiplied by the combined opacity.
 */
package com.welronix.ui.node;

import com.welronix.ui.FontTextureAtlas;
import com.welronix.ui.Node;
import com.welronix.ui.Texture2D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.interfaces.Colorable;
import com.welronix.ui.interfaces.Fadable;
import com.welronix.ui.interfaces.Movable;
import com.welronix.ui.interfaces.Rotatable;
import com.welronix.ui.interfaces.Scalable;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

/**
 * Displays an image in the UI. This uses AtlasSpriteGroup to draw its images, so it uses a texture atlas.
 *
 */
public class AtlasSprite extends Node implements Movable, Scalable, Fadable, Colorable, Rotatable {

	/**
	 * Flags for transformationType: a bit is set only while its transform differs from identity,
	 * meaning rotation is nonzero, scale is not 1, or the anchor is not 0,0. The combined
	 * constants name all eight masks used as switch cases in updateVertices.
	 */
	private static final int ROTATION_BIT = 1;
	private static final int SCALE_BIT = 2;
	private static final int ANCHOR_BIT = 4;
	private static final int NONE = 0;
	private static final int ALL = ROTATION_BIT | SCALE_BIT | ANCHOR_BIT;
	private static final int NO_ANCHOR = ROTATION_BIT | SCALE_BIT;
	private static final int NO_SCALE = ROTATION_BIT | ANCHOR_BIT;
	private static final int NO_ROTATION = SCALE_BIT | ANCHOR_BIT;
	
	/**
	 * x and y locate the anchor point, and width and height are the unscaled atlas size, so the
	 * displayed size is width * scaleX by height * scaleY.
	 */
	protected float x, y, width, height, rotation;
	protected float scaleX = 1.0f, scaleY = 1.0f;
	/**
	 * Anchor as fractions of the size; 0,0 is the min corner and 0.5,0.5 is the centre.
	 */
	protected float ax, ay;
	protected float r = 1.0f, g = 1.0f, b = 1.0f, a = 1.0f;
	protected float texMinX, texMinY, texMaxX, texMaxY;
	private int transformationType;
	TextureAtlas atlas;
	AtlasSpriteGroup parentGroup;
	int index;
	/**
	 * Opacity inherited from ancestors; premultipliedAlpha is a * ancestorAlpha and scales every
	 * cached byte channel.
	 */
	protected float ancestorAlpha = 1.0f;
	protected float premultipliedAlpha = 1.0f;
	/**
	 * Casting a float to byte goes through int, so 255 keeps the bit pattern 0xff even though it
	 * reads as -1 when signed.
	 */
	protected byte byteRed = (byte) 0xff, byteGreen = (byte) 0xff, byteBlue = (byte) 0xff, byteAlpha = (byte) 0xff;
	
	public AtlasSprite() {
	}

	/**
	 * Creates an AtlasSprite using a particular image from a texture atlas.
	 * 
	 * @param imageName the name of the image. This value depends on the texture atlas, but it is usually the base name of the
	 *            file that was added to the atlas.
	 * @param parentGroup the atlas sprite group to which this sprite is added.
	 */
	public AtlasSprite(String imageName, AtlasSpriteGroup parentGroup) {
		this(imageName, 0, parentGroup);
	}

	/**
	 * Creates an AtlasSprite using a particular image from a texture atlas.
	 * 
	 * @param imageName the name of the image. This value depends on the texture atlas, but it is usually the base name of the
	 *            file that was added to the atlas.
	 * @param texturePadding the padding that was in the atlas around this image. That many pixels are clipped off each side
	 *            of the image when it is displayed.
	 * @param parentGroup the atlas sprite group to which this sprite is added.
	 */
	public AtlasSprite(String imageName, int texturePadding, AtlasSpriteGroup parentGroup) {
		// setSubtexture reaches the group through getParentNode(), so the sprite joins the group
		// before the image is looked up.
		parentGroup.addChild(this);
		setSubtexture(parentGroup.getAtlas().getInfoForSprite(imageName), texturePadding);
	}

	/**
	 * Copies the entry's size and texture coordinates; a null entry leaves the sprite unchanged.
	 * Vertices are pushed only when the size changes, but texture coordinates are pushed every
	 * time.
	 */
	private void setSubtexture(TextureAtlas.SubtextureInfo subtexture, int texturePadding) {
		if (subtexture != null) {
			if (texturePadding == 0) {
				if (subtexture.width != width || subtexture.height != height) {
					width = subtexture.width;
					height = subtexture.height;
					((AtlasSpriteGroup) getParentNode()).updateVerticesForSprite(this);
				}
				texMinX = subtexture.texMinX;
				texMaxX = subtexture.texMaxX;
				texMinY = subtexture.texMinY;
				texMaxY = subtexture.texMaxY;
			} else {
				Texture2D texture = ((AtlasSpriteGroup) getParentNode()).getAtlas().getTexture();
				// Padding is converted to normalised texture units. For example, padding 2 on a
				// 36×36 entry in a 512-wide texture gives width 32 and moves each horizontal edge
				// inward by 2/512 = 0.00390625.
				float tx = (float) texturePadding / texture.getWidth();
				float ty = (float) texturePadding / texture.getHeight();
				if (subtexture.width - texturePadding * 2 != width || subtexture.height - texturePadding * 2 != height) {
					width = subtexture.width - texturePadding * 2;
					height = subtexture.height - texturePadding * 2;
					((AtlasSpriteGroup) getParentNode()).updateVerticesForSprite(this);
				}
				texMinX = subtexture.texMinX + tx;
				texMaxX = subtexture.texMaxX - tx;
				texMinY = subtexture.texMinY + ty;
				texMaxY = subtexture.texMaxY - ty;
			}
			((AtlasSpriteGroup) getParentNode()).updateTextureCoordinatesForSprite(this);
		}
	}

	/**
	 * @see com.welronix.ui.interfaces.Colorable#getBlue()
	 */
	@Override
	public float getBlue() {
		return b;
	}

	/**
	 * @see com.welronix.ui.interfaces.Colorable#getColor()
	 */
	@Override
	public RGBAColor getColor() {
		return new RGBAColor(r, g, b, a);
	}

	/**
	 * @see com.welronix.ui.interfaces.Colorable#getGreen()
	 */
	@Override
	public float getGreen() {
		return g;
	}

	/**
	 * Returns the displayed height, source height times scaleY; getWidth and getSize follow the
	 * same rule.
	 */
	public float getHeight() {
		return height * scaleY;
	}

	/**
	 * @see com.welronix.ui.interfaces.Colorable#getOpacity()
	 */
	@Override
	public float getOpacity() {
		return a;
	}

	/**
	 * @see com.welronix.ui.interfaces.Movable#getPosition()
	 */
	@Override
	public Point getPosition() {
		return new Point.Float(x, y);
	}

	/**
	 * @see com.welronix.ui.interfaces.Colorable#getRed()
	 */
	@Override
	public float getRed() {
		return r;
	}

	/**
	 * @see com.welronix.ui.interfaces.Rotatable#getRotation()
	 */
	@Override
	public float getRotation() {
		return rotation;
	}

	/**
	 * @see com.welronix.ui.interfaces.Scalable#getScaleX()
	 */
	@Override
	public float getScaleX() {
		return scaleX;
	}

	/**
	 * @see com.welronix.ui.interfaces.Scalable#getScaleY()
	 */
	@Override
	public float getScaleY() {
		return scaleY;
	}

	public Size.Float getSize() {
		return new Size.Float(width * scaleX, height * scaleY);
	}

	public float getWidth() {
		return width * scaleX;
	}

	/**
	 * Returns the x position of this sprite, truncated to an integer.
	 * 
	 * @return the x position.
	 */
	@Override
	public int getX() {
		// The int cast truncates toward zero, so -1.7 gives -1.
		return (int) x;
	}

	/**
	 * Returns the x position of this sprite.
	 * 
	 * @return the x position.
	 */
	public float getXf() {
		return x;
	}

	/**
	 * Returns the y position of this sprite, truncated to an integer.
	 * 
	 * @return the y position.
	 */
	@Override
	public int getY() {
		return (int) y;
	}

	public float getYf() {
		return y;
	}

	/**
	 * Recomputes every byte channel from the sprite's own colour. For example, a 0.5 with ancestor
	 * 0.5 gives 0.25, so red 1 yields byte 63 (from 63.75).
	 */
	protected void setAncestorOpacity(float ancestorAlpha) {
		this.ancestorAlpha = ancestorAlpha;
		this.premultipliedAlpha = a * ancestorAlpha;
		byteRed = (byte) (0xff * r * premultipliedAlpha);
		byteGreen = (byte) (0xff * g * premultipliedAlpha);
		byteBlue = (byte) (0xff * b * premultipliedAlpha);
		byteAlpha = (byte) (0xff * premultipliedAlpha);
	}

	/**
	 * Moves the anchor without moving the drawn image: the change in local offset is scaled,
	 * rotated and added to x and y. With no rotation, scale 1 and width 100, moving ax from 0 to
	 * 0.5 adds 50 to x, and updateVertices subtracts that 50 again, so the left edge stays put.
	 */
	public void setAnchorPoint(float anchorX, float anchorY) {
		float newOffsetX = width * anchorX;
		float newOffsetY = height * anchorY;
		float cosAngle = (float) Math.cos(rotation);
		float sinAngle = (float) Math.sin(rotation);
		float oldOffsetX = width * this.ax;
		float oldOffsetY = height * this.ay;
		// keep the sprite in place on screen while the anchor moves
		this.x += (newOffsetX - oldOffsetX) * cosAngle * scaleX + (oldOffsetY - newOffsetY) * sinAngle * scaleY;
		this.y += (newOffsetX - oldOffsetX) * sinAngle * scaleX + (newOffsetY - oldOffsetY) * cosAngle * scaleY;
		this.ax = anchorX;
		this.ay = anchorY;
		if (this.ax == 0 && this.ay == 0)
			transformationType = transformationType & ~ANCHOR_BIT;
		else
			transformationType = transformationType | ANCHOR_BIT;
	}

	/**
	 * @see com.welronix.ui.interfaces.Colorable#setBlue(float)
	 */
	@Override
	public void setBlue(float blue) {
		this.b = blue;
		// Uses the cached premultipliedAlpha, so the byte matches what setColor computes. The
		// parent is cast without a null check, so the colour setters need the sprite to be in an
		// AtlasSpriteGroup.
		byteBlue = (byte) (0xff * premultipliedAlpha * blue);
		((AtlasSpriteGroup) getParentNode()).updateColorForSprite(this);
	}

	public void setCharacter(char c) {
		// The group's atlas must be a FontTextureAtlas, or the cast throws ClassCastException. A
		// null lookup leaves the glyph unchanged.
		FontTextureAtlas fontAtlas = (FontTextureAtlas) ((AtlasSpriteGroup) getParentNode()).getAtlas();
		setSubtexture(fontAtlas.getInfoForCharacter(c), 0);
	}

	/**
	 * @see com.welronix.ui.interfaces.Colorable#setColor(float, float, float, float)
	 */
	@Override
	public void setColor(float red, float green, float blue, float alpha) {
		this.r = red;
		this.g = green;
		this.b = blue;
		this.a = alpha;
		premultipliedAlpha = ancestorAlpha * alpha;
		byteRed = (byte) (0xff * red * premultipliedAlpha);
		byteGreen = (byte) (0xff * green * premultipliedAlpha);
		byteBlue = (byte) (0xff * blue * premultipliedAlpha);
		byteAlpha = (byte) (0xff * premultipliedAlpha);
		((AtlasSpriteGroup) getParentNode()).updateColorForSprite(this);
	}

	@Override
	public void setColor(RGBAColor color) {
		setColor(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
	}

	/**
	 * @see com.welronix.ui.interfaces.Colorable#setGreen(float)
	 */
	@Override
	public void setGreen(float green) {
		this.g = green;
		byteGreen = (byte) (0xff * premultipliedAlpha * green);
		((AtlasSpriteGroup) getParentNode()).updateColorForSprite(this);
	}

	public void setHeight(float height) {
		// Keeps the displayed width, so only scaleY changes.
		setRect(x, y, width * scaleX, height);
	}

	/**
	 * Changes the image being drawn by this sprite, without changing the position, scale, or rotation.
	 * 
	 * @param imageName the new image to display.
	 */
	public void setImage(String imageName) {
		// Uses zero padding. The new entry's size replaces width and height while the scale is
		// kept, so the displayed size becomes the new size times the current scale.
		setSubtexture(((AtlasSpriteGroup) getParentNode()).getAtlas().getInfoForSprite(imageName), 0);
	}

	/**
	 * @see com.welronix.ui.interfaces.Fadable#setOpacity(float)
	 */
	@Override
	public void setOpacity(float alpha) {
		this.a = alpha;
		premultipliedAlpha = ancestorAlpha * alpha;
		byteAlpha = (byte) (0xff * premultipliedAlpha);
		byteRed = (byte) (0xff * premultipliedAlpha * r);
		byteGreen = (byte) (0xff * premultipliedAlpha * g);
		byteBlue = (byte) (0xff * premultipliedAlpha * b);
		((AtlasSpriteGroup) getParentNode()).updateColorForSprite(this);
	}

	@Override
	public void setPosition(int x, int y) {
		// Passing the current displayed size makes setRect derive the same scale, so only the
		// position changes.
		setRect(x, y, width * scaleX, height * scaleY);
	}

	@Override
	public void setPosition(Point position) {
		setRect(position.getXf(), position.getYf(), width * scaleX, height * scaleY);
	}

	public void setPosition(float x, float y) {
		setRect(x, y, width * scaleX, height * scaleY);
	}

	public void setPositionScalingAndRotation(float x, float y, float scaleX, float scaleY, float rotation) {
		// Rotation and its flag are set before setRect, so any vertex update inside it uses the
		// new angle. The later update covers a rotation-only change, where setRect finds nothing
		// else changed and skips its own update.
		boolean rotationChanged = this.rotation != rotation;
		this.rotation = rotation;
		if (this.rotation != 0)
			transformationType |= ROTATION_BIT;
		else
			transformationType &= ~ROTATION_BIT;
		setRect(x, y, width * scaleX, height * scaleY);
		if (rotationChanged && getParentNode() != null)
			((AtlasSpriteGroup) getParentNode()).updateVerticesForSprite(this);
	}

	/**
	 * width and height are displayed sizes, and the scale is derived from them: source width 32
	 * and a requested width 64 give scaleX 2. Nothing happens when the position and displayed size
	 * already match. With a zero source dimension, as before any image is set, the scale is left
	 * alone and only x and y move. The null check allows calls on a sprite that is not yet in a
	 * group.
	 */
	public void setRect(float x, float y, float width, float height) {
		if (x != this.x || y != this.y || width != this.width * scaleX || height != this.height * scaleY) {
			this.x = x;
			this.y = y;
			if (this.width != 0 && this.height != 0) {
				this.scaleX = width / this.width;
				this.scaleY = height / this.height;
			}
			if (scaleX == 1 && scaleY == 1)
				transformationType &= ~SCALE_BIT;
			else
				transformationType |= SCALE_BIT;
			if (getParentNode() != null)
				((AtlasSpriteGroup) getParentNode()).updateVerticesForSprite(this);
		}
	}

	public void setRect(Rect rect) {
		setRect(rect.getXf(), rect.getYf(), rect.getWidthf(), rect.getHeightf());
	}

	/**
	 * @see com.welronix.ui.interfaces.Colorable#setRed(float)
	 */
	@Override
	public void setRed(float red) {
		this.r = red;
		byteRed = (byte) (0xff * premultipliedAlpha * red);
		((AtlasSpriteGroup) getParentNode()).updateColorForSprite(this);
	}

	/**
	 * @see com.welronix.ui.interfaces.Rotatable#setRotation(float)
	 */
	@Override
	public void setRotation(float radians) {
		// An equal angle returns early and skips the vertex rebuild.
		if (this.rotation != radians) {
			this.rotation = radians;
			if (this.rotation != 0)
				transformationType |= ROTATION_BIT;
			else
				transformationType &= ~ROTATION_BIT;
			((AtlasSpriteGroup) getParentNode()).updateVerticesForSprite(this);
		}
	}

	@Override
	public void setScale(float scale) {
		setScale(scale, scale);
	}

	@Override
	public void setScale(float scaleX, float scaleY) {
		// Source 32×16 with setScale(2, 3) asks setRect for 64×48, which stores scaleX 2 and
		// scaleY 3 unless the source size is zero.
		setRect(x, y, width * scaleX, height * scaleY);
	}

	public void setSize(float width, float height) {
		setRect(x, y, width, height);
	}

	public void setSize(Size size) {
		setRect(x, y, size.getWidthf(), size.getHeightf());
	}

	/**
	 * Stores texture coordinates only; nothing is sent to the group from here.
	 */
	void setTexture(float minX, float maxX, float minY, float maxY) {
		this.texMinX = minX;
		this.texMaxX = maxX;
		this.texMinY = minY;
		this.texMaxY = maxY;
	}

	public void setWidth(float width) {
		setRect(x, y, width, height * scaleY);
	}

	public void setX(float x) {
		setRect(x, y, width * scaleX, height * scaleY);
	}

	@Override
	public void setX(int x) {
		setRect(x, y, width * scaleX, height * scaleY);
	}

	public void setY(float y) {
		setRect(x, y, width * scaleX, height * scaleY);
	}

	@Override
	public void setY(int y) {
		setRect(x, y, width * scaleX, height * scaleY);
	}

	/**
	 * Four bytes per vertex (RGBA) across four vertices, so the array needs at least 16 entries,
	 * and every corner gets the same colour.
	 */
	final void updateColor(byte[] color) {
		color[0] = byteRed;
		color[0 + 4] = byteRed;
		color[0 + 8] = byteRed;
		color[0 + 12] = byteRed;

		color[1] = byteGreen;
		color[1 + 4] = byteGreen;
		color[1 + 8] = byteGreen;
		color[1 + 12] = byteGreen;

		color[2] = byteBlue;
		color[2 + 4] = byteBlue;
		color[2 + 8] = byteBlue;
		color[2 + 12] = byteBlue;

		color[3] = byteAlpha;
		color[3 + 4] = byteAlpha;
		color[3 + 8] = byteAlpha;
		color[3 + 12] = byteAlpha;
	}

	final void updateTextureCoordinates(float[] texCoords) {
		// Corner order matches updateVertices, so (texMinX, texMinY) maps to the vertex at (x, y).
		texCoords[0] = texMinX;
		texCoords[1] = texMinY;

		texCoords[2] = texMaxX;
		texCoords[3] = texMinY;

		texCoords[4] = texMaxX;
		texCoords[5] = texMaxY;

		texCoords[6] = texMinX;
		texCoords[7] = texMaxY;
	}

	final void updateVertices(float[] vertices) {
		float cosAngle, sinAngle, offsetX, offsetY;
		float cosScaleX, sinScaleX, sinScaleY, cosScaleY;
		float anchorShiftX, anchorShiftY, widthShiftY, heightShiftX;
		float transX0, transX1, transY0, transY1;

		// NONE draws the source-size rectangle with its min corner at (x, y).
		switch (transformationType) {
		case NONE:
			vertices[0] = x;
			vertices[0 + 1] = y;

			vertices[2] = x + width;
			vertices[2 + 1] = y;

			vertices[4] = x + width;
			vertices[4 + 1] = y + height;

			vertices[6] = x;
			vertices[6 + 1] = y + height;
			break;
		// Scale with or without anchor: the quad spans scale times the anchor offset behind (x, y)
		// and scale times the remainder ahead. Width 32, ax 0.5, scaleX 2 and x 100 give left 68
		// and right 132.
		case SCALE_BIT:
		case NO_ROTATION:
			offsetX = width * ax;
			offsetY = height * ay;
			transX0 = x - scaleX * (offsetX);
			transY0 = y - scaleY * (offsetY);
			transX1 = x + scaleX * (width - offsetX);
			transY1 = y + scaleY * (height - offsetY);

			vertices[0] = transX0;
			vertices[0 + 1] = transY0;

			vertices[2] = transX1;
			vertices[2 + 1] = transY0;

			vertices[4] = transX1;
			vertices[4 + 1] = transY1;

			vertices[6] = transX0;
			vertices[6 + 1] = transY1;

			break;
		// Anchor only: the unscaled rectangle is shifted back by the anchor offset.
		case ANCHOR_BIT:
			offsetX = width * ax;
			offsetY = height * ay;
			transX0 = x - offsetX;
			transY0 = y - offsetY;

			vertices[0] = transX0;
			vertices[0 + 1] = transY0;

			vertices[2] = transX0 + width;
			vertices[2 + 1] = transY0;

			vertices[4] = transX0 + width;
			vertices[4 + 1] = transY0 + height;

			vertices[6] = transX0;
			vertices[6 + 1] = transY0 + height;

			break;
		// Any rotation takes the full path: each corner is (x, y) plus that corner's offset from
		// the anchor, scaled and then rotated. Width 10, height 20, anchor 0, scale 1 and rotation
		// π/2 at (0, 0) put the second corner at (0, 10) and the fourth at (-20, 0).
		case ROTATION_BIT:
		case NO_SCALE:
		case NO_ANCHOR:
		case ALL:
			cosAngle = (float) Math.cos(rotation);
			sinAngle = (float) Math.sin(rotation);

			offsetX = width * ax;
			offsetY = height * ay;

			cosScaleX = scaleX * cosAngle;
			sinScaleY = scaleY * sinAngle;

			sinScaleX = sinAngle * scaleX;
			cosScaleY = cosAngle * scaleY;

			// anchorShift terms carry the rotated anchor offset, while widthShiftY and
			// heightShiftX are the cross terms that the far edges add to the other axis.
			anchorShiftX = offsetY * sinScaleY;
			transX0 = x - offsetX * cosScaleX;
			anchorShiftY = -offsetX * sinScaleX;
			transY0 = y - offsetY * cosScaleY;
			transX1 = cosScaleX * (width - offsetX) + x;
			widthShiftY = sinScaleX * (width - offsetX);
			heightShiftX = (offsetY - height) * sinScaleY;
			transY1 = cosScaleY * (height - offsetY) + y;

			vertices[0] = anchorShiftX + transX0;
			vertices[0 + 1] = anchorShiftY + transY0;

			vertices[2] = anchorShiftX + transX1;
			vertices[2 + 1] = widthShiftY + transY0;

			vertices[4] = transX1 + heightShiftX;
			vertices[4 + 1] = widthShiftY + transY1;

			vertices[6] = heightShiftX + transX0;
			vertices[6 + 1] = transY1 + anchorShiftY;

			break;
		}
	}

}
