/*
 * A mutable 2-D point with two storage forms behind one abstract API: Float keeps float
 * coordinates, Int keeps int ones and truncates float input, and POINT_ZERO is a fixed origin
 * whose setters all throw. The shared methods here read and write through the abstract getters and
 * setters, mostly in float, so the two forms mix in copying, offsets, distance and equality.
 */
package com.welronix.util;

public abstract class Point {
	/**
	 * Every setter throws UnsupportedOperationException; clone gives a mutable Int at the origin.
	 */
	public static final Point POINT_ZERO = new Point() {

		@Override
		public Object clone() {
			return new Int(0, 0);
		}

		@Override
		public int getX() {
			return 0;
		}

		@Override
		public int getY() {
			return 0;
		}

		@Override
		public void set(int x, int y) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setX(int x) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setY(int y) {
			throw new UnsupportedOperationException();
		}

		@Override
		public float getXf() {
			return 0f;
		}

		@Override
		public float getYf() {
			return 0f;
		}

		@Override
		public void set(float x, float y) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setX(float x) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setY(float y) {
			throw new UnsupportedOperationException();
		}

	};

	public static Point clone(Point src) {
		return (Point) src.clone();
	}

	public static Point makePoint(float x, float y) {
		return new Float(x, y);
	}

	public static Point makePoint(int x, int y) {
		return new Int(x, y);
	}

	public static class Float extends Point {
		public Float() {
		}

		public Float(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public Float(Point p) {
			this(p.getXf(), p.getYf());
		}

		public float x;
		public float y;

		@Override
		public Object clone() {
			return new Float(this);
		}

		@Override
		public int getX() {
			// Casting truncates toward zero, so x = -1.7f reads back as -1.
			return (int) x;
		}

		@Override
		public float getXf() {
			return x;
		}

		@Override
		public int getY() {
			return (int) y;
		}

		@Override
		public float getYf() {
			return y;
		}

		@Override
		public void set(int x, int y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public void set(float x, float y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public void setX(int x) {
			this.x = x;
		}

		@Override
		public void setX(float x) {
			this.x = x;
		}

		@Override
		public void setY(int y) {
			this.y = y;
		}

		@Override
		public void setY(float y) {
			this.y = y;
		}
	}

	public static class Int extends Point {
		@Override
		public Object clone() {
			return new Int(this);
		}

		public Int(int x, int y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Uses only the first two entries; a shorter array throws ArrayIndexOutOfBoundsException.
		 */
		public Int(int[] values) {
			x = values[0];
			y = values[1];
		}

		public Int(Integer x, Integer y) {
			this(x.intValue(), y.intValue());
		}

		public Int(Point p) {
			x = p.getX();
			y = p.getY();
		}

		public int x;
		public int y;

		@Override
		public int getX() {
			return x;
		}

		@Override
		public int getY() {
			return y;
		}

		@Override
		public void set(int x, int y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public void set(float x, float y) {
			// Float input is truncated toward zero: set(2.9f, -2.9f) stores 2 and -2.
			this.x = (int) x;
			this.y = (int) y;
		}

		@Override
		public void set(Point point) {
			x = point.getX();
			y = point.getY();
		}

		@Override
		public void setX(int x) {
			this.x = x;
		}

		@Override
		public float getXf() {
			return x;
		}

		@Override
		public float getYf() {
			return y;
		}

		@Override
		public void setX(float x) {
			this.x = (int) x;
		}

		@Override
		public void setY(int y) {
			this.y = y;
		}

		@Override
		public void setY(float y) {
			this.y = (int) y;
		}
	}

	public abstract int getX();

	public abstract int getY();

	public abstract void set(int x, int y);

	public abstract void setX(int x);

	public abstract void setY(int y);

	public abstract float getXf();

	public abstract float getYf();

	public abstract void set(float x, float y);

	public abstract void setX(float x);

	public abstract void setY(float y);

	public abstract Object clone();

	/**
	 * Float and POINT_ZERO use this float copy; Int overrides it.
	 */
	public void set(Point point) {
		set(point.getXf(), point.getYf());
	}

	/**
	 * Computed in float from the float getters, so Int and Float points can be mixed.
	 */
	public float distance(Point other) {
		float dx = getXf() - other.getXf();
		float dy = getYf() - other.getYf();
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public int hashCode() {
		// XOR of the coordinates' float bit patterns, so an Int and a Float at the same position
		// hash alike.
		return java.lang.Float.floatToIntBits(getXf()) ^ java.lang.Float.floatToIntBits(getYf());
	}

	/**
	 * Compares float values, so Int(2, 3) equals Float(2f, 3f).
	 */
	public boolean equals(Point other) {
		return getXf() == other.getXf() && getYf() == other.getYf();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Point && equals((Point) other);
	}

	/**
	 * Adds in float and calls the float setters, so on an Int each call truncates: x = 1 offset by
	 * 0.6f stays 1 every time.
	 */
	public void offset(float dx, float dy) {
		setX(getXf() + dx);
		setY(getYf() + dy);
	}

	public void offset(int dx, int dy) {
		// The int deltas widen to float, so the float setters and their truncation apply here too.
		setX(getXf() + dx);
		setY(getYf() + dy);
	}

	public void offset(Point offset) {
		offset(offset.getXf(), offset.getYf());
	}

	/**
	 * Negates the other point's coordinates and offsets by them, so Int targets truncate as in
	 * offset.
	 */
	public void subtract(Point offset) {
		offset(-offset.getXf(), -offset.getYf());
	}
}
