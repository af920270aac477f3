/*
 * Builds a flat disk of radius 0.5 in the z = 0 plane, centred on the origin, and draws it as one
 * triangle fan with vertex and optional texture coordinates.
 */
package com.welronix.ui.objects;

import com.welronix.ui.Object3D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Disk extends Object3D {

	private final int VERTEX_COUNT;
	private final FloatBuffer VERTEX_BUFFER;
	private final FloatBuffer NORMAL_BUFFER;
	private final FloatBuffer TEXTURE_BUFFER;

	public Disk() {
		this(12);
	}

	public Disk(int slices) {
		// The count is the centre plus slices + 1 rim points, because the last rim point repeats
		// the first at angle 2π to close the fan; the default 12 slices gives 14 vertices.
		VERTEX_COUNT = slices + 2;

		float[] vertices = new float[VERTEX_COUNT * 3];
		float[] normals = new float[VERTEX_COUNT * 3];
		float[] textures = new float[VERTEX_COUNT * 2];

		// Set up the middle
		normals[2] = 1;
		textures [0] = .5f;
		textures [1] = .5f;

		// Rim point i is stored in slot i + 1, after the centre, which is where the +3, +4 and +5
		// offsets come from; z stays 0 and every normal is +z.
		for (int i = 0; i < slices + 1; i++) {
			float angle = ((float)i / (float)slices) * 2 * (float)Math.PI;
			float costheta = (float)Math.cos(angle);
			float sintheta = (float)Math.sin(angle);

			vertices[(i * 3) + 3] = costheta * .5f;
			vertices[(i * 3) + 4] = sintheta * .5f;
			normals[(i * 3) + 5] = 1;

			// Shifts the rim's x and y from [-0.5, 0.5] into [0, 1], so the texture image is
			// inscribed in the disk with its centre at (0.5, 0.5).
			textures[(i * 2) + 2] = vertices[(i * 3) + 3] + .5f;
			textures[(i * 2) + 3] = vertices[(i * 3) + 4] + .5f;
		}

		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		VERTEX_BUFFER = byteBuffer.asFloatBuffer();
		VERTEX_BUFFER.put(vertices);
		VERTEX_BUFFER.rewind();


		byteBuffer = ByteBuffer.allocateDirect(normals.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		NORMAL_BUFFER = byteBuffer.asFloatBuffer();
		NORMAL_BUFFER.put(normals);
		NORMAL_BUFFER.rewind();

		byteBuffer = ByteBuffer.allocateDirect(textures.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		TEXTURE_BUFFER = byteBuffer.asFloatBuffer();
		TEXTURE_BUFFER.put(textures);
		TEXTURE_BUFFER.rewind();
	}

	@Override
	protected void doRender(GL10 gl) {
		// With no texture set, the texture coordinate array is switched off for this draw and
		// switched back on once the fan is drawn.
		if (texture != null)
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TEXTURE_BUFFER); //Texture
		else // No texture attached
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, VERTEX_BUFFER);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, VERTEX_COUNT);
		if (texture == null) 
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);		
	}
}
