package com.welronix.ui;

import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.util.WeakHashtable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Used to package multiple small bitmaps onto one larger texture, to reduce the number of texture bindings needed when
 * rendering sub-images stored in an atlas. Sub-images can be addressed by name.
 * <p>
 * In a TextureAtlas's relative coordinate system, positive Y is "up", just like in OpenGL.
 */
public class TextureAtlas {
    /**
     * Maps atlas name to the loaded atlas
     */
    protected static WeakHashtable cache = new WeakHashtable();

    /**
     * Maps atlas name to the processed name
     */
    private static LayoutDictionary nameMap;
    private static LayoutDictionary metadataMap;

    /**
     * Texture holding all the sub-images.
     */
    protected Texture2D texture;

    /**
     * Maps sub-image name to its SubtextureInfo.
     */
    private Hashtable textures;
    /**
     * Temporary storage for strings
     */
    private byte[] buffer;

    static {
        nameMap = Layout.getDefaultResources().getChildDictionary("atlases.filemap", true);
        metadataMap = Layout.getDefaultResources().getChildDictionary("atlases.metadatamap", true);
    }

    protected TextureAtlas(String file) {
        InputStream is = ResourceLoader.getInstance().loadResource(file);
        if (is == null) {
            throw new IllegalArgumentException("Specified file name doesn't exist: " + file);
        }

        DataInputStream dataStream = new DataInputStream(is);
        try {
            buffer = new byte[4];
            dataStream.readFully(buffer);
            // The file must start with the four ASCII bytes "ATLS"; anything else is rejected
            // before any further reading.
            if (buffer[0] != (byte) 'A' || buffer[1] != (byte) 'T' || buffer[2] != (byte) 'L' || buffer[3] != (byte) 'S') {
                throw new IllegalArgumentException("Unrecognized file format");
            }
            // Only version 1 of the layout is read; any other version fails immediately rather
            // than being parsed.
            int version = dataStream.readInt();
            if (version != 1) {
                throw new IllegalArgumentException("Unsupported archive version: " + version);
            }

            // The texture file name stored in the atlas is remapped through the atlas file map,
            // and is used as is when it has no entry.
            String mappedName = readString(dataStream);
            String value = nameMap.getString(mappedName);
            if (value == null) {
                value = mappedName;
            }

            // The texture format comes from the metadata entry for the stored name, not the
            // remapped one.
            LayoutDictionary metadata = metadataMap.getChildDictionary(mappedName, true);
            String rawFormat = metadata.getString("format");
            texture = Texture2D.createTextureFromFile(value, Texture2D.getFormatFromString(rawFormat));

            float texWidth = texture.getWidth();
            float texHeight = texture.getHeight();

            // Read the number of subtextures this atlas holds.
            int textureCount = dataStream.readInt();
            SubtextureInfo info;

            // If two subtextures share a name, the later one replaces the earlier.
            textures = new Hashtable(textureCount);
            for (int i = 0; i < textureCount; i++) {
                info = new SubtextureInfo();
                info.name = readString(dataStream);
                info.x = dataStream.readInt();
                info.y = dataStream.readInt();
                info.width = dataStream.readInt();
                info.height = dataStream.readInt();
                info.texMinX = info.x / texWidth;
                info.texMaxX = (info.x + info.width) / texWidth;
                // Y is measured upward, so y is the top edge and texMaxY. With texHeight 256, y
                // 128 and height 32, texMaxY is 0.5 and texMinY is 0.375.
                info.texMaxY = info.y / texHeight;
                info.texMinY = (info.y - info.height) / texHeight;
                textures.put(info.name, info);
            }
        }
        catch (IOException e) {
            // A truncated file ends up here too, because readInt and readFully throw EOFException.
            throw new RuntimeException("Unexpected exception reading atlas file " + e);
        }
        // Just to allow it to be reclaimed
        buffer = null;
    }

    public TextureAtlas(Vector images, int imageFormat) {
        throw new UnsupportedOperationException("Implement this constructor!");
    }

    protected TextureAtlas() {
        // the base ctor is empty
    }

    /**
     * This method is used to get a TextureAtlas. This can be used to retrieve previously created/retrieved TextureAtlases
     * from the cache.
     * 
     * @param name The name of the Atlas
     * @return The TextureAtlas with the requested name.
     */
    public static TextureAtlas getAtlasNamed(String name) {
        String atlasName = (String) nameMap.get(name);
        if (atlasName == null) {
            atlasName = name;
        }

        // The cache is keyed by the resolved name, so aliases for the same file share one atlas.
        TextureAtlas toReturn = (TextureAtlas) cache.get(atlasName);
        if (toReturn == null) {
            toReturn = new TextureAtlas("/" + atlasName);
            cache.put(atlasName, toReturn);
        }

        return toReturn;
    }

    private String readString(DataInputStream stream) throws IOException {
        int length = stream.readInt();
        // The buffer only grows and is reused for every string read by this constructor.
        if (buffer.length < length) {
            buffer = new byte[length];
        }
        stream.readFully(buffer, 0, length);
        return new String(buffer, 0, length, "UTF-8");
    }

    /**
     * This method is used to get information about the location of a subImage.
     * 
     * @param name The name of the subImage for which information is queried
     * @return A SubtextureInfo represents the location of an image
     */
    public SubtextureInfo getInfoForSprite(String name) {
        // Returns null for a name the atlas does not contain.
        return (SubtextureInfo) textures.get(name);
    }

    /**
     * This method returns the texture that holds several images.
     * 
     * @return The texture of the group of images.
     */
    public Texture2D getTexture() {
        return texture;
    }

    public static class SubtextureInfo {
        public int height;

        public String name;

        public float texMaxX;

        public float texMaxY;

        public float texMinX;

        public float texMinY;

        public int width;

        public int x;

        public int y;

    }
}
