/*
 * Opens application resources from the Android raw resource folder through a single shared
 * instance, forming the identifier by stripping a leading slash and the last extension from the
 * requested name. loadResource chooses between a plain stream and a GZIP-wrapped one by the name's
 * extension. ".gz" always counts as compressed, and further extensions can be registered and
 * removed at run time. Bitmaps are decoded from the same raw resources.
 */
package com.welronix.system;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welronix.util.Set;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class ResourceLoader {
	private static ResourceLoader resourceLoader = new ResourceLoader();

	private static BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

	private Set compressedExtensions;

	static {
		// Turning off scaling makes bitmaps decode at their stored pixel size without density
		// adjustment.
		bitmapOptions.inScaled = false;
	}
	
	public static ResourceLoader getInstance() {
		return resourceLoader;
	}

	/**
	 * For example, "/data/level.map.gz" becomes "data/level.map", because only the final extension
	 * is removed.
	 */
	private static final String getResourceName(String resource) {
		if (resource.startsWith("/")) {
			resource = resource.substring(1);
		}

		if (resource.contains(".")) {
			resource = resource.substring(0, resource.lastIndexOf('.'));
		}

		return resource;
	}

	private boolean isCompressedExtension(String resource) {
		int dot = resource.lastIndexOf('.');
		if (dot < 0) {
			return false;
		}
		String extension = resource.substring(dot);
		return extension.equals(".gz") || (compressedExtensions != null && compressedExtensions.contains(extension));
	}

	/**
	 * A missing leading dot is added, so "bin" and ".bin" register the same extension.
	 */
	public void addCompressedExtension(String extension) {
		if (!extension.startsWith(".")) {
			extension = "." + extension;
		}
		if (compressedExtensions == null) {
			compressedExtensions = new Set();
		}
		compressedExtensions.add(extension);
	}

	/**
	 * Reports true only if the resource exists and its first byte reads through GZIP. A missing
	 * resource makes the read fail on a null stream, and that failure is caught along with the
	 * rest.
	 */
	public boolean isFileCompressed(String resource) {
		try {
			InputStream in = loadCompressedResource(resource);
			in.read();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public Bitmap loadBitmap(String resource) {
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		Resources res = app.getApplicationContext().getResources();
		return BitmapFactory.decodeResource(res, res.getIdentifier(getResourceName(resource), "raw", app.getPackage()), bitmapOptions);
	}

	/**
	 * The GZIPInputStream constructor reads the header, so a resource that is not GZIP data fails
	 * here and surfaces as a RuntimeException; a missing resource gives null.
	 */
	public InputStream loadCompressedResource(String resource) {
		try {
			InputStream uncompressed = loadUncompressedResource(resource);
			if (uncompressed != null) {
				return new GZIPInputStream(uncompressed);
			}
		} catch (Exception e) {
			throw new RuntimeException();
		}
		return null;
	}

	public InputStream loadResource(String resource) {
		if (isCompressedExtension(resource)) {
			return loadCompressedResource(resource);
		}
		return loadUncompressedResource(resource);
	}

	public InputStream loadUncompressedResource(String resource) {
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		Resources res = app.getApplicationContext().getResources();
		int resId = res.getIdentifier(getResourceName(resource), "raw", app.getPackage());
		// getIdentifier returns 0 when no raw resource has that name.
		if (resId == 0) {
			return null;
		}
		return res.openRawResource(resId);
	}

	/**
	 * The extension is removed exactly as given, so pass the dotted form that
	 * addCompressedExtension stores.
	 */
	public void removeCompressedExtension(String extension) {

		if (compressedExtensions != null) {
			compressedExtensions.remove(extension);
			if (compressedExtensions.size() == 0) {
				compressedExtensions = null;
			}
		}
	}

	public void setResourceLoaderSource(Class loader) {

	}
}
