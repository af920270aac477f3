/*
 * Contract for objects placed at an integer x/y position, which can be read or set per axis, as a
 * pair, or as a Point.
 */
package com.welronix.ui.interfaces;

import com.welronix.util.Point;

public interface Movable {

	/**
	 * @return the x
	 */
	public int getX();

	/**
	 * @return the y
	 */
	public int getY();
	
	public void setX(int x);
	public void setY(int y);
	
	public Point getPosition();
	
	public void setPosition(int x, int y);
	public void setPosition(Point position);

}
