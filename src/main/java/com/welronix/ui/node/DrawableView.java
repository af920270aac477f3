package com.welronix.ui.node;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.welronix.ui.Texture2D;
import com.welronix.ui.View;

import javax.microedition.khronos.opengles.GL10;

/**
 * A subclass of View that renders using the paint() method. Subclasses override
 * paint(), which will receive an Android Canvas that can be used to draw to.
 */
public abstract class DrawableView extends View {
	
	
	private Bitmap backingBitmap;
	private boolean contentValid = false;
	private int contentWidth = 1;
	private int contentHeight = 1;
	private boolean blendingEnabled = false;
	
	/**
	 * Indicates the content for the backing bitmap is no longer correct.
	 * 
	 * @param invalid true if content is no longer correct; false otherwise
	 */
	public void setNeedsDisplay(boolean invalid) {
		this.contentValid = !invalid;
	}
	
	/**
	 * @return the content width for this view.
	 */
	public int getContentWidth() {
		return contentWidth;
	}
	
	/**
	 * @return the content height for this view.
	 */
	public int getContentHeight() {
		return contentHeight;
	}
	
	/**
	 * @return true if blending will be enabled for this view.
	 */
	public boolean isBlendingEnabled() {
		return blendingEnabled;
	}
	
	/**
	 * @param blended set to true to enable blending of this view.
	 */
	public void setBlendingEnabled(boolean blended) {
		if (this.blendingEnabled != blended) {
			this.blendingEnabled = blended;
			// The bitmap config depends on blending, so the bitmap is recreated and repainted.
			backingBitmap = null;
			contentValid = false;
		}
	}
	
	/**
	 * @param w The new content width.
	 * @param h The new content height.
	 */
	public void setContentSize(int w, int h) {
		// Sizes below 1 are clamped to 1, since Bitmap.createBitmap rejects zero or negative
		// dimensions.
		if (w < 1)
			w = 1;
		if (h < 1)
			h = 1;
		
		if (this.contentWidth != w || this.contentHeight != h) {
			this.contentWidth = w;
			this.contentHeight = h;
			backingBitmap = null;
			contentValid = false;
		}
	}
	
	private void refreshContent() {
		// Set before painting, so a setNeedsDisplay(true) call from inside paint() still forces
		// another repaint.
		contentValid = true;
		if (backingBitmap == null) {
			if (isBlendingEnabled()) {
				backingBitmap = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.ARGB_8888);
			} else {
				// RGB_565 has no alpha and uses 2 bytes per pixel instead of 4; 256x256 takes 128
				// KB instead of 256 KB.
				backingBitmap = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.RGB_565);
			}
		}
		
		Canvas canvas = new Canvas(backingBitmap);
		paint(canvas);
		// Release the previous texture so each repaint does not leave an old one behind.
		if (texture != null)
			texture.unloadTexture();
		texture = Texture2D.createThrowawayTextureFromBitmap(backingBitmap);
		texture.setTextureWrap(false);
	}
	
	@Override
	public void render(GL10 gl) {
		// Painting is deferred to render time, so several invalidations between frames cost only
		// one paint.
		if (!contentValid)
			refreshContent();
		super.render(gl);
	}
	
	/**
	 * Override this method to render your content to the given canvas.
	 */
	protected void paint(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		
	}
}
