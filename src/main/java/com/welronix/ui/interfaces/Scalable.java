package com.welronix.ui.interfaces;

/**
 * Separate X and Y scale; setScale(float) applies one value to both axes.
 */
public interface Scalable {

	/**
	 * Gets the X scale of this object
	 */
	public float getScaleX();

	/**
	 * Gets the Y scale of this object
	 */
	public float getScaleY();

	/**
	 * Sets the X and Y scale of this object.
	 * @param scale the scale to set
	 */
	public void setScale( float scale );

	/**
	 * Sets the X and Y scale of this object.
	 * 
	 * @param scaleX the X scale to set
	 * @param scaleY the Y scale to set
	 */
	public void setScale( float scaleX, float scaleY );
}
