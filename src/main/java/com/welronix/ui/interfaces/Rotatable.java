package com.welronix.ui.interfaces;

/**
 * Rotation access, with both accessors working in radians.
 */
public interface Rotatable {

	/**
	 * Gets the rotation of this object, in radians
	 */
	public float getRotation();

	/**
	 * Sets the rotation of this object
	 * @param radians the rotation
	 */
	public void setRotation(float radians);
}
