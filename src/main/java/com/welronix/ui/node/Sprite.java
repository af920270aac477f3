package com.welronix.ui.node;

import com.welronix.system.Image;
import com.welronix.ui.TextureImage;
import com.welronix.ui.View;
import com.welronix.util.Rect;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A view showing one image. The sprite takes the size of its image (less any crop); unless
 * allowsLargerRect is set, its rect is never larger than that. Without an image only the
 * background color is drawn. Sprites do not take touches unless interaction is enabled.
 */
public class Sprite extends View {
	/** If true, the sprite's rect may be larger than its (cropped) image. */
	public boolean allowsLargerRect;

	private TextureImage image;
	private int cropLeft, cropRight, cropTop, cropBottom;
	private float[] vertices;
	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;

	public Sprite() {
		setInteractionEnabled(false);
	}

	public Sprite(String imageName) {
		this(Image.getImage(imageName));
	}

	public Sprite(Image image) {
		this();
		setImage(image);
	}

	@Override
	protected void doRender(GL10 gl) {
		if (texture == null) {
			super.doRender(gl);
			return;
		}
		if (vertices == null) {
			vertices = new float[8];
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
			byteBuffer.order(ByteOrder.nativeOrder());
			vertexBuffer = byteBuffer.asFloatBuffer();
			byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
			byteBuffer.order(ByteOrder.nativeOrder());
			texCoordBuffer = byteBuffer.asFloatBuffer();
		}
		// the quad is (0,0) (0,h) (w,0) (w,h), the cropped part of the image's texture rect on it
		float width = getWidthf();
		float height = getHeightf();
		vertices[0] = 0;     vertices[1] = 0;
		vertices[2] = 0;     vertices[3] = height;
		vertices[4] = width; vertices[5] = 0;
		vertices[6] = width; vertices[7] = height;
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).rewind();

		float texWidth = image.getRight() - image.getLeft();
		float texHeight = image.getBottom() - image.getTop();
		float left = image.getLeft() + texWidth * cropLeft / image.getWidth();
		float right = image.getRight() - texWidth * cropRight / image.getWidth();
		float top = image.getTop() + texHeight * cropTop / image.getHeight();
		float bottom = image.getBottom() - texHeight * cropBottom / image.getHeight();
		vertices[0] = left;  vertices[1] = top;
		vertices[2] = left;  vertices[3] = bottom;
		vertices[4] = right; vertices[5] = top;
		vertices[6] = right; vertices[7] = bottom;
		texCoordBuffer.put(vertices);
		((Buffer) texCoordBuffer).rewind();

		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Shows only part of the image: the given numbers of pixels are cut off its edges. The sprite
	 * takes the size of what is left, drawn from its origin. The values replace any earlier crop.
	 */
	public void setCrop(int left, int right, int top, int bottom) {
		cropLeft = left;
		cropRight = right;
		cropTop = top;
		cropBottom = bottom;
		setSize(getImageWidth(), getImageHeight());
	}

	/**
	 * Shows the given image (none if null), resets the crop and takes the image's size.
	 */
	public void setImage(Image image) {
		this.image = (TextureImage) image;
		texture = (this.image != null ? this.image.getTexture() : null);
		cropLeft = cropRight = cropTop = cropBottom = 0;
		setSize(getImageWidth(), getImageHeight());
	}

	public void setImageName(String imageName) {
		setImage(Image.getImage(imageName));
	}

	@Override
	public void setRect(float x, float y, float width, float height) {
		if (!allowsLargerRect) {
			width = Math.min(width, getImageWidth());
			height = Math.min(height, getImageHeight());
		}
		super.setRect(x, y, width, height);
	}

	@Override
	public void setRect(int x, int y, int width, int height) {
		setRect((float) x, (float) y, (float) width, (float) height);
	}

	@Override
	public void setRect(Rect rect) {
		setRect(rect.getXf(), rect.getYf(), rect.getWidthf(), rect.getHeightf());
	}

	private int getImageWidth() {
		return (image != null ? Math.max(image.getWidth() - cropLeft - cropRight, 0) : 0);
	}

	private int getImageHeight() {
		return (image != null ? Math.max(image.getHeight() - cropTop - cropBottom, 0) : 0);
	}

}
