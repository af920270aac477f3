/*
 * Sweeps pairs of top and bottom vertices through an arc of radius 0.5 and height 1, then packs
 * positions, inward normals and texture coordinates into direct buffers for one triangle strip.
 * The temporary arrays and addPoint are used only while the constructor runs, and the arrays are
 * dropped once the buffers are filled. doRender sets the array pointers only when the previous
 * object drawn had a different uid, and restores client state only when the next one does.
 */
package com.welronix.ui.objects;

import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Open-ended curved strip around the Y axis, spanning the given number of degrees of a circle.
 */

public class Halfpipe extends Object3D {
	private final int VERTEX_COUNT;

	private float[] vertices, normals, textureCoords;

	private int vertexIndex;

	private final FloatBuffer VERTEX_BUFFER;
	private final FloatBuffer NORMAL_BUFFER;
	private final FloatBuffer TEXTURE_BUFFER;

	private int patternReps;
	private float maxPercent;

	/**
	 * Two vertices are written for each of segments + 1 steps; for example, segments 4 and 180
	 * degrees give 10 vertices, maxPercent 0.5, and theta running from 0 to π in steps of π/4.
	 */
	public Halfpipe(int segments, float maxDegrees, int patternReps) {
		VERTEX_COUNT = segments * 2 + 2;
		vertices = new float[VERTEX_COUNT * 3];
		normals = new float[VERTEX_COUNT * 3];
		textureCoords = new float[VERTEX_COUNT * 2];
		this.patternReps = patternReps;
		maxPercent = maxDegrees / 360;

		for (int i = 0; i < segments + 1; i++) {		
			float percent = maxPercent * i / segments;		
			double theta = 2 * percent * Math.PI;
			float costheta = (float) Math.cos(theta);
			float sintheta = (float) Math.sin(theta);			
			// The top vertex (y = 0.5) comes before the bottom one (y = -0.5) at every step, so
			// consecutive pairs of the strip form the quads between steps.
			addPoint(1, percent, costheta, sintheta);
			addPoint(0, percent, costheta, sintheta);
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

		byteBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		TEXTURE_BUFFER = byteBuffer.asFloatBuffer();
		TEXTURE_BUFFER.put(textureCoords);
		TEXTURE_BUFFER.rewind();

		// After this point addPoint has no arrays to write into, so it can only be called during
		// construction.
		textureCoords = null;
		normals = null;
		vertices = null;
	}

	/**
	 * Writes one vertex at vertexIndex and then advances it; the normal is the negated radial
	 * direction, so it points towards the Y axis.
	 */
	private void addPoint(float height, float percent, float costheta, float sintheta) {
		vertices[vertexIndex * 3] = costheta * .5f;
		vertices[vertexIndex * 3 + 1] = height - .5f;
		vertices[vertexIndex * 3 + 2] = sintheta * .5f;

		normals[vertexIndex * 3] = -costheta;
		normals[vertexIndex * 3 + 1] = 0;
		normals[vertexIndex * 3 + 2] = -sintheta;

		// u runs from 0 to 1 across the arc whatever its angle, and v is 0 at the bottom and
		// patternReps at the top, so the texture repeats patternReps times vertically.
		textureCoords[vertexIndex * 2] = percent / maxPercent;
		textureCoords[vertexIndex * 2 + 1] = patternReps * height;

		vertexIndex++;
	}


	@Override
	protected void doRender(GL10 gl) {

		if (lastUID == uid) {
			// no changes
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
		}
		else {
			// This object is different from the object before it. 
			if (texture != null)
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TEXTURE_BUFFER); //Texture
			else 
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, VERTEX_BUFFER);
			// Normals are supplied only while lighting is enabled.
			if (OpenGLState.LightingChanger.enabled) {
				gl.glNormalPointer(GL10.GL_FLOAT, 0, NORMAL_BUFFER);
				gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			}
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
		}
		// Client state is restored only when the next object has a different uid, matching the
		// setup that same-uid neighbours skip.
		if (nextUID != uid && texture == null) {
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		if (nextUID != uid && OpenGLState.LightingChanger.enabled) {
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		}
	}

}
