/*
 * Contract for objects whose red, green, blue and opacity channels can be read and written one at
 * a time, all together as four floats, or as an RGBAColor.
 */
package com.welronix.ui.interfaces;

import com.welronix.util.RGBAColor;

public interface Colorable {

	public float getRed();

	public float getGreen();

	public float getBlue();

	/**
	 * 
	 * @return the color
	 */
	public RGBAColor getColor();

	public float getOpacity();

	public void setRed(float red);

	public void setGreen(float green);

	public void setBlue(float blue);

	public void setColor(float red, float green, float blue, float alpha);

	public void setColor(RGBAColor color);

	/**
	 * set the opacity/transparency
	 * @param alpha
	 */
	public void setOpacity(float alpha);

}
