/*
 * Builds a width-by-height quad as a four-vertex triangle strip and stores it in direct float
 * buffers that doRender passes to GL. The constructor copies the unit-square vertex and texture
 * tables, scales them, and writes both into the buffers. The flipped variant mirrors x and the
 * horizontal texture coordinate. Drawing reuses the existing client-array pointers when uid equals
 * lastUID, and turns the texture-coordinate array back on for untextured quads.
 */
package com.welronix.ui.objects;

import com.welronix.ui.Object3D;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders a rectangle on the x-y plane, centered at (0,0).
 */
public class Rectangle extends Object3D {
    public Rectangle(float width, float height) {
        this(width, height, false);
    }

    public Rectangle(float width, float height, boolean flipped) {
        float[] vertices = new float[UNIT_VERTICES.length];
        float[] textureCoords = new float[UNIT_TEXTURE_COORDINATES.length];
        if (flipped) {
            System.arraycopy(UNIT_VERTICES_FLIPPED, 0, vertices, 0, UNIT_VERTICES_FLIPPED.length);
            System.arraycopy(UNIT_TEXTURE_COORDINATES_FLIPPED, 0, textureCoords, 0,
                    UNIT_TEXTURE_COORDINATES_FLIPPED.length);
        } else {
            System.arraycopy(UNIT_VERTICES, 0, vertices, 0, UNIT_VERTICES_FLIPPED.length);
            System.arraycopy(UNIT_TEXTURE_COORDINATES, 0, textureCoords, 0, UNIT_TEXTURE_COORDINATES.length);
        }

        // Texture coordinates scale with the size too, so width 4 and height 2 give x in ±2, y in
        // ±1, u from 0 to 4 and v from 0 to 2: one texture unit per world unit.
        for (int i = 0; i < VERTEX_COUNT; i++) {
            vertices[i * 3] *= width;
            vertices[i * 3 + 1] *= height;
            textureCoords[i * 2] *= width;
            textureCoords[i * 2 + 1] *= height;
        }

        // Each float takes four bytes. Native byte order and the rewind to position 0 let GL read
        // the buffer from its start.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        VERTEX_BUFFER = vbb.asFloatBuffer();
        VERTEX_BUFFER.put(vertices);
        ((Buffer) VERTEX_BUFFER).rewind();

        ByteBuffer tbb = ByteBuffer.allocateDirect(textureCoords.length * 4);
        tbb.order(ByteOrder.nativeOrder());
        TEXTURE_BUFFER = tbb.asFloatBuffer();
        TEXTURE_BUFFER.put(textureCoords);
        ((Buffer) TEXTURE_BUFFER).rewind();
    }

    @Override
    protected void doRender(GL10 gl) {
        // When uid equals lastUID, pointer setup is skipped and the draw uses the pointers already
        // set.
        if (uid == lastUID) {
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
        } else {
            if (texture != null) {
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TEXTURE_BUFFER);
            } else {
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            }
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, VERTEX_BUFFER);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
        }
        if (uid != nextUID && texture == null) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
    }

    private static final int VERTEX_COUNT = 4;

    private final FloatBuffer VERTEX_BUFFER;
    private final FloatBuffer TEXTURE_BUFFER;

    /**
     * Strip order is bottom-left, bottom-right, top-left, top-right; the flipped table swaps left
     * and right.
     */
    private static final float[] UNIT_VERTICES = { -0.5f, -0.5f, 0.0f, 0.5f, -0.5f, 0.0f, -0.5f, 0.5f, 0.0f, 0.5f,
            0.5f, 0.0f, };
    private static final float[] UNIT_VERTICES_FLIPPED = { 0.5f, -0.5f, 0.0f, -0.5f, -0.5f, 0.0f, 0.5f, 0.5f, 0.0f,
            -0.5f, 0.5f, 0.0f, };
    /**
     * v is 1 at the bottom vertices and 0 at the top.
     */
    private static final float[] UNIT_TEXTURE_COORDINATES = { 0, 1, 1, 1, 0, 0, 1, 0 };
    private static final float[] UNIT_TEXTURE_COORDINATES_FLIPPED = { 1, 1, 0, 1, 1, 0, 0, 0 };
}
