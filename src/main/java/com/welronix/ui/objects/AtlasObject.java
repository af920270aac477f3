/*
 * Keeps one textured mesh that lives inside an AtlasObjectGroup. It holds the caller's raw
 * positions, normals, colors, texture coordinates and indices, and derives transformed copies on
 * demand. It packs those copies into an int array laid out by the group's vertexFormat. Setters
 * change state, clear transformationValid when geometry is affected and set bits in dirtyFlags,
 * mostly limited by dirtyMask; they call group.markDirty(this) when the object goes from clean to
 * dirty. update() recomputes only the dirty attributes, repacks when anything changed, clears the
 * flags and writes the packed ints into the group's intBuffer. The model transform is a cached 3x3
 * matrix built from rotation and scale, plus a translation corrected for the anchor point.
 */
package com.welronix.ui.objects;

import com.welronix.ui.Node;
import com.welronix.ui.TextureAtlas;
import com.welronix.util.RGBAColor;

/**
 * Extends Node so the group can hold it as a child; setTexture finds its group through
 * getParentNode() rather than the group field.
 */
public class AtlasObject extends Node
{
	/**
	 * Pivot in object space. recomputeTransformation subtracts it, scaled and rotated, from the
	 * position, so rotation and scale happen around this point.
	 */
	private float anchorX, anchorY, anchorZ;
	/**
	 * Cached combined matrix, named transformRC for row R and column C: x' = x*t00 + y*t01 +
	 * z*t02. It equals rotation times diag(scaleX, scaleY, scaleZ) and is meaningful only while
	 * transformationValid is true.
	 */
	private float transform00, transform10, transform20, transform01, transform11, transform21, transform02, transform12, transform22;
	/**
	 * Added after the matrix; equals position minus the transformed anchor, so the anchor vertex
	 * lands exactly on (x, y, z).
	 */
	private float translationX, translationY, translationZ;
	/**
	 * Rotation matrix in the same rowcolumn naming, starting as identity; rotate methods compose
	 * into it.
	 */
	private float rotation00 = 1.0f, rotation10, rotation20, rotation01, rotation11 = 1.0f, rotation21, rotation02, rotation12, rotation22 = 1.0f;
	/**
	 * Position of the anchor in parent space; setAnchorPoint and translateObject move it by
	 * transformed offsets.
	 */
	private float x, y, z;
	private float scaleX = 1.0f, scaleY = 1.0f, scaleZ = 1.0f;
	/**
	 * Object tint and opacity, multiplied into every raw vertex color by recomputeColors.
	 */
	protected float r = 1, g = 1, b = 1, a = 1;
	/**
	 * Opacity passed down by setAncestorOpacity, multiplied with a.
	 */
	protected float ancestorAlpha = 1;
	/**
	 * Each attribute has a raw array with the caller's data and a derived array that a recompute
	 * method rebuilds from it. Derived arrays are allocated lazily and reused while they are long
	 * enough.
	 */
	protected float[] vertices;
	/**
	 * Raw arrays are the constructor's arrays stored by reference, so the caller's later edits
	 * appear at the next recompute of that attribute.
	 */
	protected float[] rawVertices;
	protected float[] normals;
	protected float[] rawNormals;
	protected float[] colors;
	protected float[] rawColors;
	protected float[] textureCoords;
	protected float[] rawTextureCoords;
	protected short[] indices;
	protected short[] rawIndices;
	/**
	 * vertices.length / 3; any trailing one or two floats are ignored.
	 */
	private int vertexCount;
	/**
	 * Bit set of attributes that update() must rebuild. NONE means clean, which is the condition
	 * for notifying the group again.
	 */
	protected int dirtyFlags;
	/**
	 * Set by every recompute method and cleared by repack; starts true so the first update packs.
	 */
	protected boolean needsRepack = true;
	protected AtlasObjectGroup group;
	private boolean transformationValid;

	/**
	 * Attribute bits for dirtyFlags and dirtyMask; TEXTURE_DIRTY sits at 1<<3, between colors and
	 * indices, and is protected.
	 */
	private static final int VERTICES_DIRTY = 1;
	private static final int NORMALS_DIRTY = 1<<1;
	private static final int COLORS_DIRTY = 1<<2;
	private static final int INDICES_DIRTY = 1<<4;

	protected static final int TEXTURE_DIRTY = 1<<3;

	/**
	 * Bits OR-ed into transformType. recomputeTransformation picks the cheapest matrix and
	 * translation for each combination.
	 */
	private static final int ROTATION_BIT = 1;
	private static final int SCALE_BIT = 1<<1;
	private static final int ANCHOR_BIT = 1<<2;

	/**
	 * Each is a combination of the transform bits: 6 is SCALE_BIT|ANCHOR_BIT, 5 is
	 * ROTATION_BIT|ANCHOR_BIT, 3 is ROTATION_BIT|SCALE_BIT and 7 is all three.
	 */
	private static final int NO_ROTATION = 6;
	private static final int NO_SCALE = 5;
	private static final int NO_ANCHOR = 3;
	private static final int ALL = 7;
	private static final int NONE = 0;

	/**
	 * Attributes present in the group's format, fixed by the constructor; masking with it keeps
	 * absent attributes from being recomputed.
	 */
	private int dirtyMask;
	/**
	 * Interleaved output, intSize ints per vertex; repack grows it and fills it at offsets from
	 * the group.
	 */
	private int[] packedVertices;
	private int transformType;
	/**
	 * Atlas sub-rectangle that recomputeTexture maps raw texture coordinates into.
	 */
	private TextureAtlas.SubtextureInfo textureInfo;
	
	private boolean normalize;
	private boolean rescaleNormal;
	/**
	 * Package-private so the group can assign them; recomputeIndices adds vertexStart to every raw
	 * index.
	 */
	int vertexStart;
	int indexStart;
	private int indexCount;

	/**
	 * Builds defaults for attributes the format needs but the caller left null, then marks
	 * everything present as dirty. It registers with the group and resolves the texture last.
	 * vertices must be non-null, and the group's vertexFormat decides which arrays matter.
	 */
	public AtlasObject( AtlasObjectGroup group, String textureKey, float[] vertices,
			float[] normals, float[] colors, float[] textureCoords,
			short[] indices )
	{
		vertexCount = vertices.length / 3;
		// Null indices become the identity list, e.g. 4 vertices give {0,1,2,3}; the short cast
		// only represents indices up to 32767.
		if (indices == null) {
			indices = new short[ vertexCount ];
			for (int i=0; i<indices.length; i++) {
				indices[i] = (short) i;
			}
		}

		// Positions and indices are always present, so both are dirty from the start.
		dirtyFlags = VERTICES_DIRTY | INDICES_DIRTY;
		// color format bits
		if( (group.vertexFormat & 0xf00) != 0 ) {
			// Missing colors default to opaque white, four floats per vertex.
			if (colors == null) {
				colors = new float[ vertexCount*4 ];
				for (int i=0; i<colors.length; i++) {
					colors[i] = 1.0f;
				}
			}
			dirtyFlags |= COLORS_DIRTY;
		}
		// normal format bits
		if( (group.vertexFormat & 0xf0) != 0 ) {
			// Missing normals are all zero, three floats per vertex.
			if (normals == null) {
				normals = new float[ vertexCount*3 ];
			}
			dirtyFlags |= NORMALS_DIRTY;
		}
		// texture coordinate format bits
		if( (group.vertexFormat & 0xf000) != 0 ) {
			// Missing texture coordinates are all zero, two per vertex.
			if (textureCoords == null) {
				textureCoords = new float[ vertexCount*2 ];
			}
			dirtyFlags |= TEXTURE_DIRTY;
		}
		// Records which attributes exist. For example, format 0x1101 (float positions, float
		// colors, float texture coordinates, no normals) gives 1|4|8|16 = 29.
		dirtyMask = dirtyFlags;
		
		indexCount = indices.length;

		rawVertices = vertices;
		rawNormals = normals;
		rawColors = colors;
		rawTextureCoords = textureCoords;
		rawIndices = indices;

		// The field must be set before addChild and setTexture, since later setters call
		// group.markDirty directly.
		this.group = group;
		group.addChild( this );
		// Runs after addChild because setTexture looks the group up through getParentNode(); a
		// null key leaves textureInfo unset.
		setTexture( textureKey );
	}

	/**
	 * Rebases the object's local indices onto its slice of the group's shared vertex buffer. For
	 * example, vertexStart 40 turns raw {0,1,2} into {40,41,42}. The rebased array is then written
	 * into group.indexBuffer, where the group controls placement.
	 */
	private void recomputeIndices( AtlasObjectGroup group, int vertexStart )
	{
		// Reallocate only when too short, so repeated updates reuse the array.
		if (indices == null || indices.length < rawIndices.length) {
			indices = new short[ rawIndices.length ];
		}
		for (int srcI=0; srcI<rawIndices.length; srcI++) {
			indices[srcI] = (short) (vertexStart + rawIndices[srcI]);
		}
		group.indexBuffer.put( indices );
	}

	/**
	 * Rebuilds normals from rawNormals with the 3x3 part of the cached transform; translation
	 * never affects normals.
	 */
	private void recomputeNormals()
	{
		// Normals depend on the matrix, so a stale transform is rebuilt first.
		if (!transformationValid) {
			recomputeTransformation();
		}
		if (normals == null || normals.length < rawNormals.length) {
			normals = new float[ rawNormals.length ];
		}

		switch (transformType) {
		
		case NONE:
		case ANCHOR_BIT:
			System.arraycopy( rawNormals, 0, normals, 0, rawNormals.length );
		case SCALE_BIT:
		case SCALE_BIT|ANCHOR_BIT:
			if (normalize) {
				for (int srcI=0; srcI<rawNormals.length; srcI+=3) {
					float nX = transform00*rawNormals[srcI];
					float nY = transform11*rawNormals[srcI+1];
					float nZ = transform22*rawNormals[srcI+2];
					float length = 1/((float)Math.sqrt(nX*nX + nY*nY + nZ*nZ));
					normals[srcI] = nX*length;
					normals[srcI+1] = nY*length;
					normals[srcI+2] = nZ*length;
				}
			} else if (rescaleNormal) {
				float normScaleX = 1/scaleX;
				float n00 = transform00*normScaleX, n11 = transform11*normScaleX, n22 = transform22*normScaleX;
				for (int i=0; i<rawNormals.length; i+=3) {
					normals[i] = rawNormals[i]*n00;
					normals[i+1] = rawNormals[i+1]*n11;
					normals[i+2] = rawNormals[i+2]*n22;
				}
			} else {
				for (int i=0; i<rawNormals.length; i+=3) {
					normals[i] = transform00*rawNormals[i];
					normals[i+1] = transform11*rawNormals[i+1];
					normals[i+2] = transform22*rawNormals[i+2];
				}
			}
			
		default: break;
		}
		// The final mode is chosen by the two setters. normalize multiplies by the matrix only.
		// rescaleNormal also divides by scaleX. Otherwise each result is divided by its length.
		// With uniform scale 2 and normal (1,0,0), rescale gives 2*0.5 = 1, i.e. (1,0,0), and
		// renormalizing gives (2,0,0)/2, also (1,0,0). A zero-length normal, such as the
		// constructor's default, yields NaN in the renormalizing branch.
		if (normalize) {
			for (int srcI=0; srcI<rawNormals.length; srcI+=3) {
				float nX = rawNormals[srcI];
				float nY = rawNormals[srcI+1];
				float nZ = rawNormals[srcI+2];
				
				normals[srcI] = nX*transform00 + nY*transform01 + nZ*transform02;
				normals[srcI+1] = nX*transform10 + nY*transform11 + nZ*transform12;
				normals[srcI+2] = nX*transform20 + nY*transform21 + nZ*transform22;
			}
		} else if (rescaleNormal) {
			float normScaleX = 1/scaleX;
			float n00 = transform00*normScaleX, n10 = transform10*normScaleX, n20 = transform20*normScaleX;
			float n01 = transform01*normScaleX, n11 = transform11*normScaleX, n21 = transform21*normScaleX;
			float n02 = transform02*normScaleX, n12 = transform12*normScaleX, n22 = transform22*normScaleX;
			for (int i=0; i<rawNormals.length; i+=3) {
				float nX = rawNormals[i];
				float nY = rawNormals[i+1];
				float nZ = rawNormals[i+2];
				
				normals[i] = nX*n00 + nY*n01 + nZ*n02;
				normals[i+1] = nX*n10 + nY*n11 + nZ*n12;
				normals[i+2] = nX*n20 + nY*n21 + nZ*n22;
			}
		} else {
			for (int srcI=0; srcI<rawNormals.length; srcI+=3) {
				float nX = rawNormals[srcI];
				float nY = rawNormals[srcI+1];
				float nZ = rawNormals[srcI+2];
				
				float newNX = nX*transform00 + nY*transform01 + nZ*transform02;
				float newNY = nX*transform10 + nY*transform11 + nZ*transform12;
				float newNZ = nX*transform20 + nY*transform21 + nZ*transform22;
				
				float length = 1/((float)Math.sqrt(newNX*newNX + newNY*newNY + newNZ*newNZ));
				normals[srcI] = newNX*length;
				normals[srcI+1] = newNY*length;
				normals[srcI+2] = newNZ*length;
			}
		}
		// Normals changed, so the packed array must be rewritten.
		needsRepack = true;
	}

	private void recomputeTransformation()
	{
		// The no-rotation, no-scale case is the identity and scale-only is a diagonal. The
		// remaining cases (3 and 7) scale each rotation column, so scaling is applied to the mesh
		// before rotation.
		switch (transformType) {
		
		case NONE:
		case ANCHOR_BIT:
			transform00 = 1.0f;
			transform01 = transform10 = transform20 = transform02 = 0;
			transform11 = 1.0f;
			transform12 = transform21 = 0;
			transform22 = 1.0f;
			break;
		case ROTATION_BIT:
		case ROTATION_BIT|ANCHOR_BIT:
			transform00 = rotation00;
			transform10 = rotation10;
			transform20 = rotation20;
			transform01 = rotation01;
			transform11 = rotation11;
			transform21 = rotation21;
			transform02 = rotation02;
			transform12 = rotation12;
			transform22 = rotation22;
			break;
		case SCALE_BIT:
		case SCALE_BIT|ANCHOR_BIT:
			transform00 = scaleX;
			transform10 = 0;
			transform20 = 0;
			transform01 = 0;
			transform11 = scaleY;
			transform21 = 0;
			transform02 = 0;
			transform12 = 0;
			transform22 = scaleZ;
			break;
		default:
			transform00 = rotation00*scaleX;
			transform10 = rotation10*scaleX;
			transform20 = rotation20*scaleX;
			transform01 = rotation01*scaleY;
			transform11 = rotation11*scaleY;
			transform21 = rotation21*scaleY;
			transform02 = rotation02*scaleZ;
			transform12 = rotation12*scaleZ;
			transform22 = rotation22*scaleZ;
			break;
		}

		// Translation is position minus matrix times anchor. For example, scale 2, anchor (1,1,0)
		// and position (5,5,0) give translation (3,3,0); the anchor vertex then maps to 2*1+3 = 5
		// on both axes.
		switch (transformType) {
		
		case NONE:
		case ROTATION_BIT:
		case SCALE_BIT:
		case ROTATION_BIT|SCALE_BIT:
			translationX = x;
			translationY = y;
			translationZ = z;
			break;
		case ANCHOR_BIT:
			translationX = x-anchorX;
			translationY = y-anchorY;
			translationZ = z-anchorZ;
			break;
		case ROTATION_BIT|ANCHOR_BIT:
			// Scale is 1 here, so the rotation alone transforms the anchor.
			translationX = x - anchorX * rotation00 - anchorY * rotation01 - anchorZ * rotation02;
			translationY = y - anchorX * rotation10 - anchorY * rotation11 - anchorZ * rotation12;
			translationZ = z - anchorX * rotation20 - anchorY * rotation21 - anchorZ * rotation22;
			break;
		case SCALE_BIT|ANCHOR_BIT:
			translationX = x - scaleX * anchorX;
			translationY = y - scaleY * anchorY;
			translationZ = z - scaleZ * anchorZ;
			break;
		default:
			// Only case 7 reaches this branch, the full rotation-times-scale product applied to
			// the anchor.
			translationX = x - scaleX *anchorX * rotation00 - scaleY *anchorY * rotation01 - scaleZ *anchorZ * rotation02;
			translationY = y - scaleX *anchorX * rotation10 - scaleY *anchorY * rotation11 - scaleZ *anchorZ * rotation12;
			translationZ = z - scaleX *anchorX * rotation20 - scaleY *anchorY * rotation21 - scaleZ *anchorZ * rotation22;
			break;
		}

		transformationValid = true;
	}

	/**
	 * Writes the derived arrays into packedVertices in the group's format. Each attribute is
	 * encoded only when its dirty bit is set, at an offset the group gives in bytes, divided by 4
	 * for int slots.
	 */
	private void repack( AtlasObjectGroup group )
	{
		// vertexSize is in bytes. For example, float position, float normal and 8-bit color give
		// 12+12+4 = 28 bytes, i.e. 7 ints.
		int intSize = group.vertexSize/4;
		int format = group.vertexFormat;
		// A fresh array is empty, so every attribute present in the format must be encoded again,
		// not just the dirty ones.
		if (packedVertices == null || packedVertices.length < vertexCount*intSize) {
			packedVertices = new int[ vertexCount*intSize ];
			dirtyFlags |= VERTICES_DIRTY;
			if( (format & 0xf00) != 0 ) {
				dirtyFlags |= COLORS_DIRTY;
			}
			if( (format & 0xf000) != 0 ) {
				dirtyFlags |= TEXTURE_DIRTY;
			}
			if( (format & 0xf0) != 0 ) {
				dirtyFlags |= NORMALS_DIRTY;
			}
		}
		if ((dirtyFlags&VERTICES_DIRTY)!=0) {
			// Low nibble selects position encoding: 1 float, 2 16-bit, 3 8-bit. Other values leave
			// the slots as they are.
			switch( format & 0xf ) {
			case 0x1: { // float
				for (int i=0; i<vertexCount; i++ ) {
					// floatToIntBits keeps the exact float bits, so float data can travel through
					// the int buffer.
					packedVertices[i*intSize] = Float.floatToIntBits(vertices[i*3]);
					packedVertices[i*intSize+1] = Float.floatToIntBits(vertices[i*3+1]);
					packedVertices[i*intSize+2] = Float.floatToIntBits(vertices[i*3+2]);
				}
			} break;
			case 0x2: { // 16-bit
				for (int i=0; i<vertexCount; i++ ) {
					// Casting truncates toward zero, and x fills the low half and y the high half
					// of one int, with z in the next. For example, (3.7, -2, 5) gives 0xFFFE0003
					// followed by 5.
					short x = (short)vertices[i*3];
					short y = (short)vertices[i*3+1];
					short z = (short)vertices[i*3+2];

					packedVertices[i*intSize] = (x&0xffff) | (y<<16);
					packedVertices[i*intSize+1] = z;
				}
			} break;
			case 0x3: { // 8-bit
				for (int i=0; i<vertexCount; i++ ) {
					// Three signed bytes occupy bits 0-7, 8-15 and 16-23 of one int.
					byte x = (byte)vertices[i*3];
					byte y = (byte)vertices[i*3+1];
					byte z = (byte)vertices[i*3+2];

					packedVertices[i*intSize] = (x&0xff) | ((y&0xff)<<8) | (z<<16);
				}
			} break;

			default:
				break;
			}
		}
		if ((dirtyFlags&NORMALS_DIRTY)!=0) {
			int normalOffset = group.normalOffset/4;
			switch( format & 0xf0 ) {
			case 0x10: { // float
				for (int i=0; i<vertexCount; i++ ) {
					packedVertices[normalOffset+i*intSize] = Float.floatToIntBits(normals[i*3]);
					packedVertices[normalOffset+i*intSize+1] = Float.floatToIntBits(normals[i*3+1]);
					packedVertices[normalOffset+i*intSize+2] = Float.floatToIntBits(normals[i*3+2]);
				}
			} break;
			case 0x20: { // 16-bit normalized
				for (int i=0; i<vertexCount; i++ ) {
					// Maps [-1, 1] onto the signed 16-bit range, e.g. 0.5 gives 16383.
					short x = (short)(normals[i*3]*0x7fff);
					short y = (short)(normals[i*3+1]*0x7fff);
					short z = (short)(normals[i*3+2]*0x7fff);

					packedVertices[normalOffset+i*intSize] = (x&0xffff) | (y<<16);
					packedVertices[normalOffset+i*intSize+1] = z;
				}
			} break;
			case 0x30: { // 8-bit normalized
				for (int i=0; i<vertexCount; i++ ) {
					// Maps [-1, 1] onto ±127, e.g. 0.5 gives 63.
					byte x = (byte)(normals[i*3]*0x7f);
					byte y = (byte)(normals[i*3+1]*0x7f);
					byte z = (byte)(normals[i*3+2]*0x7f);

					packedVertices[normalOffset+i*intSize] = (x&0xff) | ((y&0xff)<<8) | (z<<16);
				}
			} break;

			default:
				break;
			}
		}
		if ((dirtyFlags&COLORS_DIRTY)!=0) {
			int colorOffset = group.colorOffset/4;
			switch( format & 0xf00 ) {
			case 0x100: { // float RGBA
				for (int i=0; i<vertexCount; i++ ) {
					packedVertices[colorOffset+i*intSize] = Float.floatToIntBits(colors[i*4]);
					packedVertices[colorOffset+i*intSize+1] = Float.floatToIntBits(colors[i*4+1]);
					packedVertices[colorOffset+i*intSize+2] = Float.floatToIntBits(colors[i*4+2]);
					packedVertices[colorOffset+i*intSize+3] = Float.floatToIntBits(colors[i*4+3]);
				}
			} break;
			case 0x300: { // 8-bit RGBA
				for (int i=0; i<vertexCount; i++ ) {
					// Scales 0..1 to 0..255, then packs red in the lowest byte and alpha in the
					// highest; 1.0 gives 255 after masking.
					byte r = (byte)(colors[i*4]*0xff);
					byte g = (byte)(colors[i*4+1]*0xff);
					byte b = (byte)(colors[i*4+2]*0xff);
					byte a = (byte)(colors[i*4+3]*0xff);

					packedVertices[colorOffset+i*intSize] = (r&0xff) | ((g&0xff)<<8) | ((b&0xff)<<16) | ((a&0xff)<<24);
				}
			} break;

			default:
				break;
			}
		}
		if ((dirtyFlags&TEXTURE_DIRTY)!=0) {
			int textureOffset = group.textureOffset/4;
			switch( format & 0xf000 ) {
			case 0x1000: { // float
				for (int i=0; i<vertexCount; i++ ) {
					packedVertices[textureOffset+i*intSize] = Float.floatToIntBits(textureCoords[i*2]);
					packedVertices[textureOffset+i*intSize+1] = Float.floatToIntBits(textureCoords[i*2+1]);
				}
			} break;
			case 0x2000: { // 16-bit
				for (int i=0; i<vertexCount; i++ ) {
					// Coordinates are truncated to integers before packing into the low and high
					// halves.
					short x = (short)textureCoords[i*2];
					short y = (short)textureCoords[i*2+1];

					packedVertices[textureOffset+i*intSize] = (x&0xffff) | (y<<16);
				}
			} break;
			case 0x3000: { // 8-bit
				for (int i=0; i<vertexCount; i++ ) {
					// x goes to bits 16-23 and y to bits 24-31 of the single int.
					byte x = (byte)textureCoords[i*2];
					byte y = (byte)textureCoords[i*2+1];

					packedVertices[textureOffset+i*intSize] = ((x&0xff)<<16) | (y<<24);
				}
			} break;

			default:
				break;
			}
		}
		needsRepack = false;
	}

	public float getBlue()
	{
		return b;
	}

	/**
	 * Returns a new object each call, holding the object's own color without ancestorAlpha.
	 */
	public RGBAColor getColor()
	{
		return new RGBAColor(r, g, b, a);
	}

	public float getGreen()
	{
		return g;
	}

	protected int getIndexCount()
	{
		return indexCount;
	}

	public float getOpacity()
	{
		return a;
	}

	public float getRed()
	{
		return r;
	}

	public float getScaleX()
	{
		return scaleX;
	}

	public float getScaleY()
	{
		return scaleY;
	}

	public float getScaleZ()
	{
		return scaleZ;
	}

	protected int getVertexCount()
	{
		return vertexCount;
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}

	public float getZ()
	{
		return z;
	}

	/**
	 * Only forwards to the group; no dirty bit is set here.
	 */
	protected void markDirty()
	{
		group.markDirty( this );
	}

	/**
	 * Sets the flag without calling group.markDirty, unlike the public setters.
	 */
	void markIndicesDirty()
	{
		dirtyFlags |= INDICES_DIRTY;
	}

	/**
	 * Produces premultiplied colors: red, green and blue are scaled by the combined alpha. For
	 * example, a = 0.5 and ancestorAlpha = 0.5 give fA = 0.25, so raw white becomes (0.25, 0.25,
	 * 0.25, 0.25).
	 */
	protected void recomputeColors()
	{
		if (colors == null || colors.length < rawColors.length) {
			colors = new float[ rawColors.length ];
		}
		// With a neutral tint and full opacity the raw colors pass through unchanged.
		if (a == 1 && r == 1 && g == 1 && b == 1 && ancestorAlpha == 1) {
			System.arraycopy( rawColors, 0, colors, 0, rawColors.length );
		} else {
			float fA = a*ancestorAlpha;
			float fR = r*fA;
			float fG = g*fA;
			float fB = b*fA;
			for (int i=0; i<rawColors.length; i+=4) {
				colors[i] = fR*rawColors[i];
				colors[i+1] = fG*rawColors[i+1];
				colors[i+2] = fB*rawColors[i+2];
				colors[i+3] = fA*rawColors[i+3];
			}
		}
		needsRepack = true;
	}

	/**
	 * Maps raw coordinates linearly into the atlas sub-rectangle, scaled by the group's
	 * textureScaleFactor: raw 0 goes to min and raw 1 to max. For example, texMinX 0.25, texMaxX
	 * 0.5 and scale 1 send u = 0.5 to 0.375. textureInfo must already be set by setTexture.
	 */
	protected void recomputeTexture()
	{
		if (textureCoords == null || textureCoords.length < rawTextureCoords.length) {
			textureCoords = new float[ rawTextureCoords.length ];
		}
		float scale = group.textureScaleFactor;
		float maxU = textureInfo.texMaxX*scale;
		float minU = textureInfo.texMinX*scale;
		float deltaU = maxU-minU;
		float maxV = textureInfo.texMaxY*scale;
		float minV = textureInfo.texMinY*scale;
		float deltaV = maxV-minV;
		for (int i=0; i<rawTextureCoords.length; i+=2) {
			textureCoords[i] = rawTextureCoords[i]*deltaU + minU;
			textureCoords[i+1] = rawTextureCoords[i+1]*deltaV + minV;
		}
		needsRepack = true;
	}

	/**
	 * Rebuilds positions from rawVertices with the cached transform.
	 */
	protected void recomputeVertices()
	{
		if (!transformationValid) {
			recomputeTransformation();
		}
		if (vertices == null || vertices.length < rawVertices.length) {
			vertices = new float[ rawVertices.length ];
		}

		switch (transformType) {
		case NONE:
		case ANCHOR_BIT:
			for (int i=0; i<rawVertices.length; i+=3) {
				vertices[i] = rawVertices[i]+translationX;
				vertices[i+1] = rawVertices[i+1]+translationY;
				vertices[i+2] = rawVertices[i+2]+translationZ;
			}
		case SCALE_BIT:
		case SCALE_BIT|ANCHOR_BIT:
			for (int i=0; i<rawVertices.length; i+=3) {
				vertices[i] = transform00*rawVertices[i]+translationX;
				vertices[i+1] = transform11*rawVertices[i+1]+translationY;
				vertices[i+2] = transform22*rawVertices[i+2]+translationZ;
			}
		default:
			break;
		}

		// Every vertex ends as M*v + t, using the full matrix and translation.
		for (int i=0; i<rawVertices.length; i+=3) {
			float x = rawVertices[i];
			float y = rawVertices[i+1];
			float z = rawVertices[i+2];

			vertices[i] = x*transform00+y*transform01+z*transform02 + translationX;
			vertices[i+1] = x*transform10+y*transform11+z*transform12 + translationY;
			vertices[i+2] = x*transform20+y*transform21+z*transform22 + translationZ;
		}
		needsRepack = true;
	}

	/**
	 * Restores identity rotation and clears its bit, leaving scale and anchor as they are.
	 */
	public void resetRotation() {
		rotation00 = rotation11 = rotation22 = 1;
		rotation10 = rotation01 = rotation20 = rotation02 = rotation21 = rotation12 = 0;
		transformType &= ~ROTATION_BIT;
		transformationValid = false;

		// The group is told only on the clean-to-dirty transition; further changes before update()
		// just add bits.
		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		// Only positions and normals, and only those present in the format, depend on rotation.
		dirtyFlags |= dirtyMask&(VERTICES_DIRTY|NORMALS_DIRTY);
	}

	/**
	 * Premultiplies by a rotation about the parent X axis (R = Rx*R), so only rows 1 and 2 change.
	 */
	public void rotateParentX(float angle) {
		float sinp = (float) Math.sin(angle);
		float cosp = (float) Math.cos(angle);

		// New row 1 is held in temporaries because row 2's formula still needs the old row 1.
		float n10 = rotation10*cosp - rotation20*sinp;
		float n11 = rotation11*cosp - rotation21*sinp;
		float n12 = rotation12*cosp - rotation22*sinp;

		rotation20 = rotation10*sinp + rotation20*cosp;
		rotation21 = rotation11*sinp + rotation21*cosp;
		rotation22 = rotation12*sinp + rotation22*cosp;

		rotation10 = n10;
		rotation11 = n11;
		rotation12 = n12;

		transformType |= ROTATION_BIT;
		transformationValid = false;

		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		dirtyFlags |= dirtyMask&(VERTICES_DIRTY|NORMALS_DIRTY);
	}

	/**
	 * Premultiplies by a rotation about the parent Y axis, changing rows 0 and 2.
	 */
	public void rotateParentY(float angle) {
		float sinp = (float) Math.sin(angle);
		float cosp = (float) Math.cos(angle);

		float n00 = rotation00*cosp + rotation20*sinp;
		float n01 = rotation01*cosp + rotation21*sinp;
		float n02 = rotation02*cosp + rotation22*sinp;

		rotation20 = rotation00*-sinp + rotation20*cosp;
		rotation21 = rotation01*-sinp + rotation21*cosp;
		rotation22 = rotation02*-sinp + rotation22*cosp;

		rotation00 = n00;
		rotation01 = n01;
		rotation02 = n02;

		transformType |= ROTATION_BIT;
		transformationValid = false;

		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		dirtyFlags |= dirtyMask&(VERTICES_DIRTY|NORMALS_DIRTY);
	}

	/**
	 * Premultiplies by a rotation about the parent Z axis, changing rows 0 and 1.
	 */
	public void rotateParentZ(float angle) {
		float sinp = (float) Math.sin(angle);
		float cosp = (float) Math.cos(angle);

		float n00 = rotation00*cosp + rotation10*-sinp;
		float n01 = rotation01*cosp + rotation11*-sinp;
		float n02 = rotation02*cosp + rotation12*-sinp;

		rotation10 = rotation00*sinp + rotation10*cosp;
		rotation11 = rotation01*sinp + rotation11*cosp;
		rotation12 = rotation02*sinp + rotation12*cosp;

		rotation00 = n00;
		rotation01 = n01;
		rotation02 = n02;

		transformType |= ROTATION_BIT;
		transformationValid = false;

		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		dirtyFlags |= dirtyMask&(VERTICES_DIRTY|NORMALS_DIRTY);
	}

	/**
	 * Postmultiplies the rotation by an axis-angle matrix built with Rodrigues' formula (R =
	 * R*Rot), so the axis is taken in the object's own frame.
	 */
	public void rotateRad( float r, float axisX, float axisY, float axisZ )
	{
		// the axis is used as given, without normalizing it
		float cosr = (float) Math.cos( r );
		float sinr = (float) Math.sin( r );

		float rot00 = axisX*axisX*(1-cosr) + cosr, rot01 = axisX*axisY*(1-cosr) - axisZ*sinr, rot02 = axisX*axisZ*(1-cosr) + axisY*sinr;
		float rot10 = axisX*axisY*(1-cosr) + axisZ*sinr, rot11 = axisY*axisY*(1-cosr) + cosr, rot12 = axisY*axisZ*(1-cosr) - axisX*sinr;
		float rot20 = axisX*axisZ*(1-cosr) - axisY*sinr, rot21 = axisY*axisZ*(1-cosr) + axisX*sinr, rot22 = axisZ*axisZ*(1-cosr) + cosr;
		// Copies of the old matrix, since every new element reads several old ones.
		float rr00 = rotation00;
		float rr10 = rotation10;
		float rr20 = rotation20;
		float rr01 = rotation01;
		float rr11 = rotation11;
		float rr21 = rotation21;
		float rr02 = rotation02;
		float rr12 = rotation12;
		float rr22 = rotation22;

		rotation00 = rr00*rot00+rr01*rot10+rr02*rot20;
		rotation10 = rr10*rot00+rr11*rot10+rr12*rot20;
		rotation20 = rr20*rot00+rr21*rot10+rr22*rot20;
		rotation01 = rr00*rot01+rr01*rot11+rr02*rot21;
		rotation11 = rr10*rot01+rr11*rot11+rr12*rot21;
		rotation21 = rr20*rot01+rr21*rot11+rr22*rot21;
		rotation02 = rr00*rot02+rr01*rot12+rr02*rot22;
		rotation12 = rr10*rot02+rr11*rot12+rr12*rot22;
		rotation22 = rr20*rot02+rr21*rot12+rr22*rot22;

		transformType |= ROTATION_BIT;
		transformationValid = false;

		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		dirtyFlags |= dirtyMask&(VERTICES_DIRTY|NORMALS_DIRTY);
	}

	/**
	 * Premultiplies by the axis-angle matrix (R = Rot*R), so the axis is in parent space.
	 */
	public void rotateWorldRad( float r, float axisX, float axisY, float axisZ ) {
		float cosr = (float) Math.cos( r );
		float sinr = (float) Math.sin( r );

		float rot00 = axisX*axisX*(1-cosr) + cosr, rot01 = axisX*axisY*(1-cosr) - axisZ*sinr, rot02 = axisX*axisZ*(1-cosr) + axisY*sinr;
		float rot10 = axisX*axisY*(1-cosr) + axisZ*sinr, rot11 = axisY*axisY*(1-cosr) + cosr, rot12 = axisY*axisZ*(1-cosr) - axisX*sinr;
		float rot20 = axisX*axisZ*(1-cosr) - axisY*sinr, rot21 = axisY*axisZ*(1-cosr) + axisX*sinr, rot22 = axisZ*axisZ*(1-cosr) + cosr;

		// The rr names are transposed: rrAB holds element (B, A) of Rot*R and is stored into
		// rotationBA below.
		float rr00 = rotation00*rot00+rotation10*rot01+rotation20*rot02;
		float rr01 = rotation00*rot10+rotation10*rot11+rotation20*rot12;
		float rr02 = rotation00*rot20+rotation10*rot21+rotation20*rot22;
		float rr10 = rotation01*rot00+rotation11*rot01+rotation21*rot02;
		float rr11 = rotation01*rot10+rotation11*rot11+rotation21*rot12;
		float rr12 = rotation01*rot20+rotation11*rot21+rotation21*rot22;
		float rr20 = rotation02*rot00+rotation12*rot01+rotation22*rot02;
		float rr21 = rotation02*rot10+rotation12*rot11+rotation22*rot12;
		float rr22 = rotation02*rot20+rotation12*rot21+rotation22*rot22;

		rotation00 = rr00;
		rotation10 = rr01;
		rotation20 = rr02;
		rotation01 = rr10;
		rotation11 = rr11;
		rotation21 = rr12;
		rotation02 = rr20;
		rotation12 = rr21;
		rotation22 = rr22;

		transformType |= ROTATION_BIT;
		transformationValid = false;

		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		dirtyFlags |= dirtyMask&(VERTICES_DIRTY|NORMALS_DIRTY);
	}

	/**
	 * Postmultiplies by a rotation about the object's own X axis, so only columns 1 and 2 change.
	 */
	public void rotateX(float angle) {
		float sinp = (float) Math.sin(angle);
		float cosp = (float) Math.cos(angle);

		float n01 = rotation01*cosp + rotation02*sinp;
		float n11 = rotation11*cosp + rotation12*sinp;
		float n21 = rotation21*cosp + rotation22*sinp;

		rotation02 = rotation02*cosp + rotation01*-sinp;
		rotation12 = rotation12*cosp + rotation11*-sinp;
		rotation22 = rotation22*cosp + rotation21*-sinp;

		rotation01 = n01;
		rotation11 = n11;
		rotation21 = n21;

		transformType |= ROTATION_BIT;
		transformationValid = false;

		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		dirtyFlags |= dirtyMask&(VERTICES_DIRTY|NORMALS_DIRTY);
	}

	/**
	 * Postmultiplies by a rotation about the object's own Y axis, changing columns 0 and 2.
	 */
	public void rotateY(float angle) {
		float sinp = (float) Math.sin(angle);
		float cosp = (float) Math.cos(angle);

		float n00 = rotation00*cosp + rotation02*-sinp;
		float n10 = rotation10*cosp + rotation12*-sinp;
		float n20 = rotation20*cosp + rotation22*-sinp;

		rotation02 = rotation00*sinp + rotation02*cosp;
		rotation12 = rotation10*sinp + rotation12*cosp;
		rotation22 = rotation20*sinp + rotation22*cosp;

		rotation00 = n00;
		rotation10 = n10;
		rotation20 = n20;

		transformType |= ROTATION_BIT;
		transformationValid = false;

		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		dirtyFlags |= dirtyMask&(VERTICES_DIRTY|NORMALS_DIRTY);
	}

	/**
	 * Postmultiplies by a rotation about the object's own Z axis, changing columns 0 and 1.
	 */
	public void rotateZ(float angle) {
		float sinp = (float) Math.sin(angle);
		float cosp = (float) Math.cos(angle);

		float n00 = rotation00*cosp + rotation01*sinp;
		float n10 = rotation10*cosp + rotation11*sinp;
		float n20 = rotation20*cosp + rotation21*sinp;

		rotation01 = rotation01*cosp + rotation00*-sinp;
		rotation11 = rotation11*cosp + rotation10*-sinp;
		rotation21 = rotation21*cosp + rotation20*-sinp;

		rotation00 = n00;
		rotation10 = n10;
		rotation20 = n20;

		transformType |= ROTATION_BIT;
		transformationValid = false;

		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		dirtyFlags |= dirtyMask&(VERTICES_DIRTY|NORMALS_DIRTY);
	}

	/**
	 * Does nothing when the value is unchanged. When own alpha is 0 the product stays 0, so colors
	 * are not marked.
	 */
	void setAncestorOpacity( float opacity )
	{
		if( ancestorAlpha != opacity ) {
			ancestorAlpha = opacity;
			if( a != 0 ) {
				if( dirtyFlags == NONE && (dirtyMask&(COLORS_DIRTY)) != 0 ) {
					group.markDirty( this );
				}
				dirtyFlags |= dirtyMask&(COLORS_DIRTY);
			}
		}
	}

	/**
	 * Moves the position by M*(new anchor - old anchor), so the translation and every output
	 * vertex stay where they were. With scale 2, moving the anchor from (0,0,0) to (1,0,0) adds 2
	 * to x. Because no output changes, no dirty flag is set.
	 */
	public void setAnchorPoint( float x, float y, float z )
	{
		if (!transformationValid) {
			recomputeTransformation();
		}
		float dx = x-anchorX;
		float dy = y-anchorY;
		float dz = z-anchorZ;
		this.x += dx*transform00+dy*transform01+dz*transform02;
		this.y += dx*transform10+dy*transform11+dz*transform12;
		this.z += dx*transform20+dy*transform21+dz*transform22;
		anchorX = x;
		anchorY = y;
		anchorZ = z;

		if (x == 0 && y == 0 && z == 0) {
			transformType &= ~ANCHOR_BIT;
		} else {
			transformType |= ANCHOR_BIT;
		}
		transformationValid = false;
	}

	public void setBlue( float blue )
	{
		if( b != blue ) setColor( r, g, blue, a );
	}

	/**
	 * When ancestorAlpha is 0 the values are stored but not marked; setAncestorOpacity marks
	 * colors once that opacity becomes nonzero.
	 */
	public void setColor( float red, float green, float blue, float opacity )
	{
		if( a != opacity ||
			r != red ||
			b != blue ||
			g != green)
		{
			r = red;
			g = green;
			b = blue;
			a = opacity;
			if( ancestorAlpha != 0 ) {
				if( dirtyFlags == NONE && (dirtyMask&(COLORS_DIRTY)) != 0 ) {
					group.markDirty( this );
				}
				dirtyFlags |= dirtyMask&(COLORS_DIRTY);
			}
		}
	}

	public void setColor( RGBAColor color )
	{
		// color must be non-null.
		setColor( color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() );
	}

	public void setGreen( float green )
	{
		if( g != green ) setColor( r, green, b, a );
	}

	/**
	 * If set, normals are multiplied by the transformation matrix and not renormalized afterwards.
	 * If neither this nor rescalesNormals is set, the transformed normals are renormalized.
	 */
	public void setNormalizesNormals( boolean normalize )
	{
		// Sets no dirty flag; the new mode applies at the next normals recompute caused by another
		// change.
		this.normalize = normalize;
	}

	public void setOpacity( float opacity )
	{
		if( a != opacity ) setColor( r, g, b, opacity );
	}

	/**
	 * Only positions are marked, because translation never changes normals.
	 */
	public void setPosition( float x, float y, float z )
	{
		this.x = x;
		this.y = y;
		this.z = z;
		transformationValid = false;
		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		dirtyFlags |= VERTICES_DIRTY;
	}

	public void setRed( float red )
	{
		if( r != red ) setColor( red, g, b, a );
	}

	/**
	 * If set (and normalizesNormals is not), normals are multiplied by the transformation matrix
	 * divided by scaleX, without renormalizing the result.
	 */
	public void setRescalesNormals( boolean rescale )
	{
		this.rescaleNormal = rescale;
	}

	/**
	 * Replaces the rotation instead of composing. For example, r = π/2 about (0,0,1) gives
	 * rotation01 = -1 and rotation10 = 1, mapping the x axis onto y.
	 */
	public void setRotateRad( float r, float axisX, float axisY, float axisZ )
	{
		// the axis is used as given, without normalizing it
		float cosr = (float) Math.cos( r );
		float sinr = (float) Math.sin( r );

		rotation00 = axisX*axisX*(1-cosr) + cosr;
		rotation01 = axisX*axisY*(1-cosr) - axisZ*sinr;
		rotation02 = axisX*axisZ*(1-cosr) + axisY*sinr;
		rotation10 = axisX*axisY*(1-cosr) + axisZ*sinr;
		rotation11 = axisY*axisY*(1-cosr) + cosr;
		rotation12 = axisY*axisZ*(1-cosr) - axisX*sinr;
		rotation20 = axisX*axisZ*(1-cosr) - axisY*sinr;
		rotation21 = axisY*axisZ*(1-cosr) + axisX*sinr;
		rotation22 = axisZ*axisZ*(1-cosr) + cosr;
		transformType |= ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		dirtyFlags |= dirtyMask&(VERTICES_DIRTY|NORMALS_DIRTY);
	}

	/**
	 * Arguments are row-major, so m01 is row 0, column 1. The values are used as given.
	 */
	public void setRotationArbitrary( float m00, float m01, float m02,
		float m10, float m11, float m12, float m20, float m21, float m22 )
	{
		rotation00 = m00;
		rotation01 = m01;
		rotation02 = m02;
		rotation10 = m10;
		rotation11 = m11;
		rotation12 = m12;
		rotation20 = m20;
		rotation21 = m21;
		rotation22 = m22;
		transformType |= ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		dirtyFlags |= dirtyMask&(VERTICES_DIRTY|NORMALS_DIRTY);
	}

	/**
	 * Reads m[0..8] in row-major order; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public void setRotationArbitrary( float[] m )
	{
		rotation00 = m[0];
		rotation01 = m[1];
		rotation02 = m[2];
		rotation10 = m[3];
		rotation11 = m[4];
		rotation12 = m[5];
		rotation20 = m[6];
		rotation21 = m[7];
		rotation22 = m[8];
		transformType |= ROTATION_BIT;
		transformationValid = false;
		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		dirtyFlags |= dirtyMask&(VERTICES_DIRTY|NORMALS_DIRTY);
	}

	public void setScale( float scale )
	{
		setScale( scale, scale, scale );
	}

	public void setScale( float sx, float sy, float sz )
	{
		scaleX = sx;
		scaleY = sy;
		scaleZ = sz;
		// Unit scale clears the bit, so recomputeTransformation can take a cheaper case.
		if (sx == 1 && sy == 1 && sz == 1) {
			transformType &= ~SCALE_BIT;
		} else {
			transformType |= SCALE_BIT;
		}

		transformationValid = false;
		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		// The mask drops NORMALS_DIRTY when the format has no normals.
		dirtyFlags = (dirtyFlags | VERTICES_DIRTY | NORMALS_DIRTY) & dirtyMask;
	}

	public void setScaleX( float x )
	{
		setScale( x, scaleY, scaleZ );
	}

	public void setScaleY( float y )
	{
		setScale( scaleX, y, scaleZ );
	}

	public void setScaleZ( float z )
	{
		setScale( scaleX, scaleY, z );
	}

	/**
	 * A null key is ignored. An unknown key throws IllegalArgumentException and leaves the current
	 * textureInfo in place.
	 */
	public void setTexture( String textureKey )
	{
		if( textureKey != null ) {
			AtlasObjectGroup group = (AtlasObjectGroup)getParentNode();
			TextureAtlas.SubtextureInfo ti = group.getAtlas().getInfoForSprite( textureKey );
			if (ti == null) {
				throw new IllegalArgumentException("texture " + textureKey + " not found.");
			}
			textureInfo = ti;
			if (dirtyFlags == NONE) {
				group.markDirty( this );
			}
			dirtyFlags |= TEXTURE_DIRTY;
		}
	}

	public void setX( float x )
	{
		setPosition( x, y, z );
	}

	public void setY( float y )
	{
		setPosition( x, y, z );
	}

	public void setZ( float z )
	{
		setPosition( x, y, z );
	}

	/**
	 * Moves along the object's scaled and rotated axes. For example, with scale 2,
	 * translateObject(1,0,0) adds 2 to x.
	 */
	public void translateObject( float x, float y, float z )
	{
		if (!transformationValid) {
			recomputeTransformation();
		}
		this.x += x*transform00+y*transform01+z*transform02;
		this.y += x*transform10+y*transform11+z*transform12;
		this.z += x*transform20+y*transform21+z*transform22;
		transformationValid = false;
		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		dirtyFlags |= VERTICES_DIRTY;
	}

	/**
	 * Moves along parent axes, with no transform applied to the offset.
	 */
	public void translateWorld( float x, float y, float z )
	{
		this.x += x;
		this.y += y;
		this.z += z;
		transformationValid = false;
		if (dirtyFlags == NONE) {
			group.markDirty( this );
		}
		dirtyFlags |= VERTICES_DIRTY;
	}

	/**
	 * Runs the dirty recomputes in order, then repacks if any ran. Indices are rebased with the
	 * vertexStart the group assigned.
	 */
	void update( AtlasObjectGroup group )
	{
		if ((dirtyFlags&VERTICES_DIRTY) != 0) {
			recomputeVertices();
		}
		if ((dirtyFlags&NORMALS_DIRTY) != 0) {
			recomputeNormals();
		}
		if ((dirtyFlags&COLORS_DIRTY) != 0) {
			recomputeColors();
		}
		if ((dirtyFlags&TEXTURE_DIRTY) != 0) {
			recomputeTexture();
		}
		if ((dirtyFlags&INDICES_DIRTY) != 0) {
			recomputeIndices( group, vertexStart );
		}
		if (needsRepack) {
			repack( group );
		}
		// Clearing here lets the next setter notify the group again.
		dirtyFlags = NONE;

		// Writes vertexCount*group.vertexIntSize ints even when nothing was dirty, so every update
		// call contributes this object's vertices to the group's intBuffer.
		group.intBuffer.put( packedVertices, 0, vertexCount*group.vertexIntSize );
	}

}
