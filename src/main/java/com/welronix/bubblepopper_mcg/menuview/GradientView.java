/*
 * Builds a full-screen two-band gradient once at construction and draws it with a single
 * glDrawElements call. The top band runs from y 0 to the given fraction of the screen height and
 * fades from the clear color to the top color. The bottom band fills the rest and fades from the
 * top color to the bottom color. Each band is one quad of four vertices. Each vertex's position
 * and premultiplied RGBA color are packed into one short array, which is copied into direct
 * native-order buffers along with the triangle indices.
 */
package com.welronix.bubblepopper_mcg.menuview;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.util.RGBAColor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Simple view that renders a solid color gradient background
 * 
 */
public class GradientView extends View {

	private static final int HALVES = 2;
	private static final int RECTS_PER_HALF = 1;
	/**
	 * Counts shorts, not vertices: four vertices per rectangle, each taking four shorts (x, y and
	 * two shorts of packed color).
	 */
	private static final int VERTS_PER_RECT = 16;

	private static final int INDEX_PER_RECT = 6;

	private ShortBuffer vertices;
	private ByteBuffer indices;

	/**
	 * Scratch color shared by every addRect call; it is overwritten before each pair of vertices
	 * is added.
	 */
	private static byte[] colorAsBytes = { 0, 0, 0, 0 };

	short vertex[] = new short[VERTS_PER_RECT * HALVES];
	short index[] = new short[INDEX_PER_RECT * RECTS_PER_HALF * HALVES];
	private int vertexCount;
	private int indexCount;
	private int indexFormat;

	public GradientView(float topPercentRatio, RGBAColor clearColor, RGBAColor topColor, RGBAColor bottomColor) {
		int middleHeight = (int) (Director.screenSize.height * topPercentRatio);
		addHalf(vertex, index, 0, 0, Director.screenSize.width, middleHeight, clearColor, topColor);
		addHalf(vertex, index, 0, middleHeight, Director.screenSize.width, Director.screenSize.height
				- middleHeight, topColor, bottomColor);

		// we should now have our vertices and indexes built up

		// check for byte or short indexing for opengl glDrawElements
		if (vertexCount > 256) {
			indexFormat = GL10.GL_UNSIGNED_SHORT;
			indices = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder());
			indices.asShortBuffer().put(index);
		} else {
			indexFormat = GL10.GL_UNSIGNED_BYTE;
			byte[] indexAsBytes = shortToByte(index, indexCount);
			// allocate and fill index
			indices = ByteBuffer.allocateDirect(indexCount).order(ByteOrder.nativeOrder());
			indices.put(indexAsBytes);
		}

		// allocate and fill vertex
		vertices = ByteBuffer.allocateDirect(vertexCount * 4 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		vertices.put(vertex);
	}

	private static byte[] shortToByte(short[] data, int size) {
		byte result[] = new byte[size];
		for (int i = 0; i < size; i++) {
			result[i] = (byte) data[i];
		}
		return result;
	}

	private void addHalf(short vertex[], short index[], int originX, int originY, int width, int height,
			RGBAColor topColor, RGBAColor bottomColor) {
		float pos = originY;
		for (int currentHalf = 0; currentHalf < RECTS_PER_HALF; currentHalf++) {
			// With one rect per half, the lerp factors are 0 and 1, so the rect's top edge takes
			// the top color and its bottom edge the bottom color.
			addRect(vertex, index, originX, (int) pos, width, height / RECTS_PER_HALF, topColor, bottomColor,
					currentHalf / (float) RECTS_PER_HALF, (currentHalf + 1) / (float) RECTS_PER_HALF);
			pos += (height / RECTS_PER_HALF);
		}
	}

	private void addRect(short vertex[], short index[], int originX, int originY, int width, int height,
			RGBAColor topColor, RGBAColor bottomColor, float topLerpColor, float bottomLerpColor) {
		float rt = (topColor.getRed() * (1 - topLerpColor)) + (bottomColor.getRed() * topLerpColor);
		float gt = (topColor.getGreen() * (1 - topLerpColor)) + (bottomColor.getGreen() * topLerpColor);
		float bt = (topColor.getBlue() * (1 - topLerpColor)) + (bottomColor.getBlue() * topLerpColor);
		float at = (topColor.getAlpha() * (1 - topLerpColor)) + (bottomColor.getAlpha() * topLerpColor);

		float rb = (topColor.getRed() * (1 - bottomLerpColor)) + (bottomColor.getRed() * bottomLerpColor);
		float gb = (topColor.getGreen() * (1 - bottomLerpColor)) + (bottomColor.getGreen() * bottomLerpColor);
		float bb = (topColor.getBlue() * (1 - bottomLerpColor)) + (bottomColor.getBlue() * bottomLerpColor);
		float ab = (topColor.getAlpha() * (1 - bottomLerpColor)) + (bottomColor.getAlpha() * bottomLerpColor);

		// Colors are premultiplied by alpha and rounded to the nearest value; for example, red 1.0
		// with alpha 0.5 gives 127.5 + 0.5 = 128.
		colorAsBytes[0] = (byte) ((int) ((rb * ab * 255) + 0.5f));
		colorAsBytes[1] = (byte) ((int) ((gb * ab * 255) + 0.5f));
		colorAsBytes[2] = (byte) ((int) ((bb * ab * 255) + 0.5f));
		colorAsBytes[3] = (byte) ((int) ((1 * ab * 255) + 0.5f));
		int ll = addVertex(vertex, originX, originY + height, colorAsBytes);
		int lr = addVertex(vertex, originX + width, originY + height, colorAsBytes);

		colorAsBytes[0] = (byte) ((int) ((rt * at * 255) + 0.5f));
		colorAsBytes[1] = (byte) ((int) ((gt * at * 255) + 0.5f));
		colorAsBytes[2] = (byte) ((int) ((bt * at * 255) + 0.5f));
		colorAsBytes[3] = (byte) ((int) ((1 * at * 255) + 0.5f));
		int ur = addVertex(vertex, originX + width, originY, colorAsBytes);
		int ul = addVertex(vertex, originX, originY, colorAsBytes);

		addQuadIndices(index, ll, lr, ur, ul);
	}

	private int addVertex(short[] vertex, int x, int y, byte[] colorAsByte) {
		vertex[vertexCount * 4] = (short) x;
		vertex[vertexCount * 4 + 1] = (short) y;
		// the four color bytes are packed into two shorts
		vertex[vertexCount * 4 + 2] = (short) ((colorAsByte[1] << 8) | (colorAsByte[0] & 0xFF));
		vertex[vertexCount * 4 + 3] = (short) ((colorAsByte[3] << 8) | (colorAsByte[2] & 0xFF));
		return vertexCount++;
	}

	private void addQuadIndices(short[] index, int ll, int lr, int ur, int ul) {
		// Two triangles, ll-lr-ur and ur-ul-ll, share the ll-ur diagonal.
		index[indexCount] = (short) ll;
		index[indexCount + 1] = (short) lr;
		index[indexCount + 2] = (short) ur;
		index[indexCount + 3] = (short) ur;
		index[indexCount + 4] = (short) ul;
		index[indexCount + 5] = (short) ll;
		indexCount += INDEX_PER_RECT;
	}

	@Override
	protected void doRender(GL10 gl) {
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Pointers are set only when uid differs from lastUID. The color pointer starts 2 shorts
		// (4 bytes) in, with an 8-byte stride that matches the four-short vertex.
		if (uid != lastUID) {
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 8, ((Buffer) vertices).position(2));
			gl.glVertexPointer(2, GL10.GL_SHORT, 8, ((Buffer) vertices).position(0));
		}
		gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, indexFormat, ((Buffer) indices).position(0));
		// Restores the texture coordinate array and the white current color that this draw
		// switched off.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glColor4f(1, 1, 1, 1);
	}
}
