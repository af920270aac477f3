/*
 * Resolves image names from the layout's file and metadata maps into Image objects, which a
 * pluggable factory builds and a cache keeps by file or region name. A static initializer runs
 * relayout when the class loads and again on every layout change, adding each named subimage
 * region from the metadata to the name table. getImage builds a subimage by cutting it from its
 * parent image, which is itself loaded through getImage. setImageFactory must be called before any
 * uncached image is requested.
 */
package com.welronix.system;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.util.Rect;
import com.welronix.util.WeakHashtable;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class Image
{
    /**
     * Platform hook that creates native images; it is null until setImageFactory runs.
     */
    private static ImageFactory imageFactory;

    private static LayoutDictionary bitmapMetadata;
    /**
     * Maps each image name to a file name String or, for a subimage, to an ImageRect.
     */
    private static Hashtable bitmapNames;

    /**
     * Loaded images keyed by file name or, for subimages, by the parent's file name plus /x/y/w/h.
     */
    private static WeakHashtable cache = new WeakHashtable();

    /**
     * Does nothing in this class; subclasses may override it.
     */
    public void preloadRotatedImages( int desiredAngles, float startAngle, float deltaAngle ) 
    {
    }
    
    public static interface ImageFactory
    {
        public Image createImage(String imageName, LayoutDictionary metadata);
        public Image createImage(Object rawdata);
    }

    public static Image createImage(Object rawData)
    {
        return imageFactory.createImage(rawData);
    }

    /**
     * Identically placed regions share one cache entry even under different names, because the key
     * is built from the parent file and the rectangle.
     */
    public static synchronized Image getImage(String imageName)
    {
        String cacheName;
        boolean isSubimage;
        Object imageObj = bitmapNames.get(imageName);
        if (imageObj instanceof String)
        {
            cacheName = (String)imageObj;
            isSubimage = false;
        } else if (imageObj instanceof ImageRect)
        {
            isSubimage = true;
            cacheName = ((ImageRect)imageObj).cacheName;
        } else throw new IllegalArgumentException("Image \"" + imageName + "\" is not defined.");

        Image image = (Image)cache.get(cacheName);
        if (image == null)
        {
            if (isSubimage)
            {
                // The parent comes from a recursive getImage call, which re-enters this class's
                // lock and may be served from the cache.
                ImageRect rect = (ImageRect)imageObj;
                image = getImage(rect.parentCommonName).getSubimage(rect.x, rect.y, rect.w, rect.h);
            } else
            {
                image = imageFactory.createImage(cacheName, bitmapMetadata.getDictionary(imageName));
            }
            // A factory that returns null becomes a RuntimeException naming the image and its
            // table entry.
            if (image == null) throw new RuntimeException("Error loading image: " + imageName + " (" + imageObj + ")");
            cache.put(cacheName, image);
        }
        return image;
    }

    public abstract int getHeight();

    public abstract Object getNativeObject();

    public abstract Image getSubimage(int x, int y, int w, int h);

    public abstract int getWidth();

    public static void setImageFactory(ImageFactory factory)
    {
        imageFactory = factory;
    }

    private static class ImageRect
    {
        public String parentCommonName;
        public int x;
        public int y;
        public int w;
        public int h;
        public String cacheName;

        public ImageRect(String parentCommonName, int x, int y, int w, int h)
        {
            this.parentCommonName = parentCommonName;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;

            // Reads the parent's file name from bitmapNames, so a region at 0,16 of size 8x8 in
            // sprites.png gets the key sprites.png/0/16/8/8.
            this.cacheName = bitmapNames.get(parentCommonName) + "/" + x + "/" + y + "/" + w + "/" + h;
        }

        public String toString()
        {
            return "ImageRect: " + this.cacheName;
        }
    }

    /**
     * Bitmaps with no metadata or no subimages dictionary add nothing, and entries that do not
     * parse as a Rect are reported and skipped.
     */
    private static synchronized void relayout()
    {
        bitmapNames = Layout.getUniversalFileMap();
        bitmapMetadata = Layout.getUniversalMetadataMap();

        // Subimages are gathered in a separate table and merged only after the enumeration of
        // bitmapNames ends, so that table is not grown while its keys are being walked; a subimage
        // name equal to a file name replaces that entry.
        Hashtable subimageKeys = new Hashtable();
        for (Enumeration bitmaps = bitmapNames.keys(); bitmaps.hasMoreElements();)
        {
            String bitmap = (String)bitmaps.nextElement();
            LayoutDictionary bitmapMd = bitmapMetadata.getDictionary(bitmap);
            if (bitmapMd == null) continue;
            LayoutDictionary subimages = bitmapMd.getDictionary("subimages");
            if (subimages == null) continue;

            for (Enumeration subimageKeyEnum = subimages.keys(); subimageKeyEnum.hasMoreElements();)
            {
                String subimageName = (String)subimageKeyEnum.nextElement();
                Rect subimageRect = subimages.getRect(subimageName);
                if (subimageRect == null)
                {
                    System.err.println("Found stray key-value pair in subimage dictionary for " + bitmap + ": " + subimageName + "="
                        + subimages.get(subimageName));
                } else
                {
                    subimageKeys.put(subimageName, new ImageRect(bitmap, subimageRect.getX(), subimageRect.getY(), subimageRect.getWidth(), subimageRect
                        .getHeight()));
                }
            }
        }
        for (Enumeration subimages = subimageKeys.keys(); subimages.hasMoreElements();)
        {
            Object key = subimages.nextElement();
            bitmapNames.put(key, subimageKeys.get(key));
        }

    }

    static
    {
        relayout();
        Layout.getDefaultLayout().addLayoutListener(new Layout.LayoutListener()
        {
            public void layoutChanged(LayoutDictionary newLayout)
            {
                relayout();
            }
        });
    }
}
