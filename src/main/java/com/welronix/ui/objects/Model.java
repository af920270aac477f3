/*
 * Loads a binary mesh from a resource, uploads its vertices and indices into buffer objects, and
 * draws it as indexed triangles. getModelNamed resolves a name through an optional layout map and
 * a cache, so a cached name is not parsed again; later requests get copies that share the buffers
 * and the uid. Positions are stored as shorts scaled by scaleFactor, which the scale, anchor and
 * transform overrides fold into the object transform. Texture coordinates are scaled on the
 * texture matrix during rendering. doRender skips pointer setup and teardown between neighbouring
 * objects that share a uid.
 */
package com.welronix.ui.objects;

import android.opengl.GLES11;

import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Object3D;
import com.welronix.ui.VertexBufferObject;
import com.welronix.util.LittleEndianDataInputStream;
import com.welronix.util.WeakHashtable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

public class Model extends Object3D {
	// When set, position/normal/texture models are expanded to float positions and byte normals.
	public static boolean USE_FLOAT_VERTICES_AND_BYTE_NORMALS = false;

	/**
	 * Maps requested file names to resource names; it may be null, and then getModelNamed uses the
	 * requested name unchanged.
	 */
	private static LayoutDictionary nameMap = Layout.getDefaultResources().getChildDictionary("models.filemap", false);
	
	/**
	 * Keyed by resolved resource name; getModelNamed stores the first-loaded instance here and
	 * returns copies of it afterwards.
	 */
	private static WeakHashtable cache = new WeakHashtable();

	private static final boolean IS_LITTLE_ENDIAN;
	static {
		// Determine the endian-ness of the platform.
		ByteBuffer testBuffer = ByteBuffer.allocateDirect(2);
		testBuffer.order(ByteOrder.nativeOrder());
		testBuffer.put((byte)0);
		testBuffer.put((byte)1);
		testBuffer.rewind();
		// Bytes 0 then 1 read back as one native-order short give 256 on a little-endian platform
		// and 1 on a big-endian one.
		short value = testBuffer.asShortBuffer().get();
		IS_LITTLE_ENDIAN = (value != 1);
	}

	/**
	 * These are bit flags, so the combined types are ORs; for example, position, normal and
	 * texture is 1 | 2 | 4 = 7.
	 */
	public static final int VERTEX_TYPE_POSITION = 1;
	public static final int VERTEX_TYPE_NORMAL = 2;
	public static final int VERTEX_TYPE_POSITION_NORMAL = VERTEX_TYPE_POSITION | VERTEX_TYPE_NORMAL;
	public static final int VERTEX_TYPE_TEXTURE = 4;
	public static final int VERTEX_TYPE_POSITION_TEXTURE = VERTEX_TYPE_POSITION | VERTEX_TYPE_TEXTURE;
	public static final int VERTEX_TYPE_POSITION_NORMAL_TEXTURE = VERTEX_TYPE_POSITION | VERTEX_TYPE_NORMAL | VERTEX_TYPE_TEXTURE;

	/**
	 * Holds one of the VERTEX_TYPE combinations from the file header, which fixes the vertex
	 * layout used by the constructor, calculateExtents and doRender.
	 */
	private int type;
	private VertexBufferObject vertexBuffer;
	private VertexBufferObject indexBuffer;
	private int indexCount;
	// The scale of the coordinates in this file
	private float scaleFactor;
	private float textureScaleFactor;
	/**
	 * Set to GL_UNSIGNED_BYTE or GL_UNSIGNED_SHORT according to the vertex count, and passed to
	 * glDrawElements.
	 */
	private int indexType;

	private float minX,maxX,minY,maxY,minZ,maxZ;

	private Model originalModel;
	
	private String name;

	/**
	 * Makes an instance that shares the source's buffers, extents and uid, so consecutive draws of
	 * copies reuse one pointer setup; setScale(1, 1, 1) gives it its own base scale of
	 * scaleFactor.
	 */
	public Model(Model origModel) {
		type = origModel.type;
		vertexBuffer = origModel.vertexBuffer;
		indexBuffer = origModel.indexBuffer;
		indexCount = origModel.indexCount;
		scaleFactor = origModel.scaleFactor;
		textureScaleFactor = origModel.textureScaleFactor;
		indexType = origModel.indexType;
		minX = origModel.minX;
		maxX = origModel.maxX;
		minY = origModel.minY;
		maxY = origModel.maxY;
		minZ = origModel.minZ;
		maxZ = origModel.maxZ;
		originalModel = origModel;
		name = origModel.name;
		uid = origModel.uid;
		setScale(1.0f, 1.0f, 1.0f);
	}

	/**
	 * Parses the file and uploads its data; on each failure it prints a message and returns,
	 * leaving the buffers that were not reached null.
	 */
	private Model(String name) {
		this.name = name;
		InputStream inputStream = ResourceLoader.getInstance().loadResource(name);

		if (inputStream == null) {
			System.out.println("couldn't find file " + name);
		}
		else {
			LittleEndianDataInputStream input = new LittleEndianDataInputStream(inputStream);

			try {
				// The && chain short-circuits, so reading stops at the first byte that does not
				// match the six-byte tag.
				if (input.readByte() == 'C' && input.readByte() == 'M' && input.readByte() == 'd' && input.readByte() == 'l' && input.readByte() == 'i' && input.readByte() == 'P') {
					short version = input.readShort();
					if (version > 1) {
						System.out.println(name + ": Unsupported model version " + version);
					}
					else {
						type = input.readShort();
						scaleFactor = input.readFloat();

						// Version 0 files carry no texture scale and use 1/4096, so a stored
						// coordinate of 4096 maps to 1.0.
						if (version > 0)
							textureScaleFactor = input.readFloat();
						else
							textureScaleFactor = 1 / 4096.0f;

						int vertexCount = input.readShort();
						indexCount = input.readInt();

						int vertexLength, indexLength;

						// The size per vertex is two bytes for each short field: 3 fields for
						// position, 6 with normals, 8 with normals and texture, 5 with texture
						// only; for example, 100 full vertices take 1600 bytes.
						switch (type) {
						case VERTEX_TYPE_POSITION:
							vertexLength = 6 * vertexCount;
							break;
						case VERTEX_TYPE_POSITION_NORMAL:
							vertexLength = 12 * vertexCount;
							break;
						case VERTEX_TYPE_POSITION_NORMAL_TEXTURE:
							vertexLength = 8 * 2 * vertexCount;
							break;
						case VERTEX_TYPE_POSITION_TEXTURE:
							vertexLength = 5 * 2 * vertexCount;
							break;
						default:
							System.out.println(name + ": Unsupported vertex format: " + type);
							return;
						}

						// Byte indices cover at most 256 vertices (0 to 255); for example, 300
						// vertices with 900 indices need 1800 bytes of shorts.
						if (vertexCount > 256) {
							indexType = GL10.GL_UNSIGNED_SHORT;
							indexLength = indexCount * 2;
						}
						else {
							indexType = GL10.GL_UNSIGNED_BYTE;
							indexLength = indexCount;
						}

						byte[] rawVertexBuffer = new byte[vertexLength];
						if (readAll(input, rawVertexBuffer) != vertexLength) {
							System.out.println(name + ": Unable to read all vertices");
						}
						else {
							// Must run here, because it decodes the file's little-endian shorts
							// and multiplies by scaleFactor, and the code below may byte-swap the
							// buffer or reset scaleFactor to 1.
							calculateExtents(rawVertexBuffer);		
							byte[] finalVertexData;
							// Rewrites each 16-byte vertex as 20 bytes: three little-endian floats
							// at 0 to 11, the high byte of each normal short at 12 to 14, a zero
							// pad at 15, and the two texture shorts unchanged at 16 to 19.
							if (USE_FLOAT_VERTICES_AND_BYTE_NORMALS && type == VERTEX_TYPE_POSITION_NORMAL_TEXTURE) {
								// Convert the short positions to floats and keep only the high byte of each normal component
								finalVertexData = new byte[20*vertexCount];
								if (IS_LITTLE_ENDIAN) {
									for (int i = 0; i < vertexCount; i++) {
										int index = i * 16;
										int fi = i * 20;

										// For example, bytes 0x64, 0x00 give x = 100, and with
										// scaleFactor 0.01 the stored float is 1.0.
										short x = (short)((rawVertexBuffer[index] & 0xFF) | (rawVertexBuffer[index + 1] << 8));
										int floatBytes = Float.floatToIntBits(x * scaleFactor);
										finalVertexData[fi + 0] = (byte)(floatBytes & 0xFF);
										finalVertexData[fi + 1] = (byte)((floatBytes >>> 8) & 0xFF);
										finalVertexData[fi + 2] = (byte)((floatBytes >>> 16) & 0xFF);
										finalVertexData[fi + 3] = (byte)((floatBytes >>> 24) & 0xFF);

										short y = (short)((rawVertexBuffer[index + 2] & 0xFF) | (rawVertexBuffer[index + 3] << 8));
										floatBytes = Float.floatToIntBits(y * scaleFactor);
										finalVertexData[fi + 4] = (byte)(floatBytes & 0xFF);
										finalVertexData[fi + 5] = (byte)((floatBytes >>> 8) & 0xFF);
										finalVertexData[fi + 6] = (byte)((floatBytes >>> 16) & 0xFF);
										finalVertexData[fi + 7] = (byte)((floatBytes >>> 24) & 0xFF);
										
										short z = (short)((rawVertexBuffer[index + 4] & 0xFF) | (rawVertexBuffer[index + 5] << 8));
										floatBytes = Float.floatToIntBits(z * scaleFactor);
										finalVertexData[fi + 8] = (byte)(floatBytes & 0xFF);
										finalVertexData[fi + 9] = (byte)((floatBytes >>> 8) & 0xFF);
										finalVertexData[fi + 10] = (byte)((floatBytes >>> 16) & 0xFF);
										finalVertexData[fi + 11] = (byte)((floatBytes >>> 24) & 0xFF);
										
										// Offsets 7, 9 and 11 are the high bytes of the three
										// little-endian normal shorts.
										finalVertexData[fi + 12] = rawVertexBuffer[index + 7];
										finalVertexData[fi + 13] = rawVertexBuffer[index + 9];
										finalVertexData[fi + 14] = rawVertexBuffer[index + 11];
										
										finalVertexData[fi + 16] = rawVertexBuffer[index + 12];
										finalVertexData[fi + 17] = rawVertexBuffer[index + 13];
										finalVertexData[fi + 18] = rawVertexBuffer[index + 14];
										finalVertexData[fi + 19] = rawVertexBuffer[index + 15];
									}
									// The positions now include the scale, so scaleFactor 1 keeps
									// setScale and the getScale methods from applying it a second
									// time.
									scaleFactor = 1.0f;
								}
								else {
									throw new UnsupportedOperationException("Big endian not supported on old devices that force me to rescale vertices since all the current known ones are little endian!");
								}
							}
							else {
								finalVertexData = rawVertexBuffer;
								// Every vertex field is a 16-bit short, so swapping each byte pair
								// converts the whole buffer to native order.
								if (!IS_LITTLE_ENDIAN) {
									// Byte swap the shorts
									for (int i = 0; i < vertexLength; i += 2) {
										byte tmp = finalVertexData[i];
										finalVertexData[i] = finalVertexData[i + 1];
										finalVertexData[i + 1] = tmp;
									}
								}
							}
							vertexBuffer = VertexBufferObject.createBuffer(new VertexBufferObject.BufferDataProvider(finalVertexData, GLES11.GL_STATIC_DRAW), GLES11.GL_ARRAY_BUFFER, "Model("+this.name+"):v");

							byte[] indexBufferBytes = new byte[indexLength];

							if (readAll(input, indexBufferBytes) != indexLength) {
								System.out.println(name + ": Unable to read all indices");
							}
							else {
								// Byte indices need no swapping; only short indices are reordered.
								if (!IS_LITTLE_ENDIAN && indexType == GL10.GL_UNSIGNED_SHORT) {
									// Byte swap indices
									for (int i = 0; i < indexLength; i += 2) {
										byte tmp = indexBufferBytes[i];
										indexBufferBytes[i] = indexBufferBytes[i + 1];
										indexBufferBytes[i + 1] = tmp;
									}
								}
								indexBuffer = VertexBufferObject.createBuffer(new VertexBufferObject.BufferDataProvider(indexBufferBytes, GLES11.GL_STATIC_DRAW), GLES11.GL_ELEMENT_ARRAY_BUFFER, "Model("+this.name+"):i");
								// The base scale of scaleFactor is applied only once both buffers
								// have been created.
								setScale(1.0f, 1.0f, 1.0f);
							}
						}
					}
				}
				else {
					System.out.println(name + " is not a model file.");
				}
			}
			catch (IOException e) {
				System.err.println("Error reading file: " + e);
			}
		}
	}

	/**
	 * Loops because read may return fewer bytes than requested; it stops at end of stream and
	 * returns the partial count, which callers compare with the expected length.
	 */
	private static int readAll(LittleEndianDataInputStream in, byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int n = in.read(buffer, total, buffer.length - total);
			if (n <= 0)
				break;
			total += n;
		}
		return total;
	}

	/**
	 * Reads the little-endian x, y and z shorts at the start of each record, stepping by the
	 * record size of the type, and stores each axis's range in scaled units.
	 */
	private void calculateExtents(byte[] buffer) {
		int vertexSize = 0;
		switch (type) {
		case VERTEX_TYPE_POSITION:
			vertexSize = 6;
			break;
		case VERTEX_TYPE_POSITION_NORMAL:
			vertexSize = 12;
			break;
		case VERTEX_TYPE_POSITION_NORMAL_TEXTURE:
			vertexSize = 16;
			break;
		case VERTEX_TYPE_POSITION_TEXTURE:
			vertexSize = 10;
			break;
		default:
			throw new IllegalArgumentException("Unsupported model format");
		}

		short xMin = Short.MAX_VALUE;
		short xMax = Short.MIN_VALUE;

		short yMin = Short.MAX_VALUE;
		short yMax = Short.MIN_VALUE;

		short zMin = Short.MAX_VALUE;
		short zMax = Short.MIN_VALUE;

		// The limit ensures that only complete records are read.
		int limit = buffer.length - vertexSize;
		for (int i = 0; i <= limit; i += vertexSize) {
			short x = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8));
			short y = (short) ((buffer[i + 2] & 0xFF) | (buffer[i + 3] << 8));
			short z = (short) ((buffer[i + 4] & 0xFF) | (buffer[i + 5] << 8));

			if (x < xMin)
				xMin = x;
			if (x > xMax)
				xMax = x;

			if (y < yMin)
				yMin = y;
			if (y > yMax)
				yMax = y;

			if (z < zMin)
				zMin = z;
			if (z > zMax)
				zMax = z;
		}

		minX = xMin * scaleFactor;
		maxX = xMax * scaleFactor;
		minY = yMin * scaleFactor;
		maxY = yMax * scaleFactor;
		minZ = zMin * scaleFactor;
		maxZ = zMax * scaleFactor;
	}

	public static Model getModelNamed(String file) {
		// Locking on the class keeps two concurrent first requests for a name from both parsing
		// and caching separate instances.
		synchronized (Model.class) {
			String name = null;
			if (nameMap != null)
				name = nameMap.getString(file);
			
			if (name == null)
				name = file;
			
			// A cache hit returns a copy rather than the cached object, so each caller gets its
			// own transform while the buffers are shared.
			Model model = (Model) cache.get(name);
			if (model == null) {
				model = new Model(name);
				cache.put(name, model);
			}
			else
				model = new Model(model);

			return model;
		}
	}
	
	@Override
	protected void doRender(GL10 gl) {
		// Setup runs only when the previous object drawn had a different uid; otherwise it reuses
		// the pointers and client state left by that draw of a buffer-sharing copy.
		if (uid != lastUID) {
			switch (type) {
			case VERTEX_TYPE_POSITION:
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				vertexBuffer.bind();
				vertexBuffer.glVertexPointer(3, GLES11.GL_SHORT, 6, 0);
				break;
			case VERTEX_TYPE_POSITION_NORMAL:
				gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				vertexBuffer.bind();
				
				if (USE_FLOAT_VERTICES_AND_BYTE_NORMALS && type == VERTEX_TYPE_POSITION_NORMAL_TEXTURE) {
					vertexBuffer.glNormalPointer(GLES11.GL_BYTE, 16, 12);
					vertexBuffer.glVertexPointer(3, GLES11.GL_FLOAT, 16, 0);					
				}else {
					vertexBuffer.glNormalPointer(GLES11.GL_SHORT, 12, 6);
					vertexBuffer.glVertexPointer(3, GLES11.GL_SHORT, 12, 0);
				}
				break;
			case VERTEX_TYPE_POSITION_TEXTURE:
				// Texture coordinates are raw shorts, so the texture matrix is scaled by
				// textureScaleFactor; the matrix mode stays GL_TEXTURE until the teardown below.
				gl.glMatrixMode(GLES11.GL_TEXTURE);
				gl.glScalef(textureScaleFactor, textureScaleFactor, textureScaleFactor);
				vertexBuffer.bind();
				vertexBuffer.glTexCoordPointer(2, GLES11.GL_SHORT, 10, 6);
				vertexBuffer.glVertexPointer(3, GLES11.GL_SHORT, 10, 0);
				break;
			case VERTEX_TYPE_POSITION_NORMAL_TEXTURE:
				gl.glMatrixMode(GLES11.GL_TEXTURE);
				gl.glScalef(textureScaleFactor, textureScaleFactor, textureScaleFactor);
				gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

				vertexBuffer.bind();
				if (USE_FLOAT_VERTICES_AND_BYTE_NORMALS) {
					vertexBuffer.glTexCoordPointer(2, GLES11.GL_SHORT, 20, 16);
					vertexBuffer.glNormalPointer(GLES11.GL_BYTE, 20, 12);
					vertexBuffer.glVertexPointer(3, GLES11.GL_FLOAT, 20, 0);
				}else {
					vertexBuffer.glTexCoordPointer(2, GLES11.GL_SHORT, 16, 12);
					vertexBuffer.glNormalPointer(GLES11.GL_SHORT, 16, 6);
					vertexBuffer.glVertexPointer(3, GLES11.GL_SHORT, 16, 0);
				}
				break;
			default:
				System.out.println("-[CSModel doRender]: Unsupported format");
			}			
		}
		// Draws indexCount indices of type indexType, starting at offset 0 of the bound index
		// buffer.
		indexBuffer.glDrawElements(GLES11.GL_TRIANGLES, indexCount, indexType, 0);
		// Teardown runs only when the next object has a different uid.
		if (uid != nextUID) {
			switch (type) {
			case VERTEX_TYPE_POSITION:
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				vertexBuffer.unbind();
				break;
			case VERTEX_TYPE_POSITION_NORMAL:
				gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				vertexBuffer.unbind();
				break;
			// There is no break: the normal array is disabled here and control falls through to
			// undo the texture scale, which is shared with the texture-only layout.
			case VERTEX_TYPE_POSITION_NORMAL_TEXTURE:
				gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
			case VERTEX_TYPE_POSITION_TEXTURE:
				if (uid == lastUID) {
					// the setup above was skipped, so switch to the texture matrix here
					gl.glMatrixMode(GLES11.GL_TEXTURE);
				}
				// Multiplying by the reciprocal cancels the setup's glScalef; for example, 1/4096
				// is undone by 4096.
				gl.glScalef(1/textureScaleFactor, 1/textureScaleFactor, 1/textureScaleFactor);
				gl.glMatrixMode(GLES11.GL_MODELVIEW);
				vertexBuffer.unbind();
				break;
			default:
				break;
			}
		}
		else if ((type & VERTEX_TYPE_TEXTURE) != 0) {
			gl.glMatrixMode(GLES11.GL_MODELVIEW);
		}
	}

	public VertexBufferObject getIndexBuffer() {
		return indexBuffer;
	}

	@Override
	public float getMaxX() {
		return maxX;
	}

	@Override
	public float getMaxY() {
		return maxY;
	}

	@Override
	public float getMaxZ() {
		return maxZ;
	}

	@Override
	public float getMinX() {
		return minX;
	}

	@Override
	public float getMinY() {
		return minY;
	}

	@Override
	public float getMinZ() {
		return minZ;
	}

	@Override
	public float getScaleX() {
		// Divides out scaleFactor so callers see the scale they passed to setScale; for example,
		// with scaleFactor 0.01, setScale(2, ...) stores 0.02 and this returns 2.
		return super.getScaleX() / scaleFactor;
	}

	@Override
	public float getScaleY() {
		return super.getScaleY() / scaleFactor;
	}

	@Override
	public float getScaleZ() {
		return super.getScaleZ() / scaleFactor;
	}

	public float getTextureScaleFactor() {
		return textureScaleFactor;
	}

	public int getType() {
		return type;
	}

	public VertexBufferObject getVertexBuffer() {
		return vertexBuffer;
	}

	public float getVertexScaleFactor() {
		return scaleFactor;
	}

	@Override
	public void setAnchorPoint(float x, float y, float z) {
		// Converts an anchor given in scaled units into the raw short units of the vertex data.
		super.setAnchorPoint(x / scaleFactor, y / scaleFactor, z / scaleFactor);
	}

	@Override
	public void setScale(float sx, float sy, float sz) {
		// Folds scaleFactor into every axis so the raw short positions come out at the requested
		// size.
		super.setScale(scaleFactor * sx, scaleFactor * sy, scaleFactor * sz);
	}

	@Override
	public void setTransformArbitrarily(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22) {
		// Writes only the 3x3 part of the column-major t (row r, column c at index c * 4 + r) with
		// scaleFactor folded in, and leaves the translation entries untouched.
		t[0] = scaleFactor * m00;
		t[4] = scaleFactor * m01;
		t[8] = scaleFactor * m02;
		t[1] = scaleFactor * m10;
		t[5] = scaleFactor * m11;
		t[9] = scaleFactor * m12;
		t[2] = scaleFactor * m20;
		t[6] = scaleFactor * m21;
		t[10] = scaleFactor * m22;
	}

	/**
	 * Moves the object along its own axes. It sets the base scale without scaleFactor and
	 * recomputes t, so the columns of t are the scaled local axes; it then offsets the position by
	 * t times the delta and restores the scale with scaleFactor folded back in. For example,
	 * unrotated with scale 2, dx = 1 moves x by 2.
	 */
	@Override
	public void translateObject(float dx, float dy, float dz) {	
		float scaleX = getScaleX();
		float scaleY = getScaleY();
		float scaleZ = getScaleZ();
		super.setScale(scaleX, scaleY, scaleZ);
		recomputeTransformation();
		setPosition(
				getX() + t[0] * dx + t[4] * dy + t[8] * dz,
				getY() + t[1] * dx + t[5] * dy + t[9] * dz,
				getZ() + t[2] * dx + t[6] * dy + t[10] * dz			
		);
		setScale(scaleX, scaleY, scaleZ);

	}
}
