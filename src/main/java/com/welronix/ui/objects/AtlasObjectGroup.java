package com.welronix.ui.objects;

import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.TextureAtlas;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Packs all child AtlasObjects into one interleaved vertex buffer and one short index buffer, and
 * draws them with a single glDrawElements call. Each vertex holds position, normal, color and
 * texture coordinates, in that order.
 */
public class AtlasObjectGroup extends Object3D
{
    /* This value represents signed byte normals stored on the range -127..127 */
    public static final int VERTEX_FORMAT_NORMAL_BYTE = 0x30;
    
    /* This value represents signed short normals stored on the range -32767..32767 */
    public static final int VERTEX_FORMAT_NORMAL_SHORT = 0x20;
    
    /* This value represents floating point normals stored on the range -1..1 */
    public static final int VERTEX_FORMAT_NORMAL_FLOAT = 0x10;

    /* This value indicates that no normals will be provided for vertices. */
    public static final int VERTEX_FORMAT_NORMAL_NONE = 0x00;

    /* This mask should be applied to a vertex format to retrieve the normal type */ 
    public static final int VERTEX_FORMAT_NORMAL_MASK = 0xf0;

    /* This value represents floating point colors, in the range 0..1 */
    public static final int VERTEX_FORMAT_COLOR_FLOAT = 0x100;

    /* This value represents byte colors in the range 0..255 */
    public static final int VERTEX_FORMAT_COLOR_BYTE = 0x300;

    /* This value indicates that no color will be provided for vertices. The current OpenGL ES color should be set with glColor() */
    public static final int VERTEX_FORMAT_COLOR_NONE = 0x000;

    /* This mask should be applied to a vertex format to retrieve the color type */
    public static final int VERTEX_FORMAT_COLOR_MASK = 0xf00;

    /**
     * Texture formats other than float store coordinates multiplied by textureScaleFactor. The
     * texture matrix divides that factor back out while drawing.
     */
    public static final int VERTEX_FORMAT_TEXTURE_FLOAT = 0x1000;
    public static final int VERTEX_FORMAT_TEXTURE_SHORT = 0x2000;
    public static final int VERTEX_FORMAT_TEXTURE_BYTE = 0x3000;
    public static final int VERTEX_FORMAT_TEXTURE_NONE = 0x0000;
    public static final int VERTEX_FORMAT_TEXTURE_MASK = 0xf000;

    public static final int VERTEX_FORMAT_POSITION_FLOAT = 0x01;
    public static final int VERTEX_FORMAT_POSITION_SHORT = 0x02;
    public static final int VERTEX_FORMAT_POSITION_BYTE = 0x03;
    public static final int VERTEX_FORMAT_POSITION_MASK = 0x0f;
    
    private TextureAtlas atlas;
    /*package*/ int vertexFormat;
    /*package*/ int vertexSize;
    private int glPositionType;
    private int glNormalType;
    private int glColorType;
    private int glTextureType;
    /*package*/ int normalOffset;
    /*package*/ int colorOffset;
    /*package*/ int textureOffset;
    
    /*package*/ float textureScaleFactor;
    
    /*package*/ ShortBuffer indexBuffer;
    private int indexCount;
    
    /*package*/ ByteBuffer buffer;
    /*package*/ IntBuffer intBuffer;
    /*package*/ int vertexIntSize;
    
    private Vector dirtyObjects = new Vector(); // TODO: use our own container class here
    /**
     * Starts true so the first doRender builds both buffers from scratch.
     */
    private boolean forceUpdateAll = true;
    
    public AtlasObjectGroup(TextureAtlas atlas, int vertexFormat)
    {
        this.atlas = atlas;
        this.vertexFormat = vertexFormat;
        
        // Throws IllegalArgumentException for any position, normal, color or texture type outside
        // the constants above.
        computeVertexSize();

        if (atlas != null)
        {
            this.texture = atlas.getTexture();
            
            if ((vertexFormat & VERTEX_FORMAT_TEXTURE_MASK) != VERTEX_FORMAT_TEXTURE_FLOAT)
            {
                // Twice the larger texture side; a 512x256 texture gives 1024.
                textureScaleFactor = Math.max(texture.getWidth(), texture.getHeight())*2;
            }
            else
            {
                textureScaleFactor = 1;
            }
        }
    }
    
    public AtlasObjectGroup(String atlasName, int vertexFormat)
    {
        this(TextureAtlas.getAtlasNamed(atlasName), vertexFormat);
    }
    
    /**
     * Every attribute is padded to a multiple of 4 bytes, so vertexSize is divisible by 4 for
     * intBuffer writes. Byte positions take 3 bytes plus 1 pad, and short positions 6 plus 2. For
     * example, float position, byte normal, no color and short texture give 12+4+4 = 20 bytes,
     * normalOffset 12, colorOffset 16, textureOffset 16 and vertexIntSize 5.
     */
    private void computeVertexSize()
    {
        vertexSize = 0;
        
        int format = vertexFormat & VERTEX_FORMAT_POSITION_MASK;
        switch (format)
        {
        case VERTEX_FORMAT_POSITION_BYTE:
            glPositionType = GL10.GL_BYTE;
            vertexSize += 4;
            break;
            
        case VERTEX_FORMAT_POSITION_SHORT:
            glPositionType = GL10.GL_SHORT;
            vertexSize += 8;
            break;
            
        case VERTEX_FORMAT_POSITION_FLOAT:
            glPositionType = GL10.GL_FLOAT;
            vertexSize += 12;
            break;
            
        default:
            throw new IllegalArgumentException("Invalid vertex format: no or invalid position type specified.");
        }
        
        // Each offset is taken before its attribute's size is added. An absent attribute's offset
        // equals the next one's, and it is never used because its GL type stays 0.
        normalOffset = vertexSize;
            
        format = vertexFormat & VERTEX_FORMAT_NORMAL_MASK;
        switch (format)
        {
        case VERTEX_FORMAT_NORMAL_NONE:
            glNormalType = 0;
            break;
            
        case VERTEX_FORMAT_NORMAL_SHORT:
            glNormalType = GL10.GL_SHORT;
            vertexSize += 8;
            break;
            
        case VERTEX_FORMAT_NORMAL_BYTE:
            glNormalType = GL10.GL_BYTE;
            vertexSize += 4;
            break;

        case VERTEX_FORMAT_NORMAL_FLOAT:
            glNormalType = GL10.GL_FLOAT;
            vertexSize += 12;
            break;

        default:
            throw new IllegalArgumentException("Invalid vertex format: invalid normal type specified.");
        }
        
        colorOffset = vertexSize;

        format = vertexFormat & VERTEX_FORMAT_COLOR_MASK;
        switch (format)
        {
        case VERTEX_FORMAT_COLOR_NONE:
            glColorType = 0;
            break;
            
        case VERTEX_FORMAT_COLOR_BYTE:
            glColorType = GL10.GL_UNSIGNED_BYTE;
            vertexSize += 4;
            break;

        case VERTEX_FORMAT_COLOR_FLOAT:
            glColorType = GL10.GL_FLOAT;
            vertexSize += 16;
            break;
            
        default:
            throw new IllegalArgumentException("Invalid vertex format: invalid color type specified.");
        }
        
        textureOffset = vertexSize;
        
        format = vertexFormat & VERTEX_FORMAT_TEXTURE_MASK;
        switch (format)
        {
        case VERTEX_FORMAT_TEXTURE_NONE:
            glTextureType = 0;
            break;
            
        case VERTEX_FORMAT_TEXTURE_BYTE:
            glTextureType = GL10.GL_BYTE;
            vertexSize += 4;
            break;

        case VERTEX_FORMAT_TEXTURE_SHORT:
            glTextureType = GL10.GL_SHORT;
            vertexSize += 4;
            break;

        case VERTEX_FORMAT_TEXTURE_FLOAT:
            glTextureType = GL10.GL_FLOAT;
            vertexSize += 8;
            break;
            
        default:
            throw new IllegalArgumentException("Invalid vertex format: invalid color type specified.");
        }
        
        vertexIntSize = vertexSize / 4;
    }
    
    /**
     * Adding a child shifts the vertexStart and indexStart of later children, so the whole buffer
     * is rebuilt.
     */
    public void addChild(AtlasObject atlasObject)
    {
        super.addChildNode(atlasObject);
        atlasObject.group = this;
        forceUpdateAll = true;
    }

    public void insertChild(AtlasObject atlasObject, int index)
    {
        super.insertChildNode(atlasObject, index);
        atlasObject.group = this;
        forceUpdateAll = true;
    }
    
    @Override
    public boolean removeChild(Node object)
    {
        if (super.removeChild(object))
        {
            forceUpdateAll = true;
            return true;
        }
        return false;
    }
    
    @Override
    public boolean bringChildToFront(Object object)
    {
        if (super.bringChildToFront(object))
        {
            forceUpdateAll = true;
            return true;
        }
        return false;
    }
    
    @Override
    public boolean sendChildToBack(Object object)
    {
        if (super.sendChildToBack(object))
        {
            forceUpdateAll = true;
            return true;
        }
        return false;
    }
    
    @Override
    public void removeChildAt(int index)
    {
        forceUpdateAll = true;
        super.removeChildAt(index);
    }
    
    @Override
    public void removeAllChildren()
    {
        forceUpdateAll = true;
        super.removeAllChildren();
    }
    
    /**
     * Ignored while a full rebuild is pending, since every child is rewritten then. The same
     * object can be queued twice and is then updated twice.
     */
    void markDirty(AtlasObject atlasObject)
    {
        if (! forceUpdateAll)
        {
            dirtyObjects.addElement(atlasObject);
        }
    }
    
    /**
     * A size change moves every later child's offsets, so only a full rebuild is correct.
     */
    void markSizeChanged(AtlasObject atlasObject)
    {
        forceUpdateAll = true;
    }
    
    @Override
    protected void propagateAncestorOpacity(float opacity)
    {
        // Opacity only reaches the children when colors are part of the vertex data.
        if (glColorType != 0)
        {
            Vector children = getChildrenNodes();
            int count = children.size();
            for (int i=0; i<count; i++)
            {
                AtlasObject object = (AtlasObject)children.elementAt(i);
                object.setAncestorOpacity(opacity);
            }
        }
    }
    
    /**
     * newAtlas must not be null. The scale factor follows the new texture's size.
     */
    public void setAtlas(TextureAtlas newAtlas)
    {
        if (atlas != newAtlas)
        {
            atlas = newAtlas;
            texture = atlas.getTexture();
            if ((vertexFormat & VERTEX_FORMAT_TEXTURE_MASK) != VERTEX_FORMAT_TEXTURE_FLOAT)
            {
                textureScaleFactor = Math.max(texture.getWidth(), texture.getHeight())*2;
            }
            else
            {
                textureScaleFactor = 1;
            }
        }
    }
    
    public TextureAtlas getAtlas()
    {
        return atlas;
    }
    
    public float getTextureScaleFactor()
    {
        return textureScaleFactor;
    }
    
    @Override
    protected void renderChildren(GL10 gl10)
    {
        // Do nothing. The "children" of this node don't have their own textures, etc. 
        // When we're asked to draw our contents we will call our subnodes to set themselves in the buffer
    }
    
    /** This is where we do our drawing */
    @Override
    public void doRender(GL10 gl10)
    {
        // Offsets are assigned in child order as running sums. For example, three 4-vertex,
        // 6-index children get vertexStart 0, 4, 8 and indexStart 0, 6, 12.
        if (forceUpdateAll)
        {
            indexCount = 0;
            Vector children = getChildrenNodes();
            int objectCount = children.size();
            // With no children nothing is drawn, no GL state is touched, and forceUpdateAll stays
            // true.
            if (objectCount == 0)
                return;
            
            int vertexCount = 0;
            for (int i=0; i<objectCount; i++)
            {
                AtlasObject object = (AtlasObject)children.elementAt(i);
                object.indexStart = indexCount;
                object.vertexStart = vertexCount;
                
                object.markIndicesDirty();
                indexCount += object.getIndexCount();
                vertexCount += object.getVertexCount();
            }
            
            // Both buffers only grow and are reused when large enough. Indices take 2 bytes each
            // in native order, so 18 indices need 36 bytes.
            if (indexBuffer == null || indexBuffer.capacity() < indexCount)
            {
                indexBuffer = ByteBuffer.allocateDirect(indexCount*2).order(ByteOrder.nativeOrder()).asShortBuffer();
            }
            else
            {
                indexBuffer.rewind();	// This sets the buffer's position to 0.
            }
            
            // TODO: check to see if we should update all of our data here, or if making a new buffer is right.
            int bufferSize = vertexSize*vertexCount;
            if (buffer == null || buffer.capacity() < bufferSize)
            {
                buffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
                // intBuffer is a view of buffer and must be recreated whenever buffer is replaced.
                intBuffer = buffer.asIntBuffer();
            }       
            else
            {
                // Children are written from position 0 in the same order their vertexStart was
                // assigned.
                intBuffer.rewind();	// This sets the buffer's position to 0.
            }
            
            // Go through and update all of the objects. Because the forceUpdateAll is set, none of the objects will write to the index or vertex buffer on their own
            for (int i=0; i<objectCount; i++)
            {
                AtlasObject object = (AtlasObject)children.elementAt(i);
                object.update(this);
            }
            // glDrawElements reads indices from the buffer's current position.
            indexBuffer.rewind();
            forceUpdateAll = false;
            
            // TODO: for animations we might want to duplicate the index buffer for an object when it adds it, so we can have multiple index buffer positions/updates per atlas group
        }
        else
        {
            int dirtyCount = dirtyObjects.size();
            for (int i=0; i<dirtyCount; i++)
            {
                AtlasObject object = (AtlasObject)dirtyObjects.elementAt(i);
                // Moves to the object's first vertex, in ints. For example, vertexStart 8 with 5
                // ints per vertex gives 40.
                intBuffer.position(object.vertexStart*vertexIntSize); // TODO: do we have to reset the position or can we leave it where it was?
                object.update(this);
            }
            indexBuffer.rewind();
        }
        // Runs in both branches, so an object queued before a full rebuild is not updated again.
        dirtyObjects.removeAllElements();
        
        if (glNormalType != 0)
        {
            gl10.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            // position() returns the buffer itself, so each pointer starts at its attribute's
            // offset and steps vertexSize bytes per vertex.
            gl10.glNormalPointer(glNormalType, vertexSize, buffer.position(normalOffset));
        }
        
        
        if (glColorType != 0)
        {
            gl10.glEnableClientState(GL10.GL_COLOR_ARRAY);
            gl10.glColorPointer(4, glColorType, vertexSize, buffer.position(colorOffset));
        }
        
        
        if (glTextureType != 0)
        {
            gl10.glTexCoordPointer(2, glTextureType, vertexSize, buffer.position(textureOffset));
            if (textureScaleFactor != 1)
            {
                // A short coordinate of 512 with factor 1024 reaches GL as 0.5. The matrix mode
                // stays GL_TEXTURE until after the draw.
                gl10.glMatrixMode(GL10.GL_TEXTURE);
                float reciprocal = 1/textureScaleFactor;
                gl10.glScalef(reciprocal, reciprocal, reciprocal); // texture coordinates were scaled, let's scale them down now
            }
        }
        else
        {
            gl10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
        
        // The vertex pointer is set last; rewind both returns the buffer and leaves it at offset
        // 0.
        gl10.glVertexPointer(3, glPositionType, vertexSize, buffer.rewind());
        
        // Do the drawing here. We are assuming that the buffer is all set up correctly
        gl10.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);

        // This restores the state changed above: the texture coordinate array is enabled again,
        // the texture matrix is scaled back rather than reset, and the mode returns to
        // GL_MODELVIEW.
        if (glTextureType == 0)
        {
            gl10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
        else if (textureScaleFactor != 1)
        {
            gl10.glScalef(textureScaleFactor, textureScaleFactor, textureScaleFactor); // texture coordinates were scaled, let's scale them back
            gl10.glMatrixMode(GL10.GL_MODELVIEW);
        }
        if (glColorType != 0)
        {
            gl10.glDisableClientState(GL10.GL_COLOR_ARRAY);
            if (!colored)
            {
                // After drawing with a color array the current color can't be relied on.
                gl10.glColor4f(1, 1, 1, 1);		// Get the color back to white
            }
        }
        if (glNormalType != 0)
        {
            gl10.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        }
    }
}
