package com.welronix.ui.interfaces;

/**
 * Opacity access on its own; Colorable declares the same two methods.
 */
public interface Fadable {
	/**
	 * set the opacity/transparency
	 * @param alpha
	 */
	public void setOpacity(float alpha);

	public float getOpacity();

}
