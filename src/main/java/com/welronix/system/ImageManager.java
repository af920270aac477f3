package com.welronix.system;

import android.graphics.Bitmap;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.util.WeakHashtable;

/**
 * Static helper that handles caching of bitmaps and layout information for those bitmaps. Resolution of image name->
 * filename mapping is handled by the Layout class.
 */
public class ImageManager {
    private static LayoutDictionary bitmapMetadata;
    private static LayoutDictionary bitmapNames;

    private static WeakHashtable<String, Bitmap> bitmaps;
    private ImageManager() {
    }
    /**
     * Loads through ResourceLoader on every call; all caching is done by the callers.
     */
    private static Bitmap getBitmap(String name) {
    	return ResourceLoader.getInstance().loadBitmap(name);
    }
    
    /**
     * Does the same thing as getImage, but does not hang onto the image.
     */
    public static Bitmap getBitmapNoCache(String name)
    {
        return getBitmap(getUniqueName(name));
    }
    
    /**
     * Get an image by name. The name does not have to be the filename of the image: names are provided via the
     * layout for the application.
     * 
     * @param name  The name of the image.
     * @return  The bitmap associated with that name.
     */
    public static Bitmap getImage(String name) {
        String fileName = getUniqueName(name);
		// The cache is keyed by resolved file name, so two layout names that map to the same file
		// share one bitmap.
		Bitmap image = bitmaps.get(fileName);
        if (image == null) {
            try {
            	// If loading throws, nothing is cached and null is returned, so the next call
            	// tries again.
            	image = getBitmap(fileName);
                bitmaps.put(fileName, image);
            } catch (Exception e) {
                System.err.println("Error getting image " + name + " : " + e);
            }
        }
        return image;
    }

    /**
     * Gets an image from the full path to a file (the path is used as the name to avoid clashing, although we do
     * not do any mapping of the path). Paths used with this method should not begin with a '/' -- we'll just discard
     * that character if it's there.
     * 
     * @param fullpath  A path to the desired file.
     * @return  The bitmap associated with that path. 
     */
    public synchronized static Bitmap getImageFromFile(String fullpath)
    {
    	String fileName = fullpath;
    	// A leading '/' is dropped so "/a.png" and "a.png" resolve to the same cache entry.
    	if (fileName.charAt(0) == '/')
    	    fileName = fileName.substring(1);
    	// Paths share the table used by getImage, so a path equal to a mapped file name reuses
    	// that entry.
    	Bitmap image = bitmaps.get(fileName);
        if (image == null) {
            try {
            	image = getBitmap(fileName);
                bitmaps.put(fileName, image);
            } catch (Exception e) {
                System.err.println("Error getting image " + fileName + " : " + e);
            }
        }
        return image;
    }

    /**
     * Gets a bitmap by name if it has been loaded already, but otherwise returns null.
     * 
     * @param name The name of the image
     * @return  The image, if it is currently in memory, otherwise null.
     */
    public static Bitmap getImageIfLoaded(String name)
    {
        // Never loads; also returns null once the weak entry has been collected.
        return bitmaps.get(getUniqueName(name));
    }
    
    /**
     * Get the metadata associated with an image as specified in the layout file for the application.
     * 
     * @param name  The name of the image.
     * @return  The metadata associated with the image.
     */
    public static LayoutDictionary getImageMetadata(String name)
    {
        // The name is looked up as given here, not through getUniqueName.
        return bitmapMetadata.getDictionary(name);
    }

    /**
     * Find the actual file name associated with the given image name according to the layout file.
     *  
     * @param name
     * @return the actual file name, or the same string passed in if we are unable to find a mapping.  
     */
    private static String getUniqueName(String name)
    {
        String fileName = (String) bitmapNames.get(name);
        // Unmapped names are used as file names, so callers may also pass a real file name.
        if (fileName == null)
        {
            System.err.println("Unknown image name: " + name + ". Not defined in layout. Probably won't be found when we try to load it, either.");
            fileName = name;
        }
        return fileName;
    }

    /**
     * Initializes static class variables.
     */
    public static void initStatics()
    {
        bitmapNames = null;
        // Replacing the table drops every bitmap cached before this call.
        bitmaps = new WeakHashtable<String, Bitmap>();

        relayout();
        
        // Cached bitmaps survive a layout change; a name remapped to another file simply resolves
        // to a new cache key.
        Layout.getDefaultLayout().addLayoutListener(new Layout.LayoutListener() {
            public void layoutChanged(LayoutDictionary layout)
            {
                relayout();
            }});
    }
    
    // Refreshes the name and metadata maps from the current layout
    private static synchronized void relayout()
    {
        bitmapNames = Layout.getUniversalFileMap();
        bitmapMetadata = Layout.getUniversalMetadataMap();
    }
}
