/*
 * Builds a flat quad in the z = 0 plane, centred on the origin and sized width by height, drawn as
 * two triangles. Its positions, texture coordinates and indices go to AtlasObject with no normals.
 */
package com.welronix.ui.objects;

public class AtlasRectangle extends AtlasObject
{
    final private static int VERTEX_COUNT = 4;	
    /**
     * Corners run bottom-left, bottom-right, top-left, top-right. INDICES_FLIPPED swaps the first
     * two vertices of each triangle in INDICES, which reverses their winding.
     */
    final private static float[] UNIT_VERTICES = new float[] {-0.5f, -0.5f, 0, 0.5f, -0.5f, 0, -0.5f, 0.5f, 0, 0.5f, 0.5f, 0};
    final private static float[] UNIT_TEXTURE_COORDINATES = new float[] {0, 1, 1, 1, 0, 0, 1, 0};
    final private static short[] INDICES = new short[] {0, 1, 2, 2, 1, 3};
    final private static short[] INDICES_FLIPPED = new short[] {1, 0, 3, 3, 0, 2};
    
    public AtlasRectangle(AtlasObjectGroup group, String textureName, float width, float height)
    {
        this(group, textureName, width, height, false);
    }
    
    public AtlasRectangle(AtlasObjectGroup group, String textureName, float width, float height, boolean isFlipped)
    {
        super(group, textureName, makeVertices(width, height), null, null, makeTexCoords(width, height), isFlipped ? INDICES_FLIPPED : INDICES);
    }
    
    private static float[] makeTexCoords(float width, float height)
    {
        float []texCoords = new float[UNIT_TEXTURE_COORDINATES.length];
        System.arraycopy(UNIT_TEXTURE_COORDINATES, 0, texCoords, 0, UNIT_TEXTURE_COORDINATES.length);

        for (int i=0; i<VERTEX_COUNT; i++)
        {
            // Scales each unit coordinate by the size, so width 32 and height 16 put vertex 0 at
            // (0, 16).
            texCoords[i*2] = UNIT_TEXTURE_COORDINATES[i*2] * width;
            texCoords[i*2+1] = UNIT_TEXTURE_COORDINATES[i*2+1] * height;
        }
        return texCoords;
    }
    
    private static float[] makeVertices(float width, float height)
    {
        float []vertices = new float[UNIT_VERTICES.length];
        // The copy supplies the z components, which the loop leaves at 0; width 10 and height 4
        // put vertex 3 at (5, 2, 0).
        System.arraycopy(UNIT_VERTICES, 0, vertices, 0, UNIT_VERTICES.length);

        for (int i=0; i<VERTEX_COUNT; i++)
        {
            vertices[i*3] = UNIT_VERTICES[i*3] * width;
            vertices[i*3+1] = UNIT_VERTICES[i*3+1] * height;
        }
        return vertices;

    }
}
