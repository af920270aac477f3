/*
 * Turns a named Model's packed vertex and index buffers into plain float and short arrays and
 * passes them to AtlasObject, so the model can be drawn inside an AtlasObjectGroup. getModelInfo
 * picks a byte stride and attribute offsets from the model type. The extract methods then walk the
 * vertex buffer at that stride, rescaling packed shorts or bytes to floats, and read the indices
 * as one or two bytes each. The decoded arrays are cached by model name in a static table shared
 * by all instances, so later models with the same name reuse them while the entry stays in the
 * table.
 */
package com.welronix.ui.objects;

import com.welronix.ui.VertexBufferObject;
import com.welronix.util.WeakHashtable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class AtlasModel extends AtlasObject
{
    // TODO: need to be nice and remove model/atlas infos if they aren't needed any more
    static private WeakHashtable modelInfo = new WeakHashtable();
    
    // TODO: consider the QEMS stuff, so we can hide info from the user and preserve visual quality without too much extra vertices
    // We could make an optimizer model that we can get stats from, and then make a tool that creates the best model automatically.


    private AtlasModel(ModelInfo info, AtlasObjectGroup group, String name)
    {
        // The fifth argument is always null here, and normals or texCoords may also be null when
        // the model type has none.
        super(group, name, info.vertices, info.normals, null, info.texCoords, info.indices);
    }
    
    public AtlasModel(String modelName, AtlasObjectGroup group, String name)
    {
        // Decoding happens before the private constructor runs, because the arrays are needed as
        // super() arguments.
        this(getModelInfo(modelName), group, name);
    }

    /**
     * Maps a signed byte to -1..1 with separate divisors so both ends reach exactly ±1: -128 gives
     * -1.0, 127 gives 1.0 and 64 gives about 0.504.
     */
    static private final float byteToFloatNormal(byte b)
    {
        if (b < 0)
        {
            return (float)b/(float)128;
        }
        else
        {
            return (float)b/(float)127;
        }
    }
    
    /**
     * Reads indexCount indices as unsigned bytes or as shorts in the buffer's byte order; for
     * example, a byte 0xC8 becomes index 200, not -56.
     */
    static private short[] extractIndices(ByteBuffer buffer, int indexCount, int bytesPerIndex)
    {
        short[] indices = new short[indexCount];
        if (bytesPerIndex == 1)
        {
            buffer.rewind();
            for (int i=0; i<indexCount; i++)
            {
                // byte indices are unsigned (up to 256 vertices)
                indices[i] = (short)(buffer.get() & 0xFF);
            }
        }
        else
        {
            // Bulk read through a short view that starts at the buffer's current position.
            buffer.asShortBuffer().get(indices);
        }
        return indices;
    }

    /**
     * Reads three normal components per vertex at byte i*stride + normalOffset; with stride 16 and
     * offset 12, vertex 2 starts at byte 44. The short path turns that byte offset into a short
     * index, so stride and offset must be even: stride 12 and offset 6 give short 15 for vertex 2.
     */
    static private float[] extractNormals(ByteBuffer buffer, int vertexCount, int stride, int normalOffset)
    {
        float[] normals = new float[vertexCount*3];
        
        if (Model.USE_FLOAT_VERTICES_AND_BYTE_NORMALS)
        {
            for (int i=0; i<vertexCount; i++)
            {
                buffer.position(i*stride + normalOffset);
                normals[i*3] = byteToFloatNormal(buffer.get());
                normals[i*3+1] = byteToFloatNormal(buffer.get());
                normals[i*3+2] = byteToFloatNormal(buffer.get());
            }
        }
        else
        {
            ShortBuffer shortBuffer = buffer.asShortBuffer();
            for (int i=0; i<vertexCount; i++)
            {
                shortBuffer.position((i*stride + normalOffset)/2);
                normals[i*3] = shortToFloatNormal(shortBuffer.get());
                normals[i*3+1] = shortToFloatNormal(shortBuffer.get());
                normals[i*3+2] = shortToFloatNormal(shortBuffer.get());
            }
        }
        return normals;
    }
    
    /**
     * Texture coordinates are stored as shorts and multiplied by textureScale; with stride 10 and
     * offset 6, vertex 1 is read from short (10+6)/2 = 8.
     */
    static private float[] extractTexCoords(ByteBuffer buffer, int vertexCount, int stride, int textureOffset, float textureScale)
    {
        float[] texCoords = new float[vertexCount*2];
        
        ShortBuffer shortBuffer = buffer.asShortBuffer();
        for (int i=0; i<vertexCount; i++)
        {
            shortBuffer.position((i*stride + textureOffset)/2);
            texCoords[i*2] = shortBuffer.get()*textureScale;
            texCoords[i*2+1] = shortBuffer.get()*textureScale;
        }
        return texCoords;
    }
    
    /**
     * Positions sit at the start of each vertex. The float path reads three floats at float index
     * i*stride/4, and the short path multiplies each short by scaleFactor, so a stored 500 with
     * factor 0.01 becomes 5.0.
     */
    static private float[] extractVertices(ByteBuffer buffer, int vertexCount, int stride, float scaleFactor)
    {
        float []vertices = new float[vertexCount*3];
        if (Model.USE_FLOAT_VERTICES_AND_BYTE_NORMALS)
        {
            FloatBuffer floatBuffer = buffer.asFloatBuffer();
            for (int i=0; i<vertexCount; i++)
            {
                floatBuffer.position(i*stride/4);
                floatBuffer.get(vertices, i*3, 3);
            }
        }
        else
        {
            ShortBuffer shortBuffer = buffer.asShortBuffer();
            for (int i=0; i<vertexCount; i++)
            {
                shortBuffer.position(i*stride/2);
                vertices[i*3] = shortBuffer.get()*scaleFactor;
                vertices[i*3+1] = shortBuffer.get()*scaleFactor;
                vertices[i*3+2] = shortBuffer.get()*scaleFactor;
            }
        }
        return vertices;
    }
    
    /**
     * Returns the cached info or decodes the model and caches it. It logs and returns null when no
     * model has that name, and throws IllegalArgumentException for any type other than 1, 3, 5 or
     * 7.
     */
    static private ModelInfo getModelInfo(String modelName)
    {
        ModelInfo info = (ModelInfo)modelInfo.get(modelName);
        if (info == null)
        {
            Model model = Model.getModelNamed(modelName);
            if (model == null)
            {
                System.err.println("Couldn't find model: "+modelName+". Trouble ahead!");
                info = null;
            }
            else
            {
                int vertexSize = 0;
                int normalOffset = -1;
                int textureOffset = -1;
                
                // The type sets the stride and the offsets, and an offset left at -1 means the
                // attribute is absent. Type 1 yields positions only, 3 adds normals, 5 adds
                // texture coordinates and 7 has both; normals follow the position at byte 12 for
                // floats or byte 6 for shorts.
                switch (model.getType())
                {
                case 1:
                    vertexSize = 6;
                    break;

                case 3:
                    if (Model.USE_FLOAT_VERTICES_AND_BYTE_NORMALS)
                    {
                        vertexSize = 16;
                        normalOffset = 12;
                    }
                    else
                    {
                        vertexSize = 12;
                        normalOffset = 6;
                    }
                    break;

                case 5:
                    vertexSize = 10;
                    textureOffset = 6;
                    break;

                case 7:
                    if (Model.USE_FLOAT_VERTICES_AND_BYTE_NORMALS)
                    {
                        vertexSize = 20;
                        normalOffset = 12;
                        textureOffset = 16;
                    }
                    else
                    {
                        vertexSize = 16;
                        normalOffset = 6;
                        textureOffset = 12;
                    }
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported model format");
                }
                
                VertexBufferObject.DataProvider vertexProvider = model.getVertexBuffer().getDataProvider();
                ByteBuffer buffer = (ByteBuffer)vertexProvider.getBuffer();

                info = new ModelInfo();

                // The vertex count comes from the byte size; for example, 1200 bytes at stride 12
                // gives 100 vertices.
                int vertexCount = vertexProvider.getBufferSize() / vertexSize;
                info.vertices = extractVertices(buffer, vertexCount, vertexSize, model.getVertexScaleFactor());
                if (normalOffset >= 0)
                    info.normals = extractNormals(buffer, vertexCount, vertexSize, normalOffset);
                // Restores position 0 after extractNormals moved it, so the later reads and any
                // other user of this provider's buffer start at the beginning.
                buffer.rewind();
                
                if (textureOffset >= 0)
                    info.texCoords = extractTexCoords(buffer, vertexCount, vertexSize, textureOffset, model.getTextureScaleFactor());
                buffer.rewind();
                
                // One unsigned byte can address only vertices 0..255, so more than 256 vertices
                // means two bytes per index; 300 vertices with an 1800-byte index buffer give 900
                // indices.
                int bytesPerIndex = 1;
                if (vertexCount > 256)
                    bytesPerIndex = 2;
                VertexBufferObject.DataProvider indexProvider = model.getIndexBuffer().getDataProvider();
                int indexCount = indexProvider.getBufferSize() / bytesPerIndex;
                buffer = (ByteBuffer)indexProvider.getBuffer();
                
                info.indices = extractIndices(buffer, indexCount, bytesPerIndex);
                buffer.rewind();
                // Cached only on success, so a missing model is looked up again on every call.
                modelInfo.put(modelName, info);
            }
        }
        
        return info;
    }
    
    /**
     * Same mapping as byteToFloatNormal at short range: -32768 gives -1.0 and 32767 gives 1.0.
     */
    static private final float shortToFloatNormal(short s)
    {
        if (s < 0)
        {
            return (float)s/(float)32768;
        }
        else
        {
            return (float)s/(float)32767;
        }
    }
    
    /**
     * Decoded arrays for one model; normals and texCoords stay null when the model type has none.
     */
    static private class ModelInfo
    {
        public short indices[];
        public float[] vertices;
        public float[] normals;
        public float[] texCoords;
    }
    
    
}
