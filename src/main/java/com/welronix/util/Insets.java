/*
 * Holds four edge values (left, right, top, bottom) behind one abstract API, with an int-backed
 * and a float-backed subclass plus a fixed all-zero constant. Every value can be read as int or
 * float and set from either type. The static factories pick the subclass from the argument types,
 * and toInt/toFloat convert between the two. Equality and hashing both work on the float views, so
 * an Int and a Float holding the same whole numbers compare equal.
 */
package com.welronix.util;

public abstract class Insets {
	/**
	 * Dispatches to the subclass clone, so the copy has the same concrete type as the original,
	 * except that INSETS_ZERO clones to a mutable Int.
	 */
	public static Insets clone(Insets original) {
		return (Insets) original.clone();
	}
	
	public static Insets makeInsets(float left, float right, float top, float bottom) {
		return new Float(left, right, top, bottom);
	}
	
	public static Insets makeInsets(int left, int right, int top, int bottom) {
		return new Int(left, right, top, bottom);
	}
	
	/**
	 * Returns the argument itself when it is null or already a Float, so the caller may get a
	 * shared instance rather than a copy. Any other Insets is copied through its float getters.
	 */
	public static Float toFloat(Insets insets) {
		if (insets == null || (insets instanceof Float)) {
			return (Float) insets;
		}
		
		return new Float(insets);
	}
	
	/**
	 * Returns the argument itself when it is null or already an Int. Any other Insets is copied
	 * through its int getters, which for a Float truncate toward zero.
	 */
	public static Int toInt(Insets insets) {
		if (insets == null || (insets instanceof Int)) {
			return (Int) insets;
		}
		
		return new Int(insets);
	}
	
	public abstract Object clone();
	/**
	 * Overloads rather than overrides Object.equals, and compares the float views of all four
	 * edges with ==, so Int(1,2,3,4) equals Float(1f,2f,3f,4f).
	 */
	public boolean equals(Insets other) {
		return (other.getLeftf() == this.getLeftf() && other.getRightf() == this.getRightf() && other.getTopf() == this.getTopf() && other.getBottomf() == this.getBottomf());
	}
	public abstract int getBottom();
	public abstract float getBottomf();
	public abstract int getLeft();
	public abstract float getLeftf();
	public abstract int getRight();
	public abstract float getRightf();
	public abstract int getTop();
	public abstract float getTopf();
	@Override
	public int hashCode() {
		// XORs the bit patterns of the same four float views that equals compares, so equal
		// whole-number Int and Float insets hash alike.
		return java.lang.Float.floatToIntBits(getLeftf()) ^ java.lang.Float.floatToIntBits(getRightf()) ^ java.lang.Float.floatToIntBits(getTopf()) ^ java.lang.Float.floatToIntBits(getBottomf());
	}
	public abstract void set(float left, float right, float top, float bottom);
	public abstract void set(int left, int right, int top, int bottom);
	/**
	 * Goes through the float setter, so on an Int the values are truncated; Int overrides this to
	 * use the int getters instead.
	 */
	public void set(Insets other) {
		set(other.getLeftf(), other.getRightf(), other.getTopf(), other.getBottomf());
	}
	public abstract void setBottom(float bottom);
	public abstract void setBottom(int bottom);
	public abstract void setLeft(float left);
	public abstract void setLeft(int left);
	public abstract void setRight(float right);
	public abstract void setRight(int right);
	public abstract void setTop(float top);
	public abstract void setTop(int top);
	@Override
	public String toString() {
		return getClass().getName()+"{"+getLeftf()+","+getRightf()+","+getTopf()+","+getBottomf()+"}";
	}

	/**
	 * Insets with ints
	 */
	public static class Int extends Insets {
		/**
		 * Public and mutable: callers may write the edges directly without going through the
		 * setters.
		 */
		public int left;
		public int right;
		public int top;
		public int bottom;
		
		public Int() {
		}
		
		public Int(int left, int right, int top, int bottom) {
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}
		
		/**
		 * Reads the source through its int getters, so a Float source with left 2.7f gives 2 and
		 * -2.7f gives -2.
		 */
		public Int(Insets copy) {
			this(copy.getLeft(), copy.getRight(), copy.getTop(), copy.getBottom());
		}
		
		/**
		 * Takes entries 0 to 3 in the order left, right, top, bottom; an array shorter than four
		 * throws ArrayIndexOutOfBoundsException.
		 */
		public Int(int[] ints) {
			this(ints[0], ints[1], ints[2], ints[3]);
		}
		
		public Object clone() {
			return new Int(this);
		}
		
		public int getBottom() {
			return bottom;
		}
		public float getBottomf() {
			return bottom;
		}
		public int getLeft() {
			return left;
		}
		public float getLeftf() {
			return left;
		}
		public int getRight() {
			return right;
		}
		public float getRightf() {
			return right;
		}
		public int getTop() {
			return top;
		}
		public float getTopf() {
			return top;
		}
		/**
		 * Each float is cast to int, which truncates toward zero (3.9f becomes 3).
		 */
		public void set(float left, float right, float top, float bottom) {
			set((int) left, (int) right, (int) top, (int) bottom);
		}
		public void set(int left, int right, int top, int bottom) {
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}
		public void set(Insets other) {
			set(other.getLeft(), other.getRight(), other.getTop(), other.getBottom());
		}
		/**
		 * As with every float setter here, the cast drops the fraction.
		 */
		public void setBottom(float bottom) {
			this.bottom = (int) bottom;
		}
		public void setBottom(int bottom) {
			this.bottom = bottom;
		}
		public void setLeft(float left) {
			this.left = (int) left;
		}
		public void setLeft(int left) {
			this.left = left;
		}
		public void setRight(float right) {
			this.right = (int) right;
		}
		public void setRight(int right) {
			this.right = right;
		}
		public void setTop(float top) {
			this.top = (int) top;
		}
		public void setTop(int top) {
			this.top = top;
		}
	}
	
	/**
	 * Insets with floats
	 */
	public static class Float extends Insets {
		/**
		 * Public and mutable, like the Int fields; int setters widen into these without loss for
		 * small values.
		 */
		public float left;
		public float right;
		public float top;
		public float bottom;
		
		public Float(float left, float right, float top, float bottom) {
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}
		
		/**
		 * Copies through the float getters, so an Int source converts exactly for values a float
		 * can represent.
		 */
		public Float(Insets copy) {
			this(copy.getLeftf(), copy.getRightf(), copy.getTopf(), copy.getBottomf());
		}
		
		public Object clone() {
			return new Float(this);
		}
		
		public int getBottom() {
			return (int) bottom;
		}
		public float getBottomf() {
			return bottom;
		}
		public int getLeft() {
			return (int) left;
		}
		public float getLeftf() {
			return left;
		}
		public int getRight() {
			return (int) right;
		}
		public float getRightf() {
			return right;
		}
		public int getTop() {
			return (int) top;
		}
		public float getTopf() {
			return top;
		}
		public void set(float left, float right, float top, float bottom) {
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}
		public void set(int left, int right, int top, int bottom) {
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}
		public void setBottom(float bottom) {
			this.bottom = bottom;
		}
		public void setBottom(int bottom) {
			this.bottom = bottom;
		}
		public void setLeft(float left) {
			this.left = left;
		}
		public void setLeft(int left) {
			this.left = left;
		}
		public void setRight(float right) {
			this.right = right;
		}
		public void setRight(int right) {
			this.right = right;
		}
		public void setTop(float top) {
			this.top = top;
		}
		public void setTop(int top) {
			this.top = top;
		}
	}
	
	/**
	 * Insets that are always zero; all setters throw UnsupportedOperationException.
	 */
	public static final Insets INSETS_ZERO = new Insets() {
		// Returns a fresh mutable Int of zeros, so a clone can be changed even though this
		// constant rejects every setter.
		public Object clone() {
			return new Int(0, 0, 0, 0);
		}
		public int getBottom() {
			return 0;
		}
		public float getBottomf() {
			return 0.f;
		}
		public int getLeft() {
			return 0;
		}
		public float getLeftf() {
			return 0.f;
		}
		public int getRight() {
			return 0;
		}
		public float getRightf() {
			return 0.f;
		}
		public int getTop() {
			return 0;
		}
		public float getTopf() {
			return 0.f;
		}
		public void set(float left, float right, float top, float bottom) {
			throw new UnsupportedOperationException();
		}
		public void set(int left, int right, int top, int bottom) {
			throw new UnsupportedOperationException();
		}
		public void setBottom(float bottom) {
			throw new UnsupportedOperationException();
		}
		public void setBottom(int bottom) {
			throw new UnsupportedOperationException();
		}
		public void setLeft(float left) {
			throw new UnsupportedOperationException();
		}
		public void setLeft(int left) {
			throw new UnsupportedOperationException();
		}
		public void setRight(float right) {
			throw new UnsupportedOperationException();
		}
		public void setRight(int right) {
			throw new UnsupportedOperationException();
		}
		public void setTop(float top) {
			throw new UnsupportedOperationException();
		}
		public void setTop(int top) {
			throw new UnsupportedOperationException();
		}
	};
}
