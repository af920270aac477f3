/*
 * Wraps OpenGL ES texture names in Texture2D objects and caches them in a static Hashtable under
 * string keys such as "file:" or "custom:" plus a name, so repeated requests share one upload.
 * performCreate puts a placeholder Pair in the cache, loads a TextureDataProvider (a decoded
 * bitmap, a paletted compressed file or raw bytes) to learn the sizes, and builds a plain
 * Texture2D or, when the image is smaller than its texture, a ScalableTexture. Construction only
 * queues the texture; the GL name is generated and the data copied when bind runs on the GL
 * thread, either directly or through realizeDeferredLoadTextures, and initializeWithGL must have
 * supplied the GL10 before that. Pairs hold the wrapper weakly along with its name, size and
 * provider, so deleteUnusedTextures can free the names of collected wrappers, and a static byte
 * counter drives the automatic cleanup limits. contextLost zeroes every name and starts a
 * background thread that reloads the providers and queues the textures again.
 */
package com.welronix.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES10;

import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.util.IntVector;
import com.welronix.util.LittleEndianDataInputStream;
import com.welronix.util.MathUtilities;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class wraps around an OpenGL texture name (a handle to a texture stored
 * in video memory). Textures are cached by key, so that the same image can be
 * used by multiple sprites while only one copy of it is kept in video memory.
 * 
 * The OpenGL call to generate a texture ID can only be made from the OpenGL
 * thread, so texture IDs are generated when the texture is first bound.
 * 
 * The cache holds textures through weak references, so a texture that is no
 * longer referenced by anything can be collected; its OpenGL texture is then
 * deleted by deleteUnusedTextures().
 */
public class Texture2D {
	public static final int AUTO = 0;
	/**
	 * TRANSPARENT has the same value as RGBA4444 and OPAQUE the same as RGB565, so pickGLFormat
	 * and pickGLType treat each pair identically: RGBA with 4444 packing, or RGB with 565 packing.
	 */
	public static final int TRANSPARENT = 3;
	public static final int OPAQUE = 4;

	public static final int RGBA4444 = 3;
	public static final int RGBA5551 = 5;
	public static final int RGB565 = 4;
	/**
	 * These two are private; getFormatFromString maps the strings "RGBA8888" and "RGB888" to
	 * TRANSPARENT and OPAQUE instead.
	 */
	private static final int RGBA8888 = 6;
	private static final int RGB888 = 7;
	public static final int A8 = 8;
	public static final int AL88 = 9;
	public static final int L8 = 10;

	/**
	 * Wrap mode applied to both axes in realize, or immediately by setTextureWrap once a GL name
	 * exists.
	 */
	private int textureWrap = GL10.GL_REPEAT;

	/**
	 * One-element output array for glGenTextures; realize fills and reads it while holding this
	 * object's monitor.
	 */
	private final int GENERATED_TEXTURES[] = new int[1];

	/**
	 * Zero means no GL name yet: bind calls realize while it is zero, and contextLost and
	 * unloadTexture set it back to zero.
	 */
	private int textureID;
	/**
	 * For a plain texture these are the provider's texture dimensions; ScalableTexture overwrites
	 * them with the image dimensions.
	 */
	private int width;
	private int height;
	/**
	 * Set by realize as uploaded bytes divided by texture area, e.g. a 64x32 texture with 4096
	 * bytes gives 2.
	 */
	private int bytesPerPixel;

	/**
	 * realize drives each provider in the order load, copyTexture, unload; copyTexture must run on
	 * the GL thread with the target texture bound.
	 */
	private interface TextureDataProvider {
		public int getImageWidth();

		public int getImageHeight();

		public int getTextureWidth();

		public int getTextureHeight();

		/**
		 * Get the number of bytes used by the backing texture image
		 */
		public int getTextureBytes();

		/**
		 * Get the number of bytes used by this object, other than the backing
		 * texture image. The idea here is that some providers cache everything
		 * they create in memory, and so the amount of extra memory is the
		 * full-size image, whereas others only create the texture and then
		 * immediately throw everything else away, so the amount of extra memory
		 * is 0.
		 */
		public int getProviderBytes();

		/**
		 * Called by performCreate, by the constructor and again by realize, so the implementations
		 * here return early when their data is already present.
		 */
		public void load();

		public void copyTexture();

		/**
		 * Drops the CPU-side copy after upload; dimensions and byte counts must stay valid
		 * afterwards because unloadTexture still queries them.
		 */
		public void unload();
	}

	/**
	 * Turns a Bitmap into either a packed byte array or a padded Bitmap in a matching Config;
	 * subclasses only supply and release the source bitmap.
	 */
	private static abstract class BitmapTextureDataProvider implements TextureDataProvider {
		/**
		 * One of the representation constants; AUTO is resolved from Bitmap.hasAlpha by
		 * pickGLFormat and pickGLType.
		 */
		private int representation;
		/**
		 * load fills either data or preparedBitmap, and copyTexture uploads whichever is set; both
		 * null means not loaded.
		 */
		private byte data[];
		private int width;
		private int height;
		private int format;
		private int type;
		private Bitmap preparedBitmap;

		public BitmapTextureDataProvider(int representation) {
			this.representation = representation;
		}

		protected abstract Bitmap loadBitmap();

		/**
		 * The in-memory providers return the same captured bitmap on every load, so the default
		 * keeps it; the file subclass recycles its freshly decoded copy.
		 */
		protected void unloadBitmap(Bitmap b) {
			// Do nothing
		}

		@Override
		public void copyTexture() {
			// The byte path passes the same GL format as internal and external format, as GLES 1
			// requires; the bitmap path lets GLUtils read the pixels.
			if (data != null) {
				gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, getTextureWidth(), getTextureHeight(), 0, format,
						type, ByteBuffer.wrap(data));
			} else if (preparedBitmap != null) {
				android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, format, preparedBitmap, type, 0);
			} else {
				throw new IllegalStateException("Don't call copyTexture() without first calling load!");
			}
		}

		@Override
		public int getImageHeight() {
			return height;
		}

		@Override
		public int getImageWidth() {
			return width;
		}

		@Override
		public int getProviderBytes() {
			return 0;
		}

		@Override
		public int getTextureBytes() {
			// Counted on the image dimensions, not the padded ones: a 100x50 image packed as RGBA
			// 4444 reports 100*50*2 = 10000 bytes.
			return width * height * getOutputBytesPerPixel(format, type);
		}

		@Override
		public int getTextureHeight() {
			// Without non-power-of-two support the height goes through
			// MathUtilities.nextPowerOfTwo, so the texture can be taller than the image.
			return nonPowerOfTwoTexturesSupported ? height : MathUtilities.nextPowerOfTwo(height);
		}

		@Override
		public int getTextureWidth() {
			return nonPowerOfTwoTexturesSupported ? width : MathUtilities.nextPowerOfTwo(width);
		}

		@Override
		public void load() {
			// Keeps load idempotent across its repeated calls.
			if ((data != null) || (preparedBitmap != null)) {
				return;
			}

			Bitmap bitmap = loadBitmap();
			format = pickGLFormat(bitmap, representation);
			type = pickGLType(bitmap, representation);
			width = bitmap.getWidth();
			height = bitmap.getHeight();

			// Only 4444, 565, and unsigned-byte RGBA or ALPHA can be drawn into a Bitmap, and only
			// when wider than one pixel; everything else, e.g. RGBA5551 (type 5_5_5_1) or L8
			// (LUMINANCE with unsigned byte), is packed by hand.
			if (((type != GLES10.GL_UNSIGNED_SHORT_4_4_4_4) && (type != GL10.GL_UNSIGNED_SHORT_5_6_5) && ((type != GL10.GL_UNSIGNED_BYTE) || ((format != GL10.GL_RGBA) && (format != GLES10.GL_ALPHA))))
					|| (width <= 1)) {
				data = createImageDataWithPowerOfTwoDimensionsFromBitmap(bitmap, representation);
			} else {
				Bitmap.Config config;
				// Picks the Bitmap.Config whose pixel layout matches the chosen GL type; ARGB_8888
				// remains for unsigned-byte RGBA.
				if (type == GLES10.GL_UNSIGNED_SHORT_4_4_4_4) {
					config = Bitmap.Config.ARGB_4444;
				} else if (type == GL10.GL_UNSIGNED_SHORT_5_6_5) {
					config = Bitmap.Config.RGB_565;
				} else if ((type == GL10.GL_UNSIGNED_BYTE) && (format == GLES10.GL_ALPHA)) {
					config = Bitmap.Config.ALPHA_8;
				} else {
					config = Bitmap.Config.ARGB_8888;
				}
				// The target bitmap has the texture dimensions, so any power-of-two padding
				// becomes part of the uploaded image, with the source drawn at the top-left.
				preparedBitmap = Bitmap.createBitmap(getTextureWidth(), getTextureHeight(), config);
				// Density 0 is Bitmap.DENSITY_NONE, which keeps Canvas from rescaling the source
				// when it is drawn in; failures are ignored and leave the default density.
				if (setDensity != null) {
					try {
						setDensity.invoke(preparedBitmap, 0);
					} catch (Exception e) {
						// Ignore
					}
				}
				Canvas c = new Canvas(preparedBitmap);
				if (type != GL10.GL_UNSIGNED_SHORT_5_6_5) {
					// Clear to transparent; RGB565 has no alpha channel.
					c.drawARGB(0, 0, 0, 0);
				}
				c.drawBitmap(bitmap, 0, 0, null);
			}
			// Both branches are done with the source bitmap here, so the subclass hook may release
			// it.
			unloadBitmap(bitmap);
		}

		@Override
		public void unload() {
			// Only the pixel data is dropped; width, height, format and type stay so
			// getTextureBytes keeps answering after unload.
			data = null;
			preparedBitmap = null;

		}
	}

	/**
	 * Decodes a named image through the shared ResourceLoader and recycles it after conversion.
	 */
	private static class BitmapFileTextureDataProvider extends BitmapTextureDataProvider {
		private String imageName;

		public BitmapFileTextureDataProvider(int representation, String imageName) {
			super(representation);
			this.imageName = imageName;
		}

		@Override
		protected Bitmap loadBitmap() {
			Bitmap bitmap = resourceLoader.loadBitmap(imageName);
			// Throwing lets performCreate's finally block clear the placeholder so waiting threads
			// wake up.
			if (bitmap == null) {
				throw new RuntimeException("The specified image file (" + imageName
						+ ") does not exist or could not be loaded.");
			}
			return bitmap;
		}

		@Override
		protected void unloadBitmap(Bitmap b) {
			b.recycle();
		}

	}

	/**
	 * Reads a paletted compressed texture file: the magic bytes "ctex", version byte 0, a level
	 * byte, width and height shorts, a bits-per-index byte of 4 or 8, a format byte 0 to 4, then
	 * the palette followed by the index data.
	 */
	private static class CompressedFileTextureDataProvider implements TextureDataProvider {
		private String imageName;

		/**
		 * copyTexture passes -level, the non-positive level form used for paletted compressed
		 * uploads.
		 */
		private int level;
		private int imageWidth;
		private int imageHeight;
		private int width;
		private int height;
		private byte data[];
		/**
		 * Same as data.length, but kept after unload so getTextureBytes still answers.
		 */
		private int dataLength;
		private int glType;

		public CompressedFileTextureDataProvider(String imageName) {
			this.imageName = imageName;
		}

		@Override
		public void copyTexture() {
			gl.glCompressedTexImage2D(GL10.GL_TEXTURE_2D, -level, glType, width, height, 0, data.length,
					ByteBuffer.wrap(data));
		}

		@Override
		public int getImageHeight() {
			return imageHeight;
		}

		@Override
		public int getImageWidth() {
			return imageWidth;
		}

		@Override
		public int getProviderBytes() {
			return 0;
		}

		@Override
		public int getTextureBytes() {
			return dataLength;
		}

		@Override
		public int getTextureHeight() {
			return height;
		}

		@Override
		public int getTextureWidth() {
			return width;
		}

		@Override
		public void load() {
			if (data != null) {
				return;
			}

			/* Read the file into memory */
			try {
				LittleEndianDataInputStream in = new LittleEndianDataInputStream(ResourceLoader.getInstance()
						.loadCompressedResource(imageName));
				// Each read() returns one byte, so the four comparisons check the magic in order.
				if ((in.read() != 'c') || (in.read() != 't') || (in.read() != 'e') || (in.read() != 'x')) {
					throw new IOException("Not a compressed texture file.");
				}
				int version = in.read();
				if (version != 0) {
					throw new IOException("Unsupported version: " + version);
				}
				level = in.read();
				imageWidth = in.readShort();
				imageHeight = in.readShort();
				// Padded to powers of two regardless of nonPowerOfTwoTexturesSupported, so a
				// non-power-of-two image makes performCreate pick ScalableTexture.
				width = MathUtilities.nextPowerOfTwo(imageWidth);
				height = MathUtilities.nextPowerOfTwo(imageHeight);
				byte bpp = in.readByte();
				byte format = in.readByte();
				// The message reports the padded width and height, not the stored image size.
				if (((bpp != 4) && (bpp != 8)) || (format > 4)) {
					throw new IOException("Illegal configuration: " + width + "x" + height + "@" + bpp + " bpp; format "
							+ format);
				}
				// Format bytes 0 to 4 select RGBA8, RGB8, R5G6B5, RGB5A1 and RGBA4 palettes, in
				// the 4-bit or 8-bit index variant.
				if (bpp == 4) {
					switch (format) {
					case 0:
						glType = GLES10.GL_PALETTE4_RGBA8_OES;
						break;
					case 1:
						glType = GLES10.GL_PALETTE4_RGB8_OES;
						break;
					case 2:
						glType = GLES10.GL_PALETTE4_R5_G6_B5_OES;
						break;
					case 3:
						glType = GLES10.GL_PALETTE4_RGB5_A1_OES;
						break;
					case 4:
						glType = GLES10.GL_PALETTE4_RGBA4_OES;
						break;
					}
				} else {
					switch (format) {
					case 0:
						glType = GLES10.GL_PALETTE8_RGBA8_OES;
						break;
					case 1:
						glType = GLES10.GL_PALETTE8_RGB8_OES;
						break;
					case 2:
						glType = GLES10.GL_PALETTE8_R5_G6_B5_OES;
						break;
					case 3:
						glType = GLES10.GL_PALETTE8_RGB5_A1_OES;
						break;
					case 4:
						glType = GLES10.GL_PALETTE8_RGBA4_OES;
						break;

					}
				}

				// Palette entry size follows the palette colour format: 4 bytes for RGBA8, 3 for
				// RGB8, 2 for the 16-bit formats.
				int bytesPerPaletteEntry;
				switch (format) {
				case 1:
					bytesPerPaletteEntry = 3;
					break;
				case 2:
				case 3:
				case 4:
					bytesPerPaletteEntry = 2;
					break;
				case 0:
				default:
					bytesPerPaletteEntry = 4;
					break;
				}

				// Palette then indices for the padded size. Example: 4 bits with format 2 on 64x64
				// gives 16*2 = 32 palette bytes plus (64*64*4/4+1)/2 = 2048 index bytes, 2080 in
				// all; 8 bits uses 256 entries and one byte per texel.
				int paletteSize = (1 << bpp) * bytesPerPaletteEntry;
				int paletteAndDataSize = (paletteSize + (width * height * bpp / 4 + 1) / 2);
				data = new byte[paletteAndDataSize];
				dataLength = paletteAndDataSize;
				// read may return fewer bytes than asked, so this loops until the buffer is full;
				// a negative count means end of stream.
				for (int bytesRead = 0; bytesRead < data.length;) {
					int len = in.read(data, bytesRead, data.length - bytesRead);
					if (len < 0) {
						throw new IOException("Unexpected end of file. (got only " + bytesRead + " of "
								+ data.length + " bytes)");
					}
					bytesRead += len;
				}
			} catch (IOException e) {
				// Read errors are logged rather than thrown, so the caller goes on with whatever
				// fields were set before the failure.
				System.err.println("Error loading texture \"" + imageName + "\": " + e);
				e.printStackTrace();
			}
		}

		@Override
		public void unload() {
			// Dimensions, glType and dataLength are kept so the texture can be reported on and
			// loaded again.
			data = null;
		}

	}

	/**
	 * Used when the image is smaller than its texture: bind scales the texture matrix so
	 * coordinates 0..1 cover only the image. Example: a 100x50 image in a 128x64 texture scales
	 * both axes by 0.78125.
	 */
	private static class ScalableTexture extends Texture2D {
		private float textureScaleX = 1;
		private float textureScaleY = 1;

		// Private constructor. Used to recreate the wrapper for a texture that
		// is still in the cache.
		private ScalableTexture(int textureName, TextureDataProvider provider, int width, int height,
				int bytesPerPixel, String myKey) {
			// Rebuilds a wrapper from a Pair, whose width and height are the image size, so the
			// scale is recomputed from their powers of two without touching the provider.
			super(textureName, provider, width, height, bytesPerPixel, myKey);
			int glWidth = MathUtilities.nextPowerOfTwo(width);
			int glHeight = MathUtilities.nextPowerOfTwo(height);
			textureScaleX = (float) width / glWidth;
			textureScaleY = (float) height / glHeight;
		}

		public ScalableTexture(String n, TextureDataProvider provider) {
			super(n, provider);
			// The super constructor has already loaded the provider, queued the texture and stored
			// the padded size; width and height are then replaced so getWidth and getHeight report
			// the image size.
			textureScaleX = (float) provider.getImageWidth() / provider.getTextureWidth();
			textureScaleY = (float) provider.getImageHeight() / provider.getTextureHeight();
			super.width = provider.getImageWidth();
			super.height = provider.getImageHeight();
			// Wrapping is always turned off on ScalableTextures.
			setTextureWrap(false);
		}

		@Override
		public void bind() {
			// glScalef multiplies the current texture matrix, and it does so on every bind even
			// when the texture is already bound, so each bind needs a matching unbind to reset it;
			// the matrix mode is left at MODELVIEW.
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glScalef(textureScaleX, textureScaleY, 1);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			if (this != lastTexture) {
				// Same lazy realization as Texture2D.bind, which also binds the new name and
				// updates lastTexture before the bind below.
				if (super.textureID == 0)
					super.realize();
				gl.glBindTexture(GL10.GL_TEXTURE_2D, super.textureID);
				lastTexture = this;
			}
		}

		@Override
		public void unbind() {
			// Resets the texture matrix so the scale from bind does not carry over to the next
			// texture drawn.
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}

		@Override
		public void unloadTexture() {
			// Restore the power-of-two texture dimensions before unloading.
			super.width = MathUtilities.nextPowerOfTwo(super.width);
			super.height = MathUtilities.nextPowerOfTwo(super.height);
			super.unloadTexture();
		}
	}

	/**
	 * Cache entry for one key. It keeps the GL name, size, bytes per pixel and provider apart from
	 * the weak wrapper reference, so the name can be deleted or a wrapper rebuilt after the
	 * Texture2D is collected; isPlaceholder is true while performCreate is still building it.
	 */
	private static final class Pair {
		private int textureID;
		private int width;
		private int height;
		private int bytesPerPixel;
		private WeakReference texture2DReference;
		public boolean isPlaceholder;
		private TextureDataProvider dataProvider;

		/**
		 * Pass in a texture to create a real mapping for this name to a
		 * texture. Pass in null to create a placeholder. This is used to
		 * prevent multiple threads from attempting to load the same texture at
		 * the same time.
		 */
		public Pair(String key, Texture2D texture) {
			if (texture != null) {
				textureID = texture.textureID;
				texture2DReference = new WeakReference(texture);
				width = texture.getWidth();
				height = texture.getHeight();
				bytesPerPixel = texture.getBytesPerPixel();
			} else {
				isPlaceholder = true;
			}
		}

		public int getBytesPerPixel() {
			return bytesPerPixel;
		}

		public TextureDataProvider getDataProvider() {
			return dataProvider;
		}

		public int getHeight() {
			return height;
		}

		public Texture2D getTexture() {
			// Null for a placeholder or once the wrapper has been collected.
			return texture2DReference == null ? null : (Texture2D) texture2DReference.get();
		}

		public int getTextureID() {
			return textureID;
		}

		public int getWidth() {
			return width;
		}

		/**
		 * Also clears the placeholder flag; performCreate calls this under the Pair's monitor and
		 * then calls notifyAll to wake waiters.
		 */
		public void setTexture(Texture2D tex) {
			texture2DReference = new WeakReference(tex);
			textureID = tex.textureID;
			width = tex.getWidth();
			height = tex.getHeight();
			isPlaceholder = false;
			bytesPerPixel = tex.getBytesPerPixel();
			dataProvider = tex.provider;
		}
	}

	/**
	 * Maps keys ("file:", "custom:" or "junk:" plus a name) to Pair; compound operations lock on
	 * this table.
	 */
	private static Hashtable textureCache = new Hashtable();

	/**
	 * Textures waiting for their GL name, filled by the constructor and load and drained by
	 * realizeDeferredLoadTextures on the GL thread.
	 */
	private static Vector deferredLoadTextures = new Vector();
	/**
	 * GL names released by unloadTexture off the renderer thread, deleted later by
	 * realizeDeferredLoadTextures.
	 */
	private static IntVector texturesToBeDeleted = new IntVector();

	/**
	 * Running estimate of texture memory; the two limits below are off when zero.
	 */
	private static int textureBytes;
	private static int maximumTextureBytes;
	private static int criticalTextureBytes;

	/**
	 * Each reload request takes a new ID and a running reload thread stops once the ID has moved
	 * on; reloadThreadRunning lets only one such thread run at a time.
	 */
	private static int runningReloadThreadID;
	private static boolean reloadThreadRunning;

	// Bitmap.setDensity, looked up reflectively; stays null where it is unavailable
	private static Method setDensity;
	static {
		try {
			setDensity = Bitmap.class.getMethod("setDensity", int.class);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
			// Ignore
		}
	}

	/**
	 * Resolved once when the class is initialized and shared by all file providers.
	 */
	private static ResourceLoader resourceLoader = ResourceLoader.getInstance();
	/**
	 * Used for both minification and magnification in realize, so a change affects only textures
	 * realized afterwards.
	 */
	private static int filter = GL10.GL_LINEAR;

	private TextureDataProvider provider;
	/**
	 * When false, dimensions are padded to powers of two, and images that don't fill their texture
	 * get ScalableTexture.
	 */
	private static boolean nonPowerOfTwoTexturesSupported;
	/**
	 * Cache key; realize looks up the Pair with it and unloadTexture removes the entry with it.
	 */
	String myKey;

	/** The GL context being used. Call Texture2D.initializeWithGL() with this. */
	private static GL10 gl;

	/**
	 * Last wrapper bound, so bind can skip a redundant glBindTexture; realize also sets it when it
	 * binds the new name.
	 */
	private static Texture2D lastTexture;

	/**
	 * Wraps an existing GL name for a cached entry without loading or queuing anything.
	 */
	private Texture2D(int textureID, TextureDataProvider provider, int width, int height, int bytesPerPixel, String key) {
		this.textureID = textureID;
		this.provider = provider;
		myKey = key;
		this.width = width;
		this.height = height;
		this.bytesPerPixel = bytesPerPixel;
	}

	/**
	 * Internal constructor. This is called by performCreate().
	 */
	public Texture2D(String n, TextureDataProvider provider) {
		// The provider is loaded here because the texture dimensions are needed at once; the
		// upload itself waits for the GL thread.
		this.provider = provider;
		myKey = n;
		this.provider.load(); // We need the dimensions right away
		width = this.provider.getTextureWidth();
		height = this.provider.getTextureHeight();
		// With non-power-of-two support, any side that isn't a power of two switches to clamp;
		// since no name exists yet, setTextureWrap only stores the mode.
		if (nonPowerOfTwoTexturesSupported) {
			if (!MathUtilities.isPowerOfTwo(width) || !MathUtilities.isPowerOfTwo(height)) {
				setTextureWrap(false);
			}
		}
		scheduleDeferredTextureRealization(this);
	}

	public static void contextLost() {
		System.out.println("Actually calling Texture2D.contextLost() on blackberry! Is that really necessary? (never used to be...)");
		// Locks the cache and then the queue, the same order as realizeDeferredLoadTextures;
		// queued wrappers are dropped because the reload thread queues the live ones again.
		synchronized (textureCache) {
			synchronized (deferredLoadTextures) {
				deferredLoadTextures.removeAllElements();
			}

			Enumeration e = textureCache.keys();
			int bytesBefore = textureBytes;
			int permanentlyLostBytes = 0;
			int permanentlyLostTextures = 0;
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				Pair p = (Pair) textureCache.get(key);
				// Bytes assumed for the padded upload, e.g. a 100x50 entry at 2 bytes per pixel
				// counts 128*64*2 = 16384; a placeholder has 0 bytes per pixel and counts nothing.
				int quantity = MathUtilities.nextPowerOfTwo(p.getWidth()) * MathUtilities.nextPowerOfTwo(p.getHeight())
						* p.getBytesPerPixel();
				textureBytes -= quantity;

				if (p.isPlaceholder) {
					continue;
				}
				Texture2D t = p.getTexture();
				if (t == null) {
					// There was a texture but it has been GC'd
					textureCache.remove(key);
					// A collected wrapper's entry is removed outright, together with the bytes its
					// provider still holds.
					textureBytes -= p.getDataProvider().getProviderBytes();
					permanentlyLostBytes += quantity;
					permanentlyLostBytes += p.getDataProvider().getProviderBytes();
					permanentlyLostTextures++;
				} else {
					// Zeroing the names makes the next bind realize a fresh one; bytesPerPixel 0
					// keeps later counts at zero until realize sets it again.
					p.textureID = 0;
					p.bytesPerPixel = 0;
					t.textureID = 0;
				}
			}

			System.out.println("Went from " + bytesBefore + " to " + textureBytes + ". Permanently deleted "
					+ permanentlyLostBytes + " bytes in " + permanentlyLostTextures + " textures; the rest will be reloaded.");

			// Runs while the cache lock is still held; the reload itself happens on a separate
			// thread.
			reloadAllCachedTextures(); 
		}
	}

	
	/**
	 * Reads the bitmap as ARGB ints with a row stride of width, resolves AUTO from hasAlpha and
	 * packs into the padded GL layout, or into the exact size with non-power-of-two support.
	 */
	private static byte[] createImageDataWithPowerOfTwoDimensionsFromBitmap(Bitmap image, int representation) {
		int width, height;
		int glWidth, glHeight;
		width = image.getWidth();
		height = image.getHeight();
		if (!nonPowerOfTwoTexturesSupported) {
			glWidth = MathUtilities.nextPowerOfTwo(width);
			glHeight = MathUtilities.nextPowerOfTwo(height);
		} else {
			glWidth = width;
			glHeight = height;
		}

		// Needs four bytes per source pixel on top of the packed output.
		int intData[] = new int[width * height];
		image.getPixels(intData, 0, width, 0, 0, width, height);
		if (representation == AUTO) {
			if (image.hasAlpha()) {
				representation = TRANSPARENT;
			} else {
				representation = OPAQUE;
			}
		}
		int glFormat = pickGLFormat(image, representation);
		int glType = pickGLType(image, representation);
		return packIntToShort(intData, glFormat, glType, width, height, glWidth, glHeight);
	}

	/**
	 * Key "custom:" plus s matches getTextureForKey(s); if that key is already cached, the cached
	 * texture is returned and b is not used.
	 */
	public static Texture2D createTextureFromBitmap(final Bitmap b, String s) {
		TextureDataProvider d = new BitmapTextureDataProvider(AUTO) {

			@Override
			protected Bitmap loadBitmap() {
				return b;
			}

		};
		return performCreate("custom:" + s, d);
	}

	static Texture2D createTextureFromFile(String filename) {
		return createTextureFromFile(filename, AUTO);
	}

	/**
	 * The key omits the representation, so whichever representation first created a file's texture
	 * is reused by later requests; names ending in "ctx" use the compressed reader.
	 */
	static Texture2D createTextureFromFile(String filename, int representation) {
		String key = ("file:" + filename);
		TextureDataProvider provider;
		if (filename.endsWith("ctx")) {
			provider = new CompressedFileTextureDataProvider(filename);
		} else {
			provider = new BitmapFileTextureDataProvider(representation, filename);
		}
		return performCreate(key, provider);
	}

	/**
	 * A null options dictionary, or a missing "format" entry, leaves AUTO.
	 */
	static Texture2D createTextureFromFile(String filename, LayoutDictionary options) {
		int format = AUTO;
		if (options != null) {
			format = getFormatFromString(options.getString("format"));
		}

		return createTextureFromFile(filename, format);
	}
	
	public static Texture2D createThrowawayTextureFromBitmap(final Bitmap image) {
		// Keyed on the bitmap's hashCode, so two bitmaps with equal hash codes share one cache
		// entry.
		Texture2D t = performCreate("junk:" + image.hashCode(), new BitmapTextureDataProvider(AUTO) {

			@Override
			protected Bitmap loadBitmap() {
				return image;
			}

		});
		return t;
	}

	/**
	 * The bytes must already be in GL layout for format and type at dataWidth by dataHeight; load
	 * and unload do nothing, so the provider keeps imageData and reports it as provider bytes.
	 */
	public static Texture2D createThrowawayTextureFromData(final byte[] imageData, final int width, final int height,
			final int dataWidth, final int dataHeight, final int format, final int type) {
		String key = "junk:" + imageData.hashCode();
		// Counted here before any upload; realize adds the uploaded bytes separately.
		textureBytes += imageData.length;

		return performCreate(key, new TextureDataProvider() {

			@Override
			public int getTextureWidth() {
				return dataWidth;
			}

			@Override
			public int getTextureHeight() {
				return dataHeight;
			}

			@Override
			public int getImageWidth() {
				return width;
			}

			@Override
			public int getImageHeight() {
				return height;
			}

			@Override
			public int getProviderBytes() {
				return imageData.length;
			}

			@Override
			public void copyTexture() {
				// Uploads at dataWidth by dataHeight; when these differ from width and height,
				// performCreate picks ScalableTexture.
				gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, dataWidth, dataHeight, 0, format, type,
						ByteBuffer.wrap(imageData));
			}

			@Override
			public int getTextureBytes() {
				return dataWidth * dataHeight * getOutputBytesPerPixel(format, type);
			}

			@Override
			public void load() {

			}

			@Override
			public void unload() {
				
			}

		});
	}

	/**
	 * Deletes the OpenGL textures of all cache entries whose Texture2D objects
	 * have been garbage collected.
	 */
	public static void deleteUnusedTextures() {
		// Keys are collected first and removed in a second pass, so entries are not removed while
		// the enumeration is being walked.
		synchronized (textureCache) {
			Enumeration e = textureCache.keys();
			Vector keysToRemove = null;
			while (e.hasMoreElements()) {
				String k = (String) e.nextElement();
				Pair p = (Pair) textureCache.get(k);
				// Placeholders are still being created and have no wrapper yet, so they are
				// skipped.
				if (!p.isPlaceholder && p.getTexture() == null) {
					if (keysToRemove == null) {
						keysToRemove = new Vector();
					}
					keysToRemove.addElement(k);
				}
			}

			if (keysToRemove != null) {
				int bytesOriginally = textureBytes;
				int numTextures = keysToRemove.size();
				int[] namesToDelete = new int[numTextures];
				for (int i = 0; i < numTextures; i++) {
					String k = (String) keysToRemove.elementAt(i);
					Pair p = (Pair) textureCache.remove(k);
					namesToDelete[i] = p.getTextureID();
					int bytes = textureBytes;
					// Same byte formula as contextLost, plus the bytes still held by the provider.
					int quantity = MathUtilities.nextPowerOfTwo(p.getWidth()) * MathUtilities.nextPowerOfTwo(p.getHeight()) * p.getBytesPerPixel();
					bytes -= quantity;
					bytes -= p.getDataProvider().getProviderBytes();
					textureBytes = bytes;
				}
				// Calls GL directly, so this must run on the GL thread; a single call frees all
				// names, and GL ignores a name of 0 for entries never realized.
				gl.glDeleteTextures(numTextures, namesToDelete, 0);
				System.out.println("Deleted " + numTextures + " unused textures. (" + bytesOriginally + " -> "
						+ textureBytes + " bytes in use; " + (bytesOriginally - textureBytes) + " bytes deleted)");
			} else {
				System.out.println("No unused textures found. (" + textureBytes + " bytes in use)");
			}
		}

	}

	/**
	 * Order matters: collecting garbage first makes dead wrappers visible to deleteUnusedTextures,
	 * which runs if above the maximum. Example: critical 8 MB, maximum 4 MB, 9 MB in use leads to
	 * GC, deletion and, if still above 8 MB, a dump.
	 */
	private static final void deleteUnusedTexturesIfNecessary() {
		if (criticalTextureBytes != 0 && textureBytes > criticalTextureBytes) {
			System.out.println("WARNING: Critical limit exceeded: " + textureBytes + " bytes in use.");
			System.gc();
		}

		if (maximumTextureBytes != 0 && textureBytes > maximumTextureBytes) {
			deleteUnusedTextures();
		}

		if (criticalTextureBytes != 0 && textureBytes > criticalTextureBytes) {
			System.out
					.println("Still over critical limit after cleaning unused textures. May be a leak. Dumping "
							+ textureCache.size() + " textures in use:");
			dumpCacheContents();
		}
	}

	/**
	 * Prints each entry's padded byte estimate, including provider bytes, then the running total.
	 */
	public static void dumpCacheContents() {
		synchronized (textureCache) {
			Enumeration e = textureCache.keys();
			while (e.hasMoreElements()) {
				Object k = e.nextElement();
				Pair p = (Pair) textureCache.get(k);
				TextureDataProvider d = p.getDataProvider();
				int bytes = MathUtilities.nextPowerOfTwo(p.getWidth()) * MathUtilities.nextPowerOfTwo(p.getHeight())
						* p.getBytesPerPixel();
				bytes += p.getDataProvider().getProviderBytes();

				System.out.println("\t" + bytes + " (" + p.getWidth() + "x" + p.getHeight() + "x"
						+ p.getBytesPerPixel() + ") :" + k
						+ (d.getProviderBytes() == 0 ? "" : " (includes " + d.getProviderBytes() + " bytes in provider)"));

			}
			System.out.println(textureBytes + " bytes in use in textures");
		}
	}

	/**
	 * Get the amount of memory that will trigger an automatic call to
	 * deleteUnusedTextures() when a new texture is created. Default is 0.
	 */
	public static int getAutoDeleteUnusedTexturesByteLimit() {
		return maximumTextureBytes;
	}

	/**
	 * Get the limit at which deleteUnusedTextures and System.GC() will
	 * automatically be called, or 0 if these are not being called
	 * automatically.
	 */
	public static int getAutoGCAndDeleteUnusedTexturesByteLimit() {
		return criticalTextureBytes;
	}

	private int getBytesPerPixel() {
		return bytesPerPixel;
	}

	public static int getFilter() {
		return filter;
	}

	/**
	 * Converts a string like "RGB565" (as could be specified in a LayoutTool
	 * view for example) to the corresponding representation constant. If there
	 * is no specified or recognized format, AUTO is returned.
	 */
	public static int getFormatFromString(String optionString) {
		if (optionString == null) {
			return AUTO;
		}

		// Interning lets the == comparisons below match equal text; matching is case-sensitive.
		optionString = optionString.intern();
		if (optionString == "opaque") {
			return OPAQUE;
		} else if (optionString == "RGBA5551") {
			return RGBA5551;
		} else if (optionString == "RGB565") {
			return RGB565;
		} else if (optionString == "RGBA4444") {
			return RGBA4444;
		} else if (optionString == "A8") {
			return A8;
		} else if (optionString == "AL88") {
			return AL88;
		} else if (optionString == "L8") {
			return L8;
		} else if (optionString == "transparent") {
			return TRANSPARENT;
		} else if (optionString == "auto") {
			return AUTO;
		} else if (optionString == "RGB888") {
			// Since OPAQUE equals RGB565 and TRANSPARENT equals RGBA4444, "RGB888" and "RGBA8888"
			// resolve to 565 and 4444 packing.
			return OPAQUE;
		} else if (optionString == "RGBA8888") {
			return TRANSPARENT;
		} else {
			System.err.println("Unrecognized format string: \"" + optionString + "\"");
			return AUTO;
		}
	}

	/**
	 * Unsigned byte gives 3 for RGB, 4 for RGBA, 2 for luminance-alpha and 1 for the
	 * single-channel formats; every packed 16-bit type gives 2.
	 */
	private static int getOutputBytesPerPixel(int glFormat, int glType) {
		if (glType == GL10.GL_UNSIGNED_BYTE) {
			if (glFormat == GL10.GL_RGB) {
				return 3;
			} else if (glFormat == GL10.GL_RGBA) {
				return 4;
			} else if (glFormat == GLES10.GL_LUMINANCE_ALPHA) {
				return 2;
			} else {
				return 1;
			}
		} else {
			return 2;
		}
	}

	public static int getTextureBytes() {
		return textureBytes;
	}

	/**
	 * Holds the cache lock while waiting on a placeholder's monitor; performCreate finishes under
	 * the Pair monitor alone, so the creator can still wake the waiter.
	 */
	private static Texture2D getTextureForActualKey(String key) {
		Texture2D t = null;
		synchronized (textureCache) {
			Pair p = (Pair) textureCache.get(key);
			if (p != null) {
				if (p.isPlaceholder) {
					synchronized (p) {
						while (p.isPlaceholder) {
							try {
								p.wait();
							} catch (InterruptedException e) {
								// Ignore
							}
						}
					}
				}
				t = p.getTexture();
				// The wrapper was collected but its GL name survives, so a new wrapper is built
				// around the same name; with a zero name the entry is dropped and the caller
				// creates it again.
				if (t == null) {
					int textureID = p.getTextureID();
					if (textureID != 0) {
						int tWidth = p.getWidth(), tHeight = p.getHeight();

						// The Pair stores image size, so non-power-of-two sizes without support
						// mean the texture was a ScalableTexture and is rebuilt as one.
						if (nonPowerOfTwoTexturesSupported
								|| (MathUtilities.isPowerOfTwo(tWidth) && MathUtilities.isPowerOfTwo(tHeight))) {
							t = new Texture2D(textureID, p.getDataProvider(), tWidth, tHeight, p.getBytesPerPixel(),
									key);
						} else {
							t = new ScalableTexture(textureID, p.getDataProvider(), tWidth, tHeight, p
									.getBytesPerPixel(), key);
						}
						// Registers the new wrapper weakly so later lookups reuse it.
						p.setTexture(t);
					} else {
						textureCache.remove(key);
					}
				}
			}
		}
		return t;
	}

	public static Texture2D getTextureForKey(String n) {
		// Uses the same "custom:" prefix as createTextureFromBitmap.
		return getTextureForActualKey("custom:" + n);
	}

	/**
	 * Must be called before anything that reaches the GL, such as bind, realize or
	 * deleteUnusedTextures.
	 */
	public static void initializeWithGL(GL10 g) {
		gl = g;
	}

	/**
	 * Called from the reload thread; only an unrealized texture reloads its provider and goes back
	 * on the queue, and holding this monitor orders it against name generation in realize.
	 */
	private void load() {
		synchronized (this) {
			if (textureID == 0) {
				provider.load();
				scheduleDeferredTextureRealization(this);
			}
		}
	}

	/**
	 * Converts ARGB pixel data into the byte layout OpenGL expects for the
	 * given format and type. The result is padded to the given dimensions by
	 * repeating the last column and the last row of the image.
	 */
	private static byte[] packIntToShort(int[] intData, int glFormat, int glType, int width, int height,
			int glWidthPowerOfTwo, int glHeightPowerOfTwo) {
		byte[] byteData;
		int bpp = getOutputBytesPerPixel(glFormat, glType);

		// Odd widths get one extra byte column of row stride, e.g. 33 becomes 34; every row starts
		// at y times this stride times bpp.
		if (glWidthPowerOfTwo % 2 == 1) {
			++glWidthPowerOfTwo;
		}

		byteData = new byte[glWidthPowerOfTwo * glHeightPowerOfTwo * bpp];

		switch (glFormat) {
		case GLES10.GL_ALPHA:
			if (glType == GL10.GL_UNSIGNED_BYTE) {
				for (int y = 0, intoff = 0, shdoff = 0; y < height; y++, intoff = y * width, shdoff = y
						* glWidthPowerOfTwo)
					for (int x = 0; x < width; x++) {
						// Keeps only the top byte of each ARGB int.
						byteData[shdoff + x] = (byte) (intData[intoff + x] >>> 24);
					}
			} else {
				System.err.println("Unsupported type for GL_ALPHA: " + glType);
				return null;
			}
			break;

		case GL10.GL_RGB:
			if (glType == GL10.GL_UNSIGNED_SHORT_5_6_5) {
				for (int y = 0, intoff = 0, shortoff = 0; y < height; y++, intoff = y * width, shortoff = y
						* glWidthPowerOfTwo * 2)
					for (int x = 0; x < width; x++) {
						// Byte index x*2+1 is the high byte of the little-endian 16-bit pixel.
						// Example: opaque red 0xFFFF0000 gives high 0xF8 and low 0x00, i.e.
						// 0xF800.
						byteData[shortoff + x * 2 + 1] = (byte) (((intData[intoff + x] >>> 16) & 0xF8) | ((intData[intoff
								+ x] >>> 13) & 0x7));
						byteData[shortoff + x * 2] = (byte) (((intData[intoff + x] >>> 3) & 0x1F) | ((intData[intoff
								+ x] >>> 5) & 0xE0));
					}
			} else {
				System.err.println("Unsupported type for GL_RGB: " + glType);
				return null;
			}
			break;

		case GL10.GL_RGBA:
			switch (glType) {
			case GLES10.GL_UNSIGNED_SHORT_4_4_4_4:
				for (int y = 0, intoff = 0, shortoff = 0; y < height; y++, intoff = y * width, shortoff = y
						* glWidthPowerOfTwo * 2)
					for (int x = 0; x < width; x++) {
						// Premultiplies by alpha: multiplier is the top alpha nibble plus one (1
						// to 16), and each colour nibble times it keeps the top four bits.
						// Example: 0x80FFFFFF gives 0x8888, opaque white gives 0xFFFF.
						int multiplier = (intData[intoff + x] >>> 28) + 1;
						byteData[shortoff + x * 2 + 1] = (byte) (((intData[intoff + x] >>> 20) & 0xF) * multiplier & 0xF0 | (((intData[intoff
								+ x] & 0xF000) * multiplier) >>> 16));
						byteData[shortoff + x * 2] = (byte) (((intData[intoff + x] >>> 4) & 0xF) * multiplier & 0xF0 | ((intData[intoff
								+ x] >>> 28) & 0xF));
					}
				break;
			case GLES10.GL_UNSIGNED_SHORT_5_5_5_1:
				for (int y = 0, intoff = 0, shortoff = 0; y < height; y++, intoff = y * width, shortoff = y
						* glWidthPowerOfTwo * 2)
					for (int x = 0; x < width; x++) {
						// Pixels with alpha below 128 become 0x0000; others keep 5 bits of each
						// colour with alpha bit 1, e.g. opaque red 0xFFFF0000 gives 0xF801.
						int negativeAlpha = -(intData[intoff + x] >>> 31); /* All bits set if the top alpha bit is set, else zero */
						byteData[shortoff + x * 2 + 1] = (byte) (((intData[intoff + x] >>> 16) & 0xF8 | ((intData[intoff
								+ x] >>> 13) & 0x7)) & negativeAlpha);
						byteData[shortoff + x * 2] = (byte) ((((intData[intoff + x] >>> 5) & 0xC0 | ((intData[intoff
								+ x] >>> 2) & 0x3E) | 0x1) & negativeAlpha));
					}
				break;
			default:
				System.err.println("Unsupported type for GL_RGBA: " + glType);
				return null;
			}
			break;

		case GLES10.GL_LUMINANCE:
			if (glType == GL10.GL_UNSIGNED_BYTE) {
				for (int y = 0, intoff = 0, shdoff = 0; y < height; y++, intoff = y * width, shdoff = y
						* glWidthPowerOfTwo)
					for (int x = 0; x < width; x++) {
						/* This formula scales luminance up to 255 */
						byteData[shdoff + x] = (byte) ((((intData[intoff + x] >>> 16) & 0xFF)
								+ ((intData[intoff + x] >>> 8) & 0xFF) + (intData[intoff + x] & 0xFF) + 3) * 85 >>> 8);
					}
			} else {
				System.err.println("Unsupported type for GL_LUMINANCE: " + glType);
				return null;
			}
			break;

		case GLES10.GL_LUMINANCE_ALPHA:
			if (glType == GL10.GL_UNSIGNED_BYTE) {
				for (int y = 0, intoff = 0, shortoff = 0; y < height; y++, intoff = y * width, shortoff = y
						* glWidthPowerOfTwo * 2)
					for (int x = 0; x < width; x++) {
						// Luminance is premultiplied by alpha+1 and stored first, alpha second;
						// white at alpha 255 gives 65280*256 >>> 16 = 255, and at alpha 0 gives 0.
						int alpha = (intData[intoff + x] >>> 24);
						byteData[shortoff + x * 2] = (byte) (((intData[intoff + x] >>> 16 & 0xFF)
								+ (intData[intoff + x] >>> 8 & 0xFF) + (intData[intoff + x] & 0xFF) + 3) * 85
								* (alpha + 1) >>> 16);
						byteData[shortoff + x * 2 + 1] = (byte) alpha;
					}
			} else {
				System.err.println("Unsupported type for GL_LUMINANCE_ALPHA: " + glType);
				return null;
			}
			break;

		// Any unsupported combination returns null instead of a buffer.
		default:
			System.err.println("Unsupported format: " + glFormat);
			return null;
		}

		/* Fill in to power of two */
		if (glHeightPowerOfTwo > height) {
			// Copies the last image row into the single row just below it; padding rows further
			// down stay zero. Example: 100x50 in 128x64 copies row 49 to row 50.
			System.arraycopy(byteData, (height - 1) * glWidthPowerOfTwo * bpp, byteData, glWidthPowerOfTwo * height
					* bpp, width * bpp);
		}

		if (glWidthPowerOfTwo > width) {
			// Repeats the last pixel of every row, including the copied row, into one extra
			// column, so linear filtering at the right and bottom image edges blends with a copy
			// of the edge rather than with zeroed padding.
			for (int y = 0, beyondOffset = width * bpp; y < ((glHeightPowerOfTwo > height) ? height + 1 : height); y++, beyondOffset = (y
					* glWidthPowerOfTwo + width)
					* bpp)
				for (int x = 0; x < bpp; x++)
					byteData[beyondOffset + x] = byteData[beyondOffset + x - bpp];
		}
		return byteData;
	}

	private static Texture2D performCreate(String key, TextureDataProvider dp) {
		boolean doCreate = false;
		Texture2D texture = null;
		Pair pair = null;
		// The lookup and the placeholder insert happen under one lock, so only one thread creates
		// a given key and others wait on the placeholder.
		synchronized (textureCache) {
			texture = getTextureForActualKey(key);
			if (texture == null) {
				doCreate = true;
				pair = new Pair(key, null);
				pair.dataProvider = dp;
				textureCache.put(key, pair);
			}
		}

		if (doCreate) {
			try {
				// Loading runs outside the cache lock so other keys are not blocked while this
				// image is read.
				dp.load();
				// Matching sizes need no coordinate scaling; otherwise ScalableTexture maps
				// coordinates onto the image part of the texture.
				if (dp.getImageHeight() == dp.getTextureHeight() && dp.getImageWidth() == dp.getTextureWidth()) {
					texture = new Texture2D(key, dp);
				} else {
					texture = new ScalableTexture(key, dp);
				}
			} finally {
				// Runs even if loading throws: the placeholder is cleared without a texture, so a
				// waiter finds a zero name, removes the entry and builds it again.
				synchronized (pair) {
					if (texture != null) {
						pair.setTexture(texture);
					} else {
						pair.isPlaceholder = false;
					}
					pair.notifyAll();
				}
			}
		}

		return texture;

	}

	/**
	 * AUTO picks RGBA for bitmaps with alpha and RGB otherwise; the aliases in the constants mean
	 * RGBA4444 also lands in the TRANSPARENT case here.
	 */
	private static int pickGLFormat(Bitmap image, int representation) {
		int glFormat;
		switch (representation) {
		case TRANSPARENT:
		case RGBA5551:
		case RGBA8888:
			glFormat = GL10.GL_RGBA;
			break;
		case OPAQUE:
		case RGB888:
			glFormat = GL10.GL_RGB;
			break;
		case AL88:
			glFormat = GLES10.GL_LUMINANCE_ALPHA;
			break;
		case L8:
			glFormat = GLES10.GL_LUMINANCE;
			break;
		case A8:
			glFormat = GLES10.GL_ALPHA;
			break;
		case AUTO:
		default:
			if (image.hasAlpha()) {
				glFormat = GL10.GL_RGBA;
			} else {
				glFormat = GL10.GL_RGB;
			}
		}
		return glFormat;
	}

	/**
	 * AUTO picks 4444 for bitmaps with alpha and 565 otherwise, matching pickGLFormat's choice of
	 * RGBA or RGB.
	 */
	private static int pickGLType(Bitmap image, int representation) {
		int glType;
		switch (representation) {
		case RGBA4444:
			glType = GLES10.GL_UNSIGNED_SHORT_4_4_4_4;
			break;
		case RGBA5551:
			glType = GLES10.GL_UNSIGNED_SHORT_5_5_5_1;
			break;
		case RGBA8888:
		case L8:
		case AL88:
		case A8:
		case RGB888:
			glType = GL10.GL_UNSIGNED_BYTE;
			break;
		case RGB565:
			glType = GL10.GL_UNSIGNED_SHORT_5_6_5;
			break;
		case AUTO:
		default:
			if (image.hasAlpha()) {
				glType = GLES10.GL_UNSIGNED_SHORT_4_4_4_4;
			} else {
				glType = GL10.GL_UNSIGNED_SHORT_5_6_5;
			}
		}
		return glType;
	}

	/**
	 * Must run on the GL thread; it generates the name, uploads the provider data and records the
	 * name in the Pair so a rebuilt wrapper can reuse it.
	 */
	private void realize() {
		synchronized (this) {
			// Unable to run off of renderer thread
			gl.glGenTextures(1, GENERATED_TEXTURES, 0);
			textureID = GENERATED_TEXTURES[0];
		}

		// A zero name leaves the texture unrealized, so the next bind tries again.
		if (textureID == 0) {
			System.err.println("Error creating texture (perhaps the context was lost during rendering?)");
		} else {
			// Checks the memory limits before this upload adds its bytes.
			deleteUnusedTexturesIfNecessary();
			// Reloads data the provider may have dropped after an earlier upload; this is a no-op
			// when it is still loaded.
			provider.load();
			
			// copyTexture writes into the bound texture, so binding comes first; setting
			// lastTexture keeps bind from binding it again.
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
			lastTexture = this;

			int glWidth = provider.getTextureWidth();
			int glHeight = provider.getTextureHeight();

			provider.copyTexture();

			// Read before unload so the count reflects the uploaded data.
			int bytes = provider.getTextureBytes();
			provider.unload();
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, textureWrap);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, textureWrap);
			// Example: a 64x32 upload of 4096 bytes gives 2 bytes per pixel.
			bytesPerPixel = (bytes / (glWidth * glHeight));
			textureBytes += bytes;

			synchronized (textureCache) {
				// Lets getTextureForActualKey rebuild a wrapper around this name after this one is
				// collected.
				Pair p = (Pair) textureCache.get(myKey);
				p.textureID = textureID;
				p.bytesPerPixel = bytesPerPixel;
			}

		}
	}

	/**
	 * Meant to be called on the GL thread; binding then unbinding each queued texture realizes it
	 * and resets any scale a ScalableTexture applied.
	 */
	public static void realizeDeferredLoadTextures() {
		// A quick size check outside the locks avoids locking when nothing is queued.
		if (deferredLoadTextures.size() > 0) {
			synchronized (textureCache) {
				synchronized (deferredLoadTextures) {
					int count = deferredLoadTextures.size();
					for (int i = 0; i < count; i++) {
						Texture2D t = (Texture2D) deferredLoadTextures.elementAt(i);
						t.bind();
						t.unbind();
					}
					deferredLoadTextures.removeAllElements();
				}
			}
		}

		// Frees in one call the names queued by unloadTexture off the renderer thread.
		if (texturesToBeDeleted.size() > 0) {
			synchronized (texturesToBeDeleted) {
				int count = texturesToBeDeleted.size();
				int[] names = new int[count];
				for (int i = 0; i < count; i++) {
					names[i] = texturesToBeDeleted.elementAt(i).intValue();
				}
				gl.glDeleteTextures(count, names, 0);
				texturesToBeDeleted.removeAllElements();
			}
		}
	}

	/**
	 * Snapshots the Pairs, sorts them by area with the largest first (128x128 before 64x64), and
	 * reloads them on a background thread.
	 */
	private static void reloadAllCachedTextures() {
		final Vector texturesToReload = new Vector();
		Enumeration e = textureCache.elements();
		while (e.hasMoreElements()) {
			texturesToReload.addElement(e.nextElement());
		}

		Collections.sort(texturesToReload, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				Pair pair1 = (Pair) o1;
				Pair pair2 = (Pair) o2;

				int size1 = pair1.getWidth() * pair1.getHeight();
				int size2 = pair2.getWidth() * pair2.getHeight();
				if (size1 < size2) {
					return 1;
				} else if (size2 < size1) {
					return -1;
				} else {
					return 0;
				}
			}

		});

		final int myID;

		// A new request takes a fresh ID, which makes any running reload thread stop at its next
		// texture, then waits for that thread to finish before starting its own.
		synchronized (Texture2D.class) {
			myID = ++runningReloadThreadID;
			while (reloadThreadRunning) {
				try {
					Texture2D.class.wait();
				} catch (InterruptedException e1) {
					// Ignore
				}
			}
			reloadThreadRunning = true;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				int count = texturesToReload.size();
				// Stops early once a newer request has taken a new ID.
				for (int i = 0; i < count && myID == runningReloadThreadID; i++) {
					Pair p = (Pair) texturesToReload.elementAt(i);
					Texture2D t = p.getTexture();
					if (t != null) {
						t.load();
					}
				}
				// Clears the flag and wakes a request waiting to start its own thread.
				synchronized (Texture2D.class) {
					reloadThreadRunning = false;
					Texture2D.class.notifyAll();
				}
			}

		}, "Texture reload thread").start();
	}

	/**
	 * Queues the texture to be realized by the next call to
	 * realizeDeferredLoadTextures().
	 */
	private static void scheduleDeferredTextureRealization(Texture2D t) {
		// A texture may be queued more than once; later binds skip realization once it has a name.
		synchronized (deferredLoadTextures) {
			deferredLoadTextures.addElement(t);
		}
	}

	/**
	 * Set the memory use level at which Texture2D will automatically call
	 * deleteUnusedTextures().
	 */
	public static void setAutoDeleteUnusedTexturesByteLimit(int bytes) {
		// Zero disables the automatic deletion.
		maximumTextureBytes = bytes;
	}

	/**
	 * Set the limit at which deleteUnusedTextures and System.GC() will
	 * automatically be called, or 0 if these are not being called
	 * automatically.
	 */
	public static void setAutoGCAndDeleteUnusedTexturesByteLimit(int bytes) {
		// Zero disables both the forced GC and the dump.
		criticalTextureBytes = bytes;
	}

	/**
	 * Read when a texture is realized, so textures already uploaded keep their filter.
	 */
	public static void setFilter(int f) {
		filter = f;
	}

	public void bind() {
		// Skips the GL call when this texture is already the one last bound.
		if (this != lastTexture) {
			if (textureID == 0) {
				// Generates the name and uploads the data on first use.
				realize();
			}
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
			lastTexture = this;
		}
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Before realization this only stores the mode for realize; afterwards it binds this texture,
	 * applies the mode and leaves it bound.
	 */
	public void setTextureWrap(boolean wrap) {
		int textureWrap = GL10.GL_REPEAT;
		if (!wrap) {
			textureWrap = GL10.GL_CLAMP_TO_EDGE;
		}
		this.textureWrap = textureWrap;
		if (textureID != 0) {
			bind();
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, textureWrap);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, textureWrap);
			unbind();
		}
	}

	public void unbind() {
		// Does nothing, but this allows subclasses to do fancy things during
		// drawing that then need to be resolved when the texture is unbound.
	}

	/**
	 * Frees the GL name, drops any pending realization and the cache entry, and subtracts the
	 * provider's byte counts.
	 */
	public void unloadTexture() {
		int[] temp = new int[1];
		temp[0] = textureID;

		// Deletes at once on the renderer thread; otherwise the name waits for
		// realizeDeferredLoadTextures.
		if (Director.isRendererThread()) {
			gl.glDeleteTextures(1, temp, 0);
		} else {
			synchronized (texturesToBeDeleted) {
				texturesToBeDeleted.addElement(textureID);
			}
		}

		// Removes only the first queued occurrence, so this texture is not realized again by that
		// entry.
		synchronized (deferredLoadTextures) {
			int pos = deferredLoadTextures.indexOf(this);
			if (pos >= 0) {
				deferredLoadTextures.removeElementAt(pos);
			}
		}

		// Without the entry, the next request for the key creates a new texture.
		textureCache.remove(myKey);
		textureID = 0;
		textureBytes -= provider.getTextureBytes();
		textureBytes -= provider.getProviderBytes();
	}
}
