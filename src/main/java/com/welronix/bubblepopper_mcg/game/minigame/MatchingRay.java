/*
 * Builds five horizontal glow bands as one OpenGL ES vertex and index buffer, and lets each band
 * be moved vertically or re-tinted afterwards. The constructor lays out the bands top to bottom
 * from layout values. Each band is four stacked gradient quads, and every vertex is packed into
 * two ints: a position word, then a color word. Indices go into a direct buffer as bytes or shorts
 * depending on vertex count, and doRender draws all bands in one call. updatePosition and
 * updateOpacity edit the Java-side vertex array and then copy the affected band back into the
 * direct buffer, so the array and the buffer must stay in step.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import android.os.Build;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.util.RGBAColor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class MatchingRay extends View {
	private static final int TOTAL_RAYS = 5;
	private static final int RECTS_PER_RAY = 4;
	private static final int VERTS_PER_RECT = 8;
	private static final int INDEX_PER_RECT = 6;
	
	/**
	 * Band colors, indexed by the color number that updatePosition and updateOpacity take; entry n
	 * belongs to the n-th band from the top.
	 */
	private static final RGBAColor[] colors = new RGBAColor[] {
		new RGBAColor(1.0f, 0.604f, 1.0f, 1.0f),
		new RGBAColor(0.686f,0.855f,1.0f, 1.0f),
		new RGBAColor(0.412f,1.0f,0.314f, 1.0f),
		new RGBAColor(1.0f, 0.984f, 0.31f, 1.0f),
		new RGBAColor( 1.0f, 0.647f, 0.243f, 1.0f)
	};
	
	/**
	 * Scratch RGBA bytes shared by all instances; addRect fills it just before each pair of
	 * addVertex calls, which copy it into a packed word at once.
	 */
	private static byte[] colorAsBytes = new byte[] { 0,0,0,0 };

	/**
	 * Peak opacity at the five edges between a band's four quads, top to bottom: transparent at
	 * both outer edges and full in the middle.
	 */
	private static final float[] maxOpacities = new float[] {0f,0.4f,1f,0.4f,0f};

	private ByteBuffer indices;
	private IntBuffer vertices;
	private int vertexCount;
	private int indexCount;
	private int indexFormat;
	
	private boolean os15;
	
	/**
	 * Offset into index of each band's first entry, recorded before that band is added; with 24
	 * indices per band, band n starts at n*24.
	 */
	private int ray1Index, ray2Index, ray3Index, ray4Index, ray5Index;
	
	/**
	 * Java-side copies kept so bands can be edited later; vertex holds two ints per vertex, 160 in
	 * all, and index holds 120 entries.
	 */
	int[] vertex;
	short[] index;
	
	public MatchingRay() {
		// Build.VERSION.SDK is a string; API levels up to 3 take the whole-buffer upload path in
		// the update methods.
		if(Integer.valueOf(Build.VERSION.SDK) <= 3) 
			os15 = true;
		else
			os15 = false;
		
		vertex = new int[4 * RECTS_PER_RAY * TOTAL_RAYS * 2];
		index = new short[RECTS_PER_RAY * 6 * TOTAL_RAYS];
		
		int startX = Layout.getDefaultProperties().getChildDictionary("app.game.Match", false).getInt("raysStartX")+1;
		int startY = Layout.getDefaultProperties().getChildDictionary("app.game.Match", false).getInt("raysStartY");
		// startX already has 1 added, so the band ends one pixel short of the screen's right edge.
		int width = Director.screenSize.width - startX-1;
		int height = Layout.getDefaultProperties().getChildDictionary("app.game.Match", false).getInt("raysHeight");
		int betweenHeight = Layout.getDefaultProperties().getChildDictionary("app.game.Match", false).getInt("raysHeightBetween");
		
		// addQuadIndices advances indexCount as a running total, so reading it before each addRay
		// yields that band's starting index.
		ray1Index = indexCount;
		addRay(vertex, index, startX, startY, width, height, colors[0].getRed(), colors[0].getGreen(), colors[0].getBlue(), colors[0].getAlpha());
		startY += height + betweenHeight;
		
		ray2Index = indexCount;
		addRay(vertex, index, startX, startY, width, height, colors[1].getRed(), colors[1].getGreen(), colors[1].getBlue(), colors[1].getAlpha());
		startY += height + betweenHeight;
	
		ray3Index = indexCount;
		addRay(vertex, index, startX, startY, width, height, colors[2].getRed(), colors[2].getGreen(), colors[2].getBlue(), colors[2].getAlpha());
		startY += height + betweenHeight;

		ray4Index = indexCount;
		addRay(vertex, index, startX, startY, width, height, colors[3].getRed(), colors[3].getGreen(), colors[3].getBlue(), colors[3].getAlpha());
		startY += height + betweenHeight;

		ray5Index = indexCount;
		addRay(vertex, index, startX, startY, width, height, colors[4].getRed(), colors[4].getGreen(), colors[4].getBlue(), colors[4].getAlpha());

		// The bands produce 80 vertices, so the byte path is taken; unsigned bytes reach indices 0
		// to 255, which is why shorts are used only past 256 vertices.
		if (vertexCount > 256) {
			indexFormat = GL10.GL_UNSIGNED_SHORT;
			indices = ByteBuffer.allocateDirect(indexCount*2).order(ByteOrder.nativeOrder());
			indices.asShortBuffer().put(index);
		} else {
			indexFormat = GL10.GL_UNSIGNED_BYTE;
			byte[] byteIndex = shortToByte(index, indexCount);
			indices = ByteBuffer.allocateDirect(indexCount).order(ByteOrder.nativeOrder());
			indices.put(byteIndex);
		}

		// Two ints, or eight bytes, per vertex.
		vertices = ByteBuffer.allocateDirect(vertexCount*4*2).order(ByteOrder.nativeOrder()).asIntBuffer();
		vertices.put(vertex);
	}

	/**
	 * Keeps the low 8 bits of each of the first len entries; GL reads them as unsigned, so values
	 * up to 255 survive.
	 */
	static private byte[] shortToByte(short[] s, int len){
		byte[] b = new byte[len];
		for(int c=0;c<len;++c){
			b[c] = (byte) s[c];
		}
		return b;
	}
	
	/**
	 * Splits height into quads of 20%, 40% and 20%, plus the remainder. A height of 33 gives 6,
	 * 13, 6 and 8, so any rounding loss lands in the last quad. The halved opacities give the same
	 * colors updateOpacity produces at masterOpacity 0.5.
	 */
	private void addRay(int[] vertex, short[] index, int x, int y, int width, int height, float red, float green, float blue, float alpha) {
		int currY = y;
		addRect(vertex, index, x, currY, width, (height * 2) / 10, red, green, blue, alpha, maxOpacities[0] * 0.5f, maxOpacities[1] * 0.5f);
		currY += (height * 2) / 10;
		
		addRect(vertex, index, x, currY, width, (height * 4) / 10, red, green, blue, alpha, maxOpacities[1] * 0.5f, maxOpacities[2] * 0.5f);
		currY += (height * 4) / 10;
		
		addRect(vertex, index, x, currY, width, (height * 2) / 10, red, green, blue, alpha, maxOpacities[2] * 0.5f, maxOpacities[3] * 0.5f);
		currY += (height * 2) / 10;
		
		addRect(vertex, index, x, currY, width, (height + y) - currY, red, green, blue, alpha, maxOpacities[3] * 0.5f, maxOpacities[4] * 0.5f);
	}
	
	/**
	 * The bottom two vertices get bottomOpacity and the top two get topOpacity, which gives a
	 * vertical gradient. All four channels, including alpha, are scaled, so the color is
	 * premultiplied. The vertex order ll, lr, ur, ul is what updatePosition and updateOpacity read
	 * back through the indices.
	 */
	private void addRect(int[] vertex, short[] index, int x, int y, int width, int height, float red, float green, float blue, float alpha, float topOpacity, float bottomOpacity) {
		colorAsBytes[0] = (byte)(red * bottomOpacity * 255);
		colorAsBytes[1] = (byte)(green * bottomOpacity * 255);
		colorAsBytes[2] = (byte)(blue * bottomOpacity * 255);
		colorAsBytes[3] = (byte)(alpha * bottomOpacity * 255);
		
		int ll = addVertex(vertex, x, y + height, colorAsBytes);
		int lr = addVertex(vertex, x + width, y + height, colorAsBytes);
		
		colorAsBytes[0] = (byte)(red * topOpacity * 255);
		colorAsBytes[1] = (byte)(green * topOpacity * 255);
		colorAsBytes[2] = (byte)(blue * topOpacity * 255);
		colorAsBytes[3] = (byte)(alpha * topOpacity * 255);
		
		int ur = addVertex(vertex, x + width, y, colorAsBytes);
		int ul = addVertex(vertex, x, y, colorAsBytes);
		
		addQuadIndices(index, ll, lr, ur, ul);
	}
	
	/**
	 * The first int holds x in the low 16 bits and y in the high 16 bits. The second packs red in
	 * the lowest byte, then green, blue and alpha. Returns the vertex number from before the
	 * increment.
	 */
	private int addVertex(int[] vertices, int x, int y, byte[] color) {
		int i = vertexCount * 2;
		vertices[i] = ((short)x) | (((short)y) << 16);
		short gr = (short) ((color[1] << 8) | (0xFF & color[0]));
		short ab = (short) ((color[3] << 8) | (0xFF & color[2]));
		vertices[i+1] = (ab << 16) | (gr);
		return vertexCount++;
	}
	
	/**
	 * Two triangles, ll-lr-ur and ur-ul-ll, so offsets 0, 1, 2 and 4 of each group of six hold the
	 * four distinct corners.
	 */
	private void addQuadIndices(short[] indices, int ll, int lr, int ur, int ul) {
		int startIndex = indexCount;
		indices[startIndex] = (short)ll;
		indices[startIndex+1] = (short)lr;
		indices[startIndex+2] = (short)ur;
		indices[startIndex+3] = (short)ur;
		indices[startIndex+4] = (short)ul;
		indices[startIndex+5] = (short)ll;
		indexCount += 6;
	}
	
	
	@Override
	protected void doRender(GL10 gl) {
		// Enables per-vertex color and turns off texture coordinates only for this draw; the
		// closing lines restore both and reset the current color to white.
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Pointers are rebound only when uid differs from lastUID. Both pointers share an 8-byte
		// stride; color starts at int 1, which is byte offset 4.
		if (uid!=lastUID) {
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 8, ((Buffer) vertices).position(1));
			gl.glVertexPointer(2, GL10.GL_SHORT, 8, ((Buffer) vertices).position(0));
		}
		gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, indexFormat, ((Buffer) indices).position(0));
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}
	
	
	/**
	 * color must be 0 to 4; any other value leaves indicesIndex at -1, and the index lookup
	 * throws. yAdd is added to the current y, so offsets accumulate across calls.
	 */
	public void updatePosition(int color, int yAdd) {
		int indicesIndex = -1;
		if (color == 0) {
			indicesIndex = ray1Index;
		} else if (color == 1) {
			indicesIndex = ray2Index; 
		} else if (color == 2) {
			indicesIndex = ray3Index;
		} else if (color == 3) {
			indicesIndex = ray4Index;
		} else if (color == 4) {
			indicesIndex = ray5Index;
		}
		
		// A band's first index is the ll vertex of its first quad, which was the first vertex
		// added for that band, so its 16 vertices start there.
		short vertexStartIndex = index[indicesIndex];
		// Adding a multiple of 65536 changes only the high half of the word, so x in the low half
		// stays intact even for a negative yAdd.
		for(int i=0; i<RECTS_PER_RAY; ++i) {
			short ll = index[i * INDEX_PER_RECT + indicesIndex];
			short lr = index[i * INDEX_PER_RECT + indicesIndex + 1];
			short ur = index[i * INDEX_PER_RECT + indicesIndex + 2];
			short ul = index[i * INDEX_PER_RECT + indicesIndex + 4];
			
			// y is kept in the upper 16 bits of each position word
			vertex[ll*2] += ((short)yAdd) << 16;
			vertex[lr*2] += ((short)yAdd) << 16;
			vertex[ur*2] += ((short)yAdd) << 16;
			vertex[ul*2] += ((short)yAdd) << 16;
		}
		
		// The partial upload covers the band's 16 vertices at 2 ints each, 32 ints in all.
		if(os15) {
			((Buffer) vertices).position(0);
			vertices.put(vertex);
		} else {
			((Buffer) vertices).position(vertexStartIndex*2);
			vertices.put(vertex, vertexStartIndex*2, 32);
		}
	}
	
	/**
	 * Rewrites every color word of the band from the base colors rather than scaling the current
	 * values, so repeated calls don't compound. Quad i takes maxOpacities[i] at its top and
	 * maxOpacities[i+1] at its bottom; at masterOpacity 1 the middle edge reaches full color.
	 */
	public void updateOpacity(int color, float masterOpacity) {
		
		int indicesIndex = -1;
		if (color == 0) {
			indicesIndex = ray1Index;
		} else if (color == 1) {
			indicesIndex = ray2Index; 
		} else if (color == 2) {
			indicesIndex = ray3Index;
		} else if (color == 3) {
			indicesIndex = ray4Index;
		} else if (color == 4) {
			indicesIndex = ray5Index;
		}
		
		short vertexStartIndex = index[indicesIndex];
		
		for(int i=0; i<RECTS_PER_RAY; ++i) {
			short ll = index[i * INDEX_PER_RECT + indicesIndex];
			short lr = index[i * INDEX_PER_RECT + indicesIndex + 1];
			short ur = index[i * INDEX_PER_RECT + indicesIndex + 2];
			short ul = index[i * INDEX_PER_RECT + indicesIndex + 4];
			
			byte lred = (byte)(colors[color].getRed() * masterOpacity * maxOpacities[i+1] * 255f);
			byte lgreen = (byte)(colors[color].getGreen() * masterOpacity * maxOpacities[i+1] * 255f);
			byte lblue = (byte)(colors[color].getBlue() * masterOpacity * maxOpacities[i+1] * 255f);
			byte lalpha = (byte)(colors[color].getAlpha() * masterOpacity * maxOpacities[i+1] * 255f);
			
			byte ured = (byte)(colors[color].getRed() * masterOpacity * maxOpacities[i] * 255f) ;
			byte ugreen = (byte)(colors[color].getGreen() * masterOpacity * maxOpacities[i] * 255f) ;
			byte ublue = (byte)(colors[color].getBlue() * masterOpacity * maxOpacities[i] * 255f) ;
			byte ualpha = (byte)(colors[color].getAlpha() * masterOpacity * maxOpacities[i] * 255f) ;
			
			short lgr = (short) ((lgreen << 8) | (0xFF & lred));
			short lab = (short) ((lalpha << 8) | (0xFF & lblue));
			short ugr = (short) ((ugreen << 8) | (0xFF & ured));
			short uab = (short) ((ualpha << 8) | (0xFF & ublue));
			
			// Masking the green-red short stops a negative green byte from sign-extending into the
			// blue-alpha half.
			vertex[ll*2 + 1] = (lab << 16) | (0x0000FFFF & lgr);
			vertex[lr*2 + 1] = (lab << 16) | (0x0000FFFF & lgr);
			vertex[ur*2 + 1] = (uab << 16) | (0x0000FFFF & ugr);
			vertex[ul*2 + 1] = (uab << 16) | (0x0000FFFF & ugr);
		}
		
		if(os15) {
			((Buffer) vertices).position(0);
			vertices.put(vertex);
		} else {
			((Buffer) vertices).position(vertexStartIndex*2);
			vertices.put(vertex, vertexStartIndex*2, 32);
		}
	}	
}
