package com.welronix.ui.node;

import com.welronix.ui.Node;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.event.TrackballEvent;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders a collection of AtlasSprite objects that use the same texture.
 * The AtlasSpriteGroup uses client side arrays to store the data for every
 * sprite that is a child. When you make a change to one of the child sprites,
 * it directly updates the corresponding elements in the array, and renders
 * the whole thing in one draw call.
 */
public class AtlasSpriteGroup extends View {
	
	private FloatBuffer vertexBuffer, textureCoordBuffer;
	private float[] vertices, textureCoords;
	private ShortBuffer indexBuffer;
	private short[] indices;
	private boolean individuallyColored;
	private ByteBuffer colorBuffer;
	private byte[] colors;
	
	private int spriteCount;
	/** True if the next render invalidates the vertex arrays; false otherwise. */
	private boolean forceUpdateAll;
	/** Index of the first removed sprite; the arrays are rebuilt from here
	 * on the next render. -1 if nothing was removed.
	 */
	private int removedIndex = -1;
	
	private static final int COLOR_SIZE = 4;
	private static final int VERTEX_SIZE = 2;
	private static final int INDICES_PER_SPRITE = 6;
	private static final int VERTICES_PER_SPRITE = 4;
	
	private TextureAtlas atlas;

	public AtlasSpriteGroup(String atlasName) {
		this(TextureAtlas.getAtlasNamed(atlasName));
	}

	public AtlasSpriteGroup(TextureAtlas atlas) {
		vertices = new float[VERTEX_SIZE * VERTICES_PER_SPRITE];
		textureCoords = new float[VERTEX_SIZE * VERTICES_PER_SPRITE];
		indices = new short[INDICES_PER_SPRITE];
		colors = new byte[COLOR_SIZE * VERTICES_PER_SPRITE];
		
		this.atlas = atlas;
		if (atlas != null)
			texture = atlas.getTexture();

		forceUpdateAll = true;
	}
	
	/**
	 * @return the currently set TextureAtlas.
	 */
	public TextureAtlas getAtlas() {
		return atlas;
	}
	
	public void addChild(AtlasSprite child) {
		// While a full or partial rebuild is pending, that rebuild writes the new sprite, so only
		// its index is assigned here.
		if (!forceUpdateAll && removedIndex == -1) {
			// The fast path writes only the new sprite into the free slot at spriteCount. It needs
			// room for spriteCount + 1 sprites; for example, 3 existing sprites need 4 * 4 * 2 =
			// 32 floats. Otherwise doRender reallocates and rewrites everything.
			if (vertexBuffer != null && vertexBuffer.capacity() >= (spriteCount + 1) * VERTICES_PER_SPRITE * VERTEX_SIZE) {
				child.updateVertices(vertices);
				child.updateTextureCoordinates(textureCoords);
				((Buffer) vertexBuffer).position(spriteCount * VERTICES_PER_SPRITE * VERTEX_SIZE);
				((Buffer) textureCoordBuffer).position(spriteCount * VERTICES_PER_SPRITE * VERTEX_SIZE);
				vertexBuffer.put(vertices);
				textureCoordBuffer.put(textureCoords);
				((Buffer) vertexBuffer).rewind();
				((Buffer) textureCoordBuffer).rewind();
				if (individuallyColored) {
					((Buffer) colorBuffer).position(spriteCount * VERTICES_PER_SPRITE * COLOR_SIZE);
					child.updateColor(colors);
					colorBuffer.put(colors);
					((Buffer) colorBuffer).rewind();
				}
			} else {
				forceUpdateAll = true;
			}
		}
		child.index = spriteCount;
		spriteCount++;
		
		super.addChildNode(child);
	}
	
	/**
	 * @return true if the sprites in this group are individually colored.
	 */
	public boolean getIndividuallyColored() {
		return individuallyColored;
	}
	
	/**
	 * @param individuallyColored true if this group has sprites with different
	 * individual colors.
	 */
	public void setIndividuallyColored(boolean individuallyColored) {
		if (this.individuallyColored != individuallyColored) {
			this.individuallyColored = individuallyColored;
			if (this.individuallyColored)
				propagateAncestorOpacity(ancestorAlpha * a);
			forceUpdateAll = true;
		}
	}
	
	/**
	 * Change the TextureAtlas to get all sprites in this group from.
	 * @param atlas the new TextureAtlas
	 */
	public void setAtlas(TextureAtlas atlas) {
		if (this.atlas == atlas)
			return;
		this.atlas = atlas;
		texture = this.atlas.getTexture();
	}
	
	public void sendChildToBack(AtlasSprite sprite) {
		// Reordering changes each sprite's slot, so every sprite is rewritten.
		forceUpdateAll = true;
		super.sendChildToBack(sprite);
	}
	
	public void bringChildToFront(AtlasSprite sprite) {
		forceUpdateAll = true;
		super.bringChildToFront(sprite);
	}
	
	@Override
	public void removeAllChildren() {
		spriteCount = 0;
		// No rebuild is needed; with no children, doRender returns before touching the buffers.
		forceUpdateAll = false;
		removedIndex = -1;
		super.removeAllChildren();
	}

	@Override
	public boolean removeChild(Node child) {
		if (child instanceof AtlasSprite) {
			return removeChild((AtlasSprite)child);
		}
		return super.removeChild(child);
	}
	
	/**
	 * Removes the given AtlasSprite. Returns false if it wasn't
	 * a child of this node.
	 * 
	 * @param sprite the AtlasSprite to remove
	 * @return true if the sprite was found; false otherwise
	 */
	public boolean removeChild(AtlasSprite sprite) {
		int pos = indexOfChild(sprite);
		if (pos >= 0) {
			removeChildAt(pos);
			spriteCount--;
			// Keep the lowest removed position, because every sprite after it has shifted and must
			// be rewritten.
			if (removedIndex == -1 || removedIndex > pos) {
				removedIndex = pos;
			}
			return true;
		}
		return false;
	}
	
	@Override
	protected void propagateAncestorOpacity(float inheritedOpacity) {
		if (individuallyColored) {
			forceUpdateAll = true;
			Vector<Node> childs = getChildrenNodes();
			int count = childs.size();
			for (int i = 0; i < count; i++) {
				// Every child is assumed to be an AtlasSprite; any other child type throws here.
				AtlasSprite sprite = (AtlasSprite)childs.elementAt(i);
				sprite.setAncestorOpacity(inheritedOpacity);
			}
		}
	}
	
	void updateVerticesForSprite(AtlasSprite sprite) {
		// Sprites at or after removedIndex are rewritten by the next doRender and may still carry
		// a stale index. While forceUpdateAll is set, the buffers may be missing or too small, so
		// the write waits for that render.
		if (!forceUpdateAll && (removedIndex == -1 || sprite.index < removedIndex)) {
			sprite.updateVertices(vertices);
			int pos = sprite.index * VERTEX_SIZE * VERTICES_PER_SPRITE;
			((Buffer) vertexBuffer).position(pos);
			vertexBuffer.put(vertices);
			((Buffer) vertexBuffer).rewind();
		}
	}
	
	void updateTextureCoordinatesForSprite(AtlasSprite sprite) {
		if (!forceUpdateAll && (removedIndex == -1 || sprite.index < removedIndex)) {
			sprite.updateTextureCoordinates(textureCoords);
			int pos = sprite.index * VERTEX_SIZE * VERTICES_PER_SPRITE;
			((Buffer) textureCoordBuffer).position(pos);
			textureCoordBuffer.put(textureCoords);
			((Buffer) textureCoordBuffer).rewind();
		}
	}
	
	void updateColorForSprite(AtlasSprite sprite) {
		if (!forceUpdateAll && (removedIndex == -1 || sprite.index < removedIndex)) {
			sprite.updateColor(colors);
			int pos = sprite.index * COLOR_SIZE * VERTICES_PER_SPRITE;
			((Buffer) colorBuffer).position(pos);
			colorBuffer.put(colors);
			((Buffer) colorBuffer).rewind();
		}
	}
	
	@Override
	protected void renderChildren(GL10 gl) {
		//Children are drawn as one batch in doRender
	}

	@Override
	public void doRender(GL10 gl) {
		Vector<Node> children = getChildrenNodes();
		// This local count shadows the field and reflects the children actually present.
		int spriteCount = children.size();
		if (spriteCount == 0)
			return;
		
		// Capacity only ever grows. For 10 sprites: 80 floats (320 bytes) per float buffer, 60
		// shorts of indices and 160 color bytes.
		if (vertexBuffer == null || spriteCount * VERTICES_PER_SPRITE * VERTEX_SIZE > vertexBuffer.capacity()) {
			// 4 bytes per float. GL needs direct buffers in native byte order.
			ByteBuffer vbb = ByteBuffer.allocateDirect(spriteCount * VERTICES_PER_SPRITE * VERTEX_SIZE * 4);
			vbb.order(ByteOrder.nativeOrder());
			vertexBuffer = vbb.asFloatBuffer();
			
			ByteBuffer vtc = ByteBuffer.allocateDirect(spriteCount * VERTICES_PER_SPRITE * VERTEX_SIZE * 4);
			vtc.order(ByteOrder.nativeOrder());
			textureCoordBuffer = vtc.asFloatBuffer();
			
			ByteBuffer ibb = ByteBuffer.allocateDirect(spriteCount * INDICES_PER_SPRITE * 2);
			ibb.order(ByteOrder.nativeOrder()); 
			indexBuffer = ibb.asShortBuffer();
			colorBuffer = ByteBuffer.allocateDirect(spriteCount * VERTICES_PER_SPRITE * COLOR_SIZE);
			colorBuffer.order(ByteOrder.nativeOrder());
			
			//The indices are only filled in when the buffers are allocated, since they are constant.
			//Each sprite is two triangles: (0, 1, 2) and (0, 2, 3).
			for (int i = 0; i < spriteCount; i++) {
				// Sprite i uses vertices 4i to 4i+3; sprite 2 gives 8, 9, 10, 8, 10, 11. The cast
				// keeps the low 16 bits, which GL reads as unsigned, so at most 16384 sprites are
				// addressable.
				indices[0] = (short)( (i*VERTICES_PER_SPRITE) );
				indices[1] = (short)( indices[0] + 1 );
				indices[2] = (short)( indices[0] + 2 );
				indices[3] = indices[0];
				indices[4] = indices[2];
				indices[5] = (short)( (i*VERTICES_PER_SPRITE) + 3 );
				indexBuffer.put(indices);
			} 
			((Buffer) indexBuffer).rewind();
			
			//The buffers were reallocated, so every sprite has to be written again.
			forceUpdateAll = true;
		}
		
		// A full update starts at 0. After a removal, sprites before removedIndex have not moved,
		// so writing starts there.
		if (forceUpdateAll || removedIndex != -1) {
			//See if we have to update all the sprites.
			int start = forceUpdateAll ? 0 : removedIndex;
			((Buffer) vertexBuffer).position(start * VERTEX_SIZE * VERTICES_PER_SPRITE);
			((Buffer) textureCoordBuffer).position(start * VERTEX_SIZE * VERTICES_PER_SPRITE);
			
			if (individuallyColored) {
				((Buffer) colorBuffer).position(start * COLOR_SIZE * VERTICES_PER_SPRITE);
				for (int i = start; i < spriteCount; i++) {
					AtlasSprite sprite = (AtlasSprite)children.elementAt(i);
					// Removals and reordering shift positions, so each rewritten sprite gets its
					// current slot.
					sprite.index = i;
					sprite.updateVertices(vertices);
					vertexBuffer.put(vertices);
					
					sprite.updateTextureCoordinates(textureCoords);
					textureCoordBuffer.put(textureCoords);
					
					sprite.updateColor(colors);
					colorBuffer.put(colors);
				}
				((Buffer) colorBuffer).rewind();
			} else {
				for (int i = start; i < spriteCount; i++) {
					AtlasSprite sprite = (AtlasSprite)children.elementAt(i);
					sprite.index = i;
					sprite.updateVertices(vertices);
					vertexBuffer.put(vertices);
					
					sprite.updateTextureCoordinates(textureCoords);
					textureCoordBuffer.put(textureCoords);
				}
			}
			((Buffer) vertexBuffer).rewind();
			((Buffer) textureCoordBuffer).rewind();
			forceUpdateAll = false;
			removedIndex = -1;
		}
		
		gl.glVertexPointer(VERTEX_SIZE, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(VERTEX_SIZE, GL10.GL_FLOAT, 0, textureCoordBuffer);
		if (individuallyColored) {
			gl.glColorPointer(COLOR_SIZE, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);
			// The color array is enabled only for this draw call and disabled afterwards, so later
			// nodes are not affected.
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		}
		gl.glDrawElements(GL10.GL_TRIANGLES, spriteCount * INDICES_PER_SPRITE, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		if (individuallyColored) {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			// Unless colored is set, the current color is reset to opaque white so later drawing
			// does not inherit a leftover value.
			if (!colored)
				gl.glColor4f(1, 1, 1, 1);
		}
	}
	
	@Override
	public View findClosest(View from, int dx, int dy,
			boolean ignoreInteractionEnabled) {
		
		// Individual sprites never take part in focus navigation.
		return null;
	}

	@Override
	protected View nextFocus(TrackballEvent te, View currentFocus,
			Node ancestorCheck) {
		
		return null;
	}

	@Override
	public View findFocusableChild() {
		if (isFocusable() && isInteractionEnabled())
			return this;
		return null;
	}

	@Override
	public View hitTest(float x, float y) {
		// The coordinates are never checked; the group itself is the only possible result.
		if (isFocusable() && isInteractionEnabled())
			return this;
		return null;
	}
}
