/*
 * Builds a unit sphere as one indexed triangle strip and uploads it into two vertex buffer
 * objects. The constructor walks azimuth rows from pole to pole, alternating direction on each
 * row. For each point it calls computePoint, which appends interleaved position and texture data
 * through the shared vertexIndex counter. The indices zigzag between each row's slices and the
 * matching slices of the next row. doRender binds the buffers, points the position, optional
 * normal and texture arrays into the same 20-byte records, draws, and unbinds.
 */
package com.welronix.ui.objects;

import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.VertexBufferObject;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Sphere extends Object3D {

    public Sphere() {
        this(5, 8);
    }

    public Sphere(int slices, int stacks) {
        // Each of the stacks strips uses 2*slices+2 indices, and each row holds slices points plus
        // one point at each pole. The defaults 5 and 8 give 96 indices, 7 vertices per row and 63
        // vertices. Indices are 16-bit and drawn as unsigned, so verticesTotal must stay within
        // 65536.
        vertexCount = (slices * 2 + 2) * stacks;
        int verticesPerRow = slices + 2;
        int verticesTotal = (stacks + 1) * verticesPerRow;

        float[] vertices = new float[verticesTotal * 5];
        short[] indices = new short[vertexCount];
        int rows = 0;
        int indexIndex = 0;

        for (int j = stacks; j >= 0; --j) {
            float hStart = (float)j / stacks * 2.0f * (float)Math.PI;
            float hStop = (float)(j + 1) / stacks * 2.0f * (float)Math.PI;
            float hMid = (hStart + hStop) / 2.0f;

            // Start point
            computePoint(vertices, 0, hMid);
            int rowStart = verticesPerRow * rows;

            // First point (only needed for strips after first)
            if (j > 0)
                indices[indexIndex++] = (short)rowStart;
            
            // Points along this row
            for (int i = 0; i < slices; ++i) {
                float wStart = (float)(i + 1) / (slices + 1) * (float)Math.PI;
                computePoint(vertices, wStart, hStart);

                // Indices (only needed for strips after first)
                if (j > 0) {
                    // The next row runs in reverse, so slice i sits at position verticesPerRow-i-2
                    // in it.
                    indices[indexIndex++] = (short)((rowStart + verticesPerRow + (verticesPerRow - i - 2)) % verticesTotal);
                    indices[indexIndex++] = (short)(rowStart + i + 1);
                }
            }

            // Last point, of this row (only needed for strips after first)
            computePoint(vertices, (float)Math.PI, hMid);
            if (j > 0) {
                indices[indexIndex++] = (short)(rowStart + slices + 1);
                rows++;
            }

            if (--j >= 0) {
                float hNext = (float)j / stacks * 2.0f * (float)Math.PI;
                hMid = (hStart + hNext) / 2.0f;

                // Second half start and end
                computePoint(vertices, (float)Math.PI, hMid);
                if (j > 0) {
                    rowStart = verticesPerRow * rows;
                    indices[indexIndex++] = (short)rowStart;
                }

                // Points along second half of this row to the left
                for (int i = slices-1; i >= 0; --i) {
                    float wStart = (float)(i + 1) / (slices + 1) * (float)Math.PI;
                    computePoint(vertices, wStart, hNext);

                    // Indices (only needed for strips after first)
                    if (j > 0) {
                        // Here the current row is reversed, with slice i at slices-i, while the
                        // next row runs forward with slice i at i+1.
                        indices[indexIndex++] = (short)(slices - i + rowStart);
                        indices[indexIndex++] = (short)((rowStart + verticesPerRow + i + 1) % verticesTotal);
                    }
                }

                // Last point, of this row to the left
                computePoint(vertices, 0.0f, hMid);
                if (j > 0) {
                    indices[indexIndex++] = (short)(rowStart + slices + 1);
                    rows++;
                }
            }
        }

        verticesObject = VertexBufferObject.createBuffer(new VertexBufferObject.BufferDataProvider(vertices,
                GL11.GL_STATIC_DRAW), GL11.GL_ARRAY_BUFFER, "Sphere(" + slices + ", " + stacks + "):v");
        indicesObject = VertexBufferObject.createBuffer(new VertexBufferObject.BufferDataProvider(indices,
                GL11.GL_STATIC_DRAW), GL11.GL_ELEMENT_ARRAY_BUFFER, "Sphere(" + slices + ", " + stacks + "):i");
    }

    /**
     * Running slot counter for computePoint. The vertices line up with the indices only because
     * the constructor calls it in a fixed order.
     */
    private int vertexIndex = 0;

    /**
     * w is the angle from +z and h is the azimuth; u = h/2π and v = w/π. For example, w=π/2 and
     * h=π give (-1,0,0) with u 0.5 and v 0.5.
     */
    private void computePoint(float vertices[], float w, float h) {
        float sinW = (float)Math.sin(w);
        float cosW = (float)Math.cos(w);
        float sinH = (float)Math.sin(h);
        float cosH = (float)Math.cos(h);

        vertices[vertexIndex * 5 + 0] = sinW * cosH;
        vertices[vertexIndex * 5 + 1] = sinW * sinH;
        vertices[vertexIndex * 5 + 2] = cosW;
        vertices[vertexIndex * 5 + 3] = h / (2.0f * (float)Math.PI);
        vertices[vertexIndex * 5 + 4] = w / (float)Math.PI;

        vertexIndex++;
    }

    @Override
    protected void doRender(GL10 gl) {
        if (uid != lastUID) {
            verticesObject.bind();
            // Argument 3: stride in bytes between elements, argument 4: offset in bytes into the array
            verticesObject.glVertexPointer(3, GL10.GL_FLOAT, 20, 0);
            if (OpenGLState.LightingChanger.enabled) {
                // On a unit sphere each position equals its normal, so the normal pointer reads
                // the same first three floats.
                verticesObject.glNormalPointer(GL10.GL_FLOAT, 20, 0);
                gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            }
            if (texture != null)
                verticesObject.glTexCoordPointer(2, GL10.GL_FLOAT, 20, 12);
            else
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }

        indicesObject.glDrawElements(GL10.GL_TRIANGLE_STRIP, vertexCount, GL10.GL_UNSIGNED_SHORT, 0);

        // The state changed above is undone only when uid differs from nextUID, which pairs with
        // the lastUID check at the top.
        if (uid != nextUID) {
            verticesObject.unbind();
            if (texture == null)
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            if (OpenGLState.LightingChanger.enabled)
                gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        }
    }

    protected int vertexCount;
    VertexBufferObject verticesObject;
    VertexBufferObject indicesObject;
}
