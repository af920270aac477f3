package com.welronix.util;

/**
 * A helper class with a width and a height. This is tracked as either floats or ints. The generic helper
 * code is implemented here, but any classes that need to be instantiatd needed to be one of the variants, listed below.
 */
public abstract class Size {

    public abstract float getWidthf();

    public abstract int getWidth();

    public abstract void setWidth(float width);

    public abstract void setWidth(int width);

    public abstract float getHeightf();

    public abstract int getHeight();

    public abstract void setHeight(float height);

    public abstract void setHeight(int height);

    /**
     * Adjusts this size by adding the given amounts to its width and height.
     * 
     * @param dWidth
     *            the amount added to the width
     * @param dHeight
     *            the amount added to the height
     */
    public void resizeBy(float dWidth, float dHeight) {
        // The sum is done in float and stored through the float setter, so a Size.Int truncates
        // it: width 5 plus 1.7 gives 6.
        setWidth(getWidthf() + dWidth);
        setHeight(getHeightf() + dHeight);
    }

    /**
     * Adjusts this size by adding the given amounts to its width and height.
     * 
     * @param dWidth
     *            the amount added to the width
     * @param dHeight
     *            the amount added to the height
     */
    public void resizeBy(int dWidth, int dHeight) {
        // The int deltas are also added in float, so sums above 2^24 in magnitude can round before
        // they are stored.
        setWidth(getWidthf() + dWidth);
        setHeight(getHeightf() + dHeight);
    }

    /**
     * Sets this size's width and height to new values, as specified.
     * 
     * @param width
     *            the new value for width
     * @param height
     *            the new value for height
     */
    public void set(float width, float height) {
        setWidth(width);
        setHeight(height);
    }

    /**
     * Sets this size's width and height to new values, as specified.
     * 
     * @param width
     *            the new value for width
     * @param height
     *            the new value for height
     */
    public void set(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    /**
     * Sets the size's widht and heigth to {@link Size} data. width = other.width, height = other.height;
     * 
     * @param other
     *            the {@link Size} whose width and height values are being copied to this {@link Size}
     */
    public void set(Size other) {
        // Copies through the float getters. On a Size.Int receiver the float setter truncates, so
        // 2.9 from a Float becomes 2.
        setWidth(other.getWidthf());
        setHeight(other.getHeightf());
    }

    public abstract Object clone();

    /**
     * Returns true if this {@link Size} has the same width and height as a different {@link Size}
     * 
     * @param other
     *            the {@link Size} used for testing equivalence
     * @return true if this {@link Size}'s width and height value are equal to another {@link Size}
     */
    public boolean equals(Size other) {
        // This overloads rather than overrides equals(Object), and no hashCode is defined, so
        // equals(Object) and hash-based collections still compare by identity. Values compare as
        // floats, so Int(2, 3) equals Float(2, 3). A null other throws NullPointerException.
        return (other.getWidthf() == getWidthf() && other.getHeightf() == getHeightf());
    }

    public static Size clone(Size s) {
        // A null s throws NullPointerException; SIZE_ZERO clones to a mutable Size.Int.
        return (Size) s.clone();
    }

    /**
     * Simple {@link Size} implementation that stores its width and height as specified floating point values. All
     * getters and setters simply return and assign these values to their stored value.
     */
    public static class Float extends Size {
        /**
         * The width.
         */
        public float width;
        /**
         * The height.
         */
        public float height;

        @Override
        public float getWidthf() {
            return width;
        }

        @Override
        public int getWidth() {
            return (int) width;
        }

        @Override
        public void setWidth(float width) {
            this.width = width;
        }

        @Override
        public void setWidth(int width) {
            this.width = width;
        }

        @Override
        public float getHeightf() {
            return height;
        }

        @Override
        public int getHeight() {
            return (int) height;
        }

        @Override
        public void setHeight(float height) {
            this.height = height;
        }

        @Override
        public void setHeight(int height) {
            this.height = height;
        }

        /**
         * Constructor, set the initial dimension values.
         * 
         * @param width
         *            the initial width value
         * @param height
         *            the initial height value
         */
        public Float(float width, float height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Constructor, creates and copies the dimensions of the given {@link Size}.
         * 
         * @param other
         *            a {@link Size} with dimensions to copy to this one
         */
        public Float(Size other) {
            this(other.getWidthf(), other.getHeightf());
        }

        @Override
        public Object clone() {
            return new Float(this);
        }

    }

    /**
     * A simple {@link Size} implementation that stores its dimensions as integers. All getters and setters simply
     * return and assign these values to their stored value.
     */
    public static class Int extends Size {

        /**
         * The width.
         */
        public int width;
        /**
         * The height.
         */
        public int height;

        @Override
        public float getWidthf() {
            return width;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public void setWidth(float width) {
            // The cast truncates toward zero, and the float height setter does the same.
            this.width = (int) width;
        }

        @Override
        public void setWidth(int width) {
            this.width = width;
        }

        @Override
        public float getHeightf() {
            return height;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public void setHeight(float height) {
            this.height = (int) height;
        }

        @Override
        public void setHeight(int height) {
            this.height = height;
        }

        /**
         * The constructor creates a {@link Size} with the given width and height.
         * 
         * @param width
         *            the value for width
         * @param height
         *            the value for height
         */
        public Int(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * The constructor creates a {@link Size} with the given dimensions.
         * 
         * @param left
         *            the left bounds of the rectangle being checked
         * @param right
         *            the right bounds of the rectangle being checked
         * @param top
         *            the top bounds of the rectangle being checked
         * @param bottom
         *            the bottom bounds of the rectangle being checked
         */
        public Int(int left, int right, int top, int bottom) {
            // Arguments come in the order left, right, top, bottom. Example: Int(10, 30, 5, 25)
            // gives width 20 and height 20. Nothing is checked, so right < left gives a negative
            // width.
            this.width = right - left;
            this.height = bottom - top;
        }

        /**
         * Copy constructor creates a {@link Size} object that is equivalent to theOther {@link Size}
         * 
         * @param other
         *            the other {@link Size} from which this new {@link Size} is created
         */
        public Int(Size other) {
            // Reads the int getters, so a Float source is truncated toward zero.
            this(other.getWidth(), other.getHeight());
        }

        @Override
        public Object clone() {
            return new Int(this);
        }

    }

    /**
     * Empty size; zero for width and height.
     */
    public static final Size SIZE_ZERO = new Size() {

        @Override
        public Object clone() {
            // The copy is a mutable Size.Int, unlike this shared instance.
            return new Size.Int(0, 0);
        }

        @Override
        public int getHeight() {
            return 0;
        }

        @Override
        public float getHeightf() {
            return 0;
        }

        @Override
        public int getWidth() {
            return 0;
        }

        @Override
        public float getWidthf() {
            return 0;
        }

        @Override
        public void setHeight(float height) {
            // All setters throw UnsupportedOperationException, so set and resizeBy on SIZE_ZERO
            // throw too.
            throw new UnsupportedOperationException();
        }

        @Override
        public void setHeight(int height) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setWidth(float width) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setWidth(int width) {
            throw new UnsupportedOperationException();
        }
    };
}
