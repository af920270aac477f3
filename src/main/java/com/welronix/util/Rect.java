package com.welronix.util;

/**
 * This is a helper class for tracking a rectangular area. There are variants
 * that store the position and size as floats or as ints. All of the variants
 * inherit from this base class, which defines several utility functions that
 * can apply to any rectangle.
 */
public abstract class Rect {
    /**
     * Each value has a float getter and an int getter. In Float the int getters truncate toward
     * zero, and in Int the float setters truncate when they store, so mixing the two forms can
     * drop fractions.
     */
    public abstract float getXf();

    public abstract void setX(float x);

    public abstract float getYf();

    public abstract void setY(float y);

    public abstract float getWidthf();

    public abstract void setWidth(float width);

    public abstract float getHeightf();

    public abstract void setHeight(float height);

    public abstract int getX();

    public abstract void setX(int x);

    public abstract int getY();

    public abstract void setY(int y);

    public abstract int getWidth();

    public abstract void setWidth(int width);

    public abstract int getHeight();

    public abstract void setHeight(int height);

    /**
     * Int and Float build a new Point on each call; RECT_ZERO returns the shared Point.POINT_ZERO.
     */
    public abstract Point getPosition();

    /**
     * Int reuses one cached Size, Float builds a new one each time, and RECT_ZERO returns the
     * shared Size.SIZE_ZERO. Changing the returned object never changes the rectangle.
     */
    public abstract Size getSize();

    /**
     * Moves the rectangle to a new position, keeping its size constant.
     * 
     * @param x
     *            the x coordinate to move to
     * @param y
     *            the y coordinate to move to
     */
    public abstract void setPosition(float x, float y);

    /**
     * Moves the rectangle to a new position, keeping its size constant.
     * 
     * @param position
     *            a {@link Point} with the position to move to
     */
    public abstract void setPosition(Point position);

    /**
     * Moves the rectangle to a new position, keeping its size constant.
     * 
     * @param x
     *            the x coordinate to move to
     * @param y
     *            the y coordinate to move to
     */
    public abstract void setPosition(int x, int y);

    /**
     * Resizes the rectangle, keeping its position constant.
     * 
     * @param width
     *            the width to set the rectangle to
     * @param height
     *            the height to set the rectangle to
     */
    public abstract void setSize(float width, float height);

    /**
     * Resizes the rectangle, keeping its position constant.
     * 
     * @param size
     *            the size to set the rectangle to
     */
    public abstract void setSize(Size size);

    /**
     * Resizes the rectangle, keeping its position constant.
     * 
     * @param width
     *            the width to set the rectangle to
     * @param height
     *            the height to set the rectangle to
     */
    public abstract void setSize(int width, int height);

    /**
     * Moves the rectangle's position by the given amounts along each axis.
     * 
     * @param dx
     *            the change in x
     * @param dy
     *            the chagne in y
     */
    public abstract void offset(float dx, float dy);

    /**
     * Moves the rectangle's position by the given amounts along each axis.
     * 
     * @param delta
     *            a {@link Point} with the distance to move along each axis
     */
    public abstract void offset(Point delta);

    /**
     * Moves the rectangle's position by the given amounts along each axis.
     * 
     * @param dx
     *            the change in x
     * @param dy
     *            the chagne in y
     */
    public abstract void offset(int dx, int dy);

    /**
     * Resizes the rectangle's width and height by the given amounts, keeping
     * its position constant.
     * 
     * @param dWidth
     *            the amount to grow along the x axis
     * @param dHeight
     *            the amount to grow along the y axis
     */
    public abstract void resize(float dWidth, float dHeight);

    /**
     * Resizes the rectangle's width and height by the given amounts, keeping
     * its position constant.
     * 
     * @param delta
     *            a {@link Size} with the amount to grow along each axis
     */
    public abstract void resize(Size delta);

    /**
     * Resizes the rectangle's width and height by the given amounts, keeping
     * its position constant.
     * 
     * @param dWidth
     *            the amount to grow along the x-axis
     * @param dHeight
     *            the amount to grow along the y-axis
     */
    public abstract void resize(int dWidth, int dHeight);

    /**
     * Multiplies the width and height of the rectangle by the given factors,
     * keeping its position constant.
     * 
     * @param scaleX
     *            the value to multiply the rectangle's width by
     * @param scaleY
     *            the value to multiply the rectangle's height by
     */
    public abstract void scale(float scaleX, float scaleY);

    /**
     * Sets the position and size of the rectangle.
     * 
     * @param x
     *            the x coordinate to set the rectangle to
     * @param y
     *            the y coordinate to set the rectangle to
     * @param width
     *            the width to set the rectangle to
     * @param height
     *            the height to set the rectangle to
     */
    public abstract void set(float x, float y, float width, float height);

    /**
     * Sets the position and size of the rectangle.
     * 
     * @param x
     *            the x coordinate to set the rectangle to
     * @param y
     *            the y coordinate to set the rectangle to
     * @param width
     *            the width to set the rectangle to
     * @param height
     *            the height to set the rectangle to
     */
    public abstract void set(int x, int y, int width, int height);

    /**
     * Copies the size and position of the given rectangle.
     * 
     * @param r
     *            the rectangle with the dimensions
     */
    public void set(Rect r) {
        set(r.getXf(), r.getYf(), r.getWidthf(), r.getHeightf());
    }

    /**
     * Returns the x position of the rectangle's right edge. So if x = 10,
     * width = 5, rightEdge will return x = 15.
     * 
     * @return the x coordinate of the right edge
     */
    public abstract float rightEdgef();

    /**
     * Returns the y position of the rectangle's bottom edge. So if y = 10,
     * height = 5, bottomEdge will return y = 15.
     * 
     * @return the y coordinate of the bottom edge
     */
    public abstract float bottomEdgef();

    /**
     * Returns the x position of the rectangle's right edge. So if x = 10,
     * width = 5, rightEdge will return x = 15.
     * 
     * @return the x coordinate of the right edge
     */
    public abstract int rightEdge();

    /**
     * Returns the y position of the rectangle's bottom edge. So if y = 10,
     * height = 5, bottomEdge will return y = 15.
     * 
     * @return the y coordinate of the bottom edge
     */
    public abstract int bottomEdge();

    /**
     * Checks whether the given point is within the rectangle. Note that points
     * that lie exactly on the edge of the rectangle count.
     * 
     * @param p
     *            the point to check
     * @return true if the point lies within the rectangle, false if not
     */
    public abstract boolean contains(Point p);

    /**
     * Checks whether the given point is within the rectangle. Note that points
     * that lie exactly on the edge of the rectangle count.
     * 
     * @param x
     *            the x coordinate of the point to check
     * @param y
     *            the y coordinate of the point to check
     * @return true if the point lies within the rectangle, false if not
     */
    public abstract boolean contains(float x, float y);

    /**
     * Checks whether the given rectangle is entirely within the rectangle. A
     * rectangle that touches the edges still counts as within.
     * 
     * @param r
     *            the rectangle to check
     * @return true if the rectangle lies entirely within the other rectangle,
     *         false if not
     */
    public abstract boolean contains(Rect r);

    /**
     * Checks whether the given rectangle is entirely within the rectangle. A
     * rectangle that touches the edges still counts as within.
     * 
     * @param x
     *            the x coordinate of the rectangle to check
     * @param y
     *            the y coordinate of the rectangle to check
     * @param w
     *            the width coordinate of the rectangle to check
     * @param h
     *            the height coordinate of the rectangle to check
     * @return true if the rectangle lies entirely within the other rectangle,
     *         false if not
     */
    public abstract boolean contains(float x, float y, float w, float h);

    /**
     * Checks whether the given point is within the rectangle. Note that points
     * that lie exactly on the edge of the rectangle count.
     * 
     * @param x
     *            the x coordinate of the point to check
     * @param y
     *            the y coordinate of the point to check
     * @return true if the point lies within the rectangle, false if not
     */
    public abstract boolean contains(int x, int y);

    /**
     * Checks whether the given rectangle is entirely within the rectangle. A
     * rectangle that touches the edges still counts as within.
     * 
     * @param x
     *            the x coordinate of the rectangle to check
     * @param y
     *            the y coordinate of the rectangle to check
     * @param w
     *            the width coordinate of the rectangle to check
     * @param h
     *            the height coordinate of the rectangle to check
     * @return true if the rectangle lies entirely within the other rectangle,
     *         false if not
     */
    public abstract boolean contains(int x, int y, int w, int h);

    /**
     * Changes the size of the rectangle to be the intersection of the rectangle
     * and the given bounds.
     * 
     * @param r
     *            the rectangle to intersect with
     */
    public void intersect(Rect r) {
        // The right edge must be read before setX moves the left edge, because rightEdgef is
        // derived from x + width. Example: this at x=0, w=10 and r at x=5, w=10 gives right=10,
        // x=5, width=5.
        float right = Math.min(rightEdgef(), r.rightEdgef());
        setX(Math.max(getXf(), r.getXf()));
        // Width is measured from the new x. On an Int rect setX has already truncated it, so the
        // fraction is lost before this subtraction.
        float width = right - getXf();
        // Rects that do not overlap on this axis give a negative span, which is clamped to an
        // empty width at the larger left edge. Example: x=0, w=5 against x=10, w=5 gives right=5,
        // x=10, width=-5, stored as 0.
        if (width < 0) {
            setWidth(0);
        } else {
            setWidth(width);
        }
        // Same order as for x: the bottom edge is taken before setY moves the top.
        float bottom = Math.min(bottomEdgef(), r.bottomEdgef());
        setY(Math.max(getYf(), r.getYf()));
        float height = bottom - getYf();
        if (height < 0) {
            setHeight(0);
        } else {
            setHeight(height);
        }
    }

    /**
     * Changes the size of the rectangle to be the union of the rectangle and
     * the given bounds.
     * 
     * @param r
     *            the rectangle to union with
     */
    public void union(Rect r) {
        // As in intersect, the far edge is taken before setX changes x. Example: x=0, w=5 with
        // x=10, w=5 gives right=15, x=0, width=15. The gap between the two is included, and an
        // empty r still stretches the union out to its origin.
        float right = Math.max(rightEdgef(), r.rightEdgef());
        setX(Math.min(getXf(), r.getXf()));
        setWidth(right - getXf());
        // Same order for the y axis.
        float bottom = Math.max(bottomEdgef(), r.bottomEdgef());
        setY(Math.min(getYf(), r.getYf()));
        setHeight(bottom - getYf());
    }

    /**
     * Tests whether two rectanges overlap
     * 
     * @param other
     *            the rectangle to test for intersection with
     * @return true if there is some overlap between the two rectangles, false
     *         if they are separate
     */
    public boolean doesIntersect(Rect other) {
        // The comparisons are strict, so rects that only share an edge do not intersect, while
        // contains counts edge points. Example: this at x=0, w=10 and other at x=10 gives false.
        return (other.rightEdgef() > getXf() && other.getXf() < rightEdgef() && other.bottomEdgef() > getYf() && other
                .getYf() < bottomEdgef());
    }

    /**
     * Tests whether another rectangle overlaps the current rectangle
     * 
     * @param x
     *            the x coordinate of the left edge of the other rectangle
     * @param y
     *            the y coordinate of the top edge of the other rectangle
     * @param width
     *            the width of the other rectangle
     * @param height
     *            the height of the other rectangle
     * @return true if there is some overlap between the two rectangles, false
     *         if they are separate
     */
    public boolean doesIntersect(float x, float y, float width, float height) {
        // Same strict test as doesIntersect(Rect), with the other rect's far edges computed here
        // as x + width and y + height.
        return (x + width > getXf() && x < rightEdgef() && y + height > getYf() && y < bottomEdgef());
    }

    /**
     * Insets the rect by the given insets, i.e., makes it smaller.
     * 
     * @param insets
     *            the distances to move each edge of the rectangle inwards
     */
    public abstract void inset(Insets insets);

    /**
     * Returns a copy of this {@link Rect}.
     */
    public abstract Object clone();

    /**
     * Tests whether two rectangles have the same position and size. Note that
     * this only checks for exact equality, so two rectangles that overlap would
     * return false. If you need to test whether one contains the other, use
     * {@link #contains(Rect)}.
     * 
     * @param other
     *            the rectangle to compare to the current one
     * @return true if they are the same, false if not
     */
    public boolean equals(Rect other) {
        // Values are compared as floats, so an Int and a Float holding the same numbers are equal.
        // Under float ==, NaN never equals itself and 0.0 equals -0.0. A null other throws
        // NullPointerException.
        return (other.getXf() == getXf() && other.getYf() == getYf() && other.getWidthf() == getWidthf() && other.getHeightf() == getHeightf());
    }

    @Override
    public boolean equals(Object other) {
        // Sends any Rect subclass to the value comparison above; anything that is not a Rect,
        // including null, gives false.
        return other instanceof Rect && equals((Rect) other);
    }

    @Override
    public int hashCode() {
        // Built from the same float getters as equals, so Int(1, 2, 3, 4) and Float(1, 2, 3, 4)
        // hash alike, matching equals.
        return java.lang.Float.floatToIntBits(getXf()) ^ java.lang.Float.floatToIntBits(getYf())
                ^ java.lang.Float.floatToIntBits(getWidthf()) ^ java.lang.Float.floatToIntBits(getHeightf());
    }

    /**
     * Creates a new {@link Rect} with exactly the same values as the given one.
     * 
     * @param source
     *            the rectangle to copy. If null, an exception will be thrown.
     * @return a copy of the source rectangle
     */
    public static Rect clone(Rect source) {
        // A null source throws NullPointerException. The result has whatever type the source's
        // clone returns, and RECT_ZERO clones to a mutable Int.
        return (Rect) source.clone();
    }

    @Override
    public String toString() {
        // Prints the runtime class name and the float values, e.g.
        // com.welronix.util.Rect$Int{1.0,2.0,3.0,4.0}.
        return getClass().getName() + "{" + getXf() + "," + getYf() + "," + getWidthf() + "," + getHeightf() + "}";
    }

    /**
     * Creates a {@link Rect} with the specified parameters.
     * 
     * @param theX
     *            X
     * @param theY
     *            Y
     * @param theW
     *            Width
     * @param theH
     *            Height
     * @return A new rectangle with the specified parameters.
     */
    public static Rect makeRect(float theX, float theY, float theW, float theH) {
        return new Float(theX, theY, theW, theH);
    }

    /**
     * Creates a {@link Rect} with the specified parameters.
     * 
     * @param theX
     *            X
     * @param theY
     *            Y
     * @param theW
     *            Width
     * @param theH
     *            Height
     * @return A new rectangle with the specified parameters.
     */
    public static Rect makeRect(int theX, int theY, int theW, int theH) {
        return new Int(theX, theY, theW, theH);
    }

    /**
     * Creates a {@link Rect} with the specified parameters from a number of
     * permutations of point/size details.
     * 
     * @param position
     *            the origin of the new rectangle
     * @param size
     *            the size of the new rectangle
     * @return a new rectangle as specified
     */
    public static Rect makeRect(Point position, Size size) {
        // The type is chosen at run time. An Int rect results only when both parts hold ints, with
        // the shared POINT_ZERO counted as integral. Any other mix, including Size.SIZE_ZERO,
        // gives a Float rect. A null position or size throws NullPointerException.
        if ((position instanceof Point.Int || position == Point.POINT_ZERO) && size instanceof Size.Int) {
            return new Int(position.getX(), position.getY(), size.getWidth(), size.getHeight());
        } else {
            return new Float(position.getXf(), position.getYf(), size.getWidthf(), size.getHeightf());
        }
    }

    /**
     * Creates a {@link Rect} with the specified parameters from a
     * Point.{@link com.welronix.util.Point.Int Int}/ Size{@link com.welronix.util.Size.Float Float}
     * pair.
     * 
     * @param position
     *            the origin of the new rectangle
     * @param size
     *            the size of the new rectangle
     * @return a new rectangle as specified
     */
    public static Rect makeRect(Point.Int position, Size.Float size) {
        // These typed overloads are chosen by the caller's declared types. A Point.Int with a
        // Size.Int matches none of them and falls through to makeRect(Point, Size). Int
        // coordinates widen to float here.
        return new Float(position.x, position.y, size.width, size.height);
    }

    /**
     * Creates a {@link Rect} with the specified parameters from a
     * Point.{@link com.welronix.util.Point.Float Float}/
     * Size{@link com.welronix.util.Size.Float Float} pair.
     * 
     * @param position
     *            the origin of the new rectangle
     * @param size
     *            the size of the new rectangle
     * @return a new rectangle as specified
     */
    public static Rect makeRect(Point.Float position, Size.Float size) {
        return new Float(position.x, position.y, size.width, size.height);
    }

    /**
     * Creates a {@link Rect} with the specified parameters from a
     * Point.{@link com.welronix.util.Point.Float Float}/
     * Size{@link com.welronix.util.Size.Int Int} pair.
     * 
     * @param position
     *            the origin of the new rectangle
     * @param size
     *            the size of the new rectangle
     * @return a new rectangle as specified
     */
    public static Rect makeRect(Point.Float position, Size.Int size) {
        return new Float(position.x, position.y, size.width, size.height);
    }

    /**
     * A rectangle with X/Y coordinates and width/height lengths. All four
     * properties are stored as integers.
     */
    public static class Int extends Rect {

        /**
         * The X coordinate of the top-left corner of the rectangle.
         */
        public int x;
        /**
         * The Y coordinate of the top-left corner of the rectangle.
         */
        public int y;
        /**
         * The width of the rectangle.
         */
        public int w;
        /**
         * The height of the rectangle.
         */
        public int h;

        /**
         * Size attached to this rectangle, populated and updated lazily when
         * necessary. Do not use directly; call getSize() instead.
         */
        private Size mySize;

        /**
         * Constructor. Creates a rectangle with the specified position and
         * dimensions.
         * 
         * @param x
         *            x coordinate of the rectangle's top-left corner
         * @param y
         *            y coordinate of the rectangle's top-left corner
         * @param w
         *            width of the rectangle
         * @param h
         *            height of the rectangle
         */
        public Int(int x, int y, int w, int h) {
            // Nothing is checked; zero or negative width and height are stored as given.
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        /**
         * Constructor. Creates a rectangle with the specified position and
         * dimensions.
         * 
         * @param values
         *            array with four elements, for X, Y, W, and H, respectively
         */
        public Int(int[] values) {
            // The array needs at least four elements. A shorter one throws
            // ArrayIndexOutOfBoundsException, and extra elements are ignored.
            this(values[0], values[1], values[2], values[3]);
        }

        /**
         * Copy constructor.
         * 
         * @param source
         *            {@link Rect} with dimensions to copy
         */
        public Int(Rect source) {
            // Reads the int getters, so a Float source is truncated toward zero: x=1.7 becomes 1
            // and x=-1.7 becomes -1.
            this(source.getX(), source.getY(), source.getWidth(), source.getHeight());
        }

        /**
         * Constructor. Creates a rectangle with the specified origin and size.
         * 
         * @param origin
         *            the origin of the rectangle
         * @param size
         *            the dimensions of the rectangle
         */
        public Int(Point origin, Size size) {
            // The int getters of origin and size truncate in the same way.
            this(origin.getX(), origin.getY(), size.getWidth(), size.getHeight());
        }

        /**
         * Constructor. Creates a rectangle equal to the Android Graphics
         * rectangle {@link android.graphics.Rect}.
         * 
         * @param andRect
         *            the Android rectangle to use as the source
         */
        public Int(android.graphics.Rect andRect) {
            // width() and height() are right - left and bottom - top, so the Android right and
            // bottom edges line up with rightEdge and bottomEdge.
            x = andRect.left;
            y = andRect.top;
            w = andRect.width();
            h = andRect.height();
        }

        /**
         * Creates an empty rectangle (at the origin, and with zero size).
         */
        public Int() {}

        @Override
        public Object clone() {
            // The copy starts without the cached Size, so it never shares one with this rect.
            return new Int(this);
        }

        @Override
        public float getXf() {
            return x;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public void setX(float x) {
            // The cast truncates toward zero: NaN becomes 0, and out-of-range values clamp to
            // Integer.MIN_VALUE or Integer.MAX_VALUE. Every float setter in this class does the
            // same.
            this.x = (int) x;
        }

        @Override
        public void setX(int x) {
            this.x = x;
        }

        @Override
        public float getYf() {
            return y;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public void setY(float y) {
            this.y = (int) y;
        }

        @Override
        public void setY(int y) {
            this.y = y;
        }

        @Override
        public float getWidthf() {
            return w;
        }

        @Override
        public int getWidth() {
            return w;
        }

        @Override
        public void setWidth(float width) {
            this.w = (int) width;
        }

        @Override
        public void setWidth(int width) {
            this.w = width;
        }

        @Override
        public float getHeightf() {
            return h;
        }

        @Override
        public int getHeight() {
            return h;
        }

        @Override
        public void setHeight(float height) {
            this.h = (int) height;
        }

        @Override
        public void setHeight(int height) {
            this.h = height;
        }

        @Override
        public float rightEdgef() {
            // The sum is done in int and then widened, so a sum past Integer.MAX_VALUE wraps
            // before it becomes a float.
            return x + w;
        }

        @Override
        public float bottomEdgef() {
            return y + h;
        }

        @Override
        public int rightEdge() {
            return x + w;
        }

        @Override
        public int bottomEdge() {
            return y + h;
        }

        @Override
        public boolean contains(Point p) {
            return contains(p.getXf(), p.getYf());
        }

        @Override
        public boolean contains(Rect r) {
            // Reads r through its int getters, so a Float r is truncated before the test.
            return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        }

        @Override
        public boolean contains(float x, float y, float w, float h) {
            // Each value is truncated separately, so the far corner is the sum of truncated parts,
            // not the truncated float sum.
            return contains((int) x, (int) y, (int) w, (int) h);
        }

        @Override
        public boolean contains(int checkX, int checkY) {
            // Both edges are inclusive, so a rect with zero width still contains points on its
            // line: x=3, w=0 contains checkX=3.
            return (checkX >= x && checkX <= rightEdge()) && (checkY >= y && checkY <= bottomEdge());
        }

        @Override
        public boolean contains(int checkX, int checkY, int width, int height) {
            // Only the top-left and bottom-right corners are tested; a rect touching the edges
            // counts as inside.
            return contains(checkX, checkY) && contains(checkX + width, checkY + height);
        }

        @Override
        public boolean contains(float theX, float theY) {
            // Because of truncation toward zero, a rect at x=0, w=10 reports both (10.5, 5) and
            // (-0.5, 5) as inside.
            return contains((int) theX, (int) theY);
        }

        /**
         * Insets the rect by the given insets, i.e., shrinks it.
         */
        @Override
        public void inset(Insets insets) {
            // The left inset moves x right and also comes off the width, together with the right
            // inset. Example: x=0, w=100, left 10, right 5 gives x=10, w=85. Nothing clamps, so
            // insets larger than the rect leave a negative width.
            int inset = insets.getLeft();
            this.x += inset;
            this.w -= inset + insets.getRight();

            inset = insets.getTop();
            this.y += inset;
            this.h -= inset + insets.getBottom();

        }

        @Override
        public void setPosition(Point p) {
            x = p.getX();
            y = p.getY();
        }

        @Override
        public void setPosition(int newX, int newY) {
            x = newX;
            y = newY;
        }

        @Override
        public void setPosition(float newX, float newY) {
            setPosition((int) newX, (int) newY);
        }

        @Override
        public void setSize(Size size) {
            w = size.getWidth();
            h = size.getHeight();
        }

        @Override
        public void setSize(int width, int height) {
            w = width;
            h = height;

        }

        @Override
        public void setSize(float width, float height) {
            setSize((int) width, (int) height);
        }

        @Override
        public void offset(Point p) {
            offset(p.getX(), p.getY());
        }

        @Override
        public void offset(int dx, int dy) {
            x += dx;
            y += dy;
        }

        @Override
        public void offset(float dx, float dy) {
            offset((int) dx, (int) dy);
        }

        @Override
        public void resize(Size size) {
            resize(size.getWidth(), size.getHeight());
        }

        @Override
        public void resize(int dWidth, int dHeight) {
            w += dWidth;
            h += dHeight;
        }

        @Override
        public void resize(float dWidth, float dHeight) {
            resize((int) dWidth, (int) dHeight);
        }

        @Override
        public void scale(float scaleX, float scaleY) {
            // The product is computed in float and then truncated, and x and y stay put. Example:
            // w=5 with scaleX=1.5 gives 7.5, stored as 7.
            w = (int) (w * scaleX);
            h = (int) (h * scaleY);
        }

        @Override
        public void set(int newX, int newY, int newW, int newH) {
            x = newX;
            y = newY;
            w = newW;
            h = newH;
        }

        @Override
        public void set(float newX, float newY, float newW, float newH) {
            set((int) newX, (int) newY, (int) newW, (int) newH);
        }

        @Override
        public void set(Rect r) {
            set(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        }

        /**
         * Every call overwrites the one cached Size with the current w and h, so a caller holding
         * an earlier result sees it change on the next call.
         */
        @Override
        public Size getSize() {
            if (mySize == null) {
                mySize = new Size.Int(w, h);
            } else {
                mySize.set(w, h);
            }
            return mySize;
        }

        @Override
        public Point getPosition() {
            return new Point.Int(x, y);
        }
    }

    /**
     * Represents a rectangle with all four properties stored as floating point
     * numbers.
     */
    public static class Float extends Rect {

        /**
         * The X coordinate of the top-left corner of the rectangle.
         */
        public float x;
        /**
         * The Y coordinate of the top-left corner of the rectangle.
         */
        public float y;
        /**
         * The width of the rectangle.
         */
        public float w;
        /**
         * The height of the rectangle.
         */
        public float h;

        /**
         * Constructor. Creates a rectangle with the specified position and
         * size.
         * 
         * @param x
         *            the X coordinate of the top-left corner of the rectangle
         * @param y
         *            the Y coordinate of the top-left corner of the rectangle
         * @param w
         *            the width of the rectangle
         * @param h
         *            the height of the rectangle
         */
        public Float(float x, float y, float w, float h) {
            this.x = x;
            this.y = y;
            this.h = h;
            this.w = w;
        }

        /**
         * Copy constructor. Creates a rectangle with the specified position and
         * size.
         * 
         * @param source
         *            {@link Rect} with the values for the new rectangle
         */
        public Float(Rect source) {
            this(source.getXf(), source.getYf(), source.getWidthf(), source.getHeightf());
        }

        /**
         * Constructor. Creates a rectangle with the specified position and
         * size.
         * 
         * @param origin
         *            a {@link Point} with the origin of the rectangle
         * @param size
         *            a {@link Size} with the size of the rectangle
         */
        public Float(Point origin, Size size) {
            this(origin.getXf(), origin.getYf(), size.getWidthf(), size.getHeightf());
        }

        /**
         * Constructor. Creates a zero-size rectangle at the origin.
         */
        public Float() {}

        @Override
        public Object clone() {
            return new Float(this);
        }

        @Override
        public float getXf() {
            return x;
        }

        @Override
        public int getX() {
            // Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
            return (int) x;
        }

        @Override
        public void setX(float x) {
            this.x = x;
        }

        @Override
        public void setX(int x) {
            this.x = x;
        }

        @Override
        public float getYf() {
            return y;
        }

        @Override
        public int getY() {
            return (int) y;
        }

        @Override
        public void setY(float y) {
            this.y = y;
        }

        @Override
        public void setY(int y) {
            this.y = y;
        }

        @Override
        public float getWidthf() {
            return w;
        }

        @Override
        public int getWidth() {
            return (int) w;
        }

        @Override
        public void setWidth(float width) {
            this.w = width;
        }

        @Override
        public void setWidth(int width) {
            this.w = width;
        }

        @Override
        public float getHeightf() {
            return h;
        }

        @Override
        public int getHeight() {
            return (int) h;
        }

        @Override
        public void setHeight(float height) {
            this.h = height;
        }

        @Override
        public void setHeight(int height) {
            this.h = height;
        }

        @Override
        public float rightEdgef() {
            return x + w;
        }

        @Override
        public float bottomEdgef() {
            return y + h;
        }

        @Override
        public int rightEdge() {
            // The sum is done in float before truncating, so it can differ from getX() +
            // getWidth(): x=0.6, w=0.6 gives 1 here but 0 from the separate parts.
            return (int) (x + w);
        }

        @Override
        public int bottomEdge() {
            return (int) (y + h);
        }

        @Override
        public boolean contains(Point p) {
            return contains(p.getXf(), p.getYf());
        }

        @Override
        public boolean contains(Rect r) {
            return contains(r.getXf(), r.getYf(), r.getWidthf(), r.getHeightf());
        }

        @Override
        public boolean contains(float checkX, float checkY, float width, float height) {
            return contains(checkX, checkY) && contains(checkX + width, checkY + height);
        }

        @Override
        public boolean contains(float checkX, float checkY) {
            // Both edges are inclusive, as in Int, but nothing is truncated: x=0, w=10 contains
            // 10.0 but not 10.5.
            return (checkX >= getXf() && checkX <= rightEdgef()) && (checkY >= getYf() && checkY <= bottomEdgef());
        }

        @Override
        public boolean contains(int checkX, int checkY, int width, int height) {
            return contains((float) checkX, (float) checkY, (float) width, (float) height);
        }

        @Override
        public boolean contains(int checkX, int checkY) {
            return contains((float) checkX, (float) checkY);
        }

        /**
         * Insets the rect by the given insets, i.e., makes it smaller.
         */
        @Override
        public void inset(Insets insets) {
            // Same steps as Int.inset but kept in float; again nothing clamps a negative width or
            // height.
            float inset = insets.getLeftf();
            this.x += inset;
            this.w -= inset + insets.getRightf();

            inset = insets.getTopf();
            this.y += inset;
            this.h -= inset + insets.getBottomf();

        }

        @Override
        public void setPosition(Point p) {
            x = p.getXf();
            y = p.getYf();
        }

        @Override
        public void setPosition(float newX, float newY) {
            x = newX;
            y = newY;
        }

        @Override
        public void setPosition(int newX, int newY) {
            setPosition((float) newX, (float) newY);
        }

        @Override
        public void setSize(float dWidth, float dHeight) {
            w = dWidth;
            h = dHeight;
        }

        @Override
        public void setSize(Size size) {
            w = size.getWidthf();
            h = size.getHeightf();
        }

        @Override
        public void setSize(int width, int height) {
            setSize((float) width, (float) height);
        }

        @Override
        public void offset(float dx, float dy) {
            x += dx;
            y += dy;
        }

        @Override
        public void offset(Point p) {
            offset(p.getXf(), p.getYf());
        }

        @Override
        public void offset(int dx, int dy) {
            offset((float) dx, (float) dy);
        }

        @Override
        public void resize(float dWidth, float dHeight) {
            w += dWidth;
            h += dHeight;
        }

        @Override
        public void resize(Size delta) {
            resize(delta.getWidthf(), delta.getHeightf());
        }

        @Override
        public void resize(int dWidth, int dHeight) {
            resize((float) dWidth, (float) dHeight);
        }

        @Override
        public void scale(float scaleX, float scaleY) {
            w *= scaleX;
            h *= scaleY;
        }

        @Override
        public void set(float newX, float newY, float newW, float newH) {
            x = newX;
            y = newY;
            w = newW;
            h = newH;
        }

        @Override
        public void set(int newX, int newY, int newW, int newH) {
            // Ints widen to float, which holds every int exactly only up to 2^24 in magnitude.
            // Beyond that values round, e.g. 16777217 becomes 16777216.
            x = newX;
            y = newY;
            w = newW;
            h = newH;
        }

        @Override
        public Size getSize() {
            // Builds a new Size on each call, unlike the cached one in Int; changing it does not
            // touch this rect.
            return new Size.Float(w, h);
        }

        @Override
        public Point getPosition() {
            return new Point.Float(x, y);
        }
    }

    /**
     * A singleton representing a rectangle with zero position and size, for
     * convenience.
     */
    public final static Rect RECT_ZERO = new Rect() {

        @Override
        public float bottomEdgef() {
            return 0;
        }

        @Override
        public Object clone() {
            // The copy is a mutable Int, so cloning is how to get an editable zero rect.
            return new Rect.Int(0, 0, 0, 0);
        }

        @Override
        public boolean contains(float x, float y) {
            // Every contains form returns false, even for the point (0, 0), whereas an Int(0, 0,
            // 0, 0) contains it. Under the base equals, this rect still equals Int(0, 0, 0, 0).
            return false;
        }

        @Override
        public boolean contains(float x, float y, float w, float h) {
            return false;
        }

        @Override
        public boolean contains(int x, int y) {
            return false;
        }

        @Override
        public boolean contains(int x, int y, int w, int h) {
            return false;
        }

        @Override
        public boolean contains(Point point) {
            return false;
        }

        @Override
        public boolean contains(Rect rect) {
            return false;
        }

        @Override
        public int bottomEdge() {
            return 0;
        }

        @Override
        public int getHeight() {
            return 0;
        }

        @Override
        public int getWidth() {
            return 0;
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
        public int rightEdge() {
            return 0;
        }

        @Override
        public void setHeight(int h) {
            // Every mutator throws UnsupportedOperationException, so intersect and union on
            // RECT_ZERO fail as well, since they call setX.
            throw new UnsupportedOperationException();
        }

        @Override
        public void setWidth(int w) {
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
        public float getHeightf() {
            return 0;
        }

        @Override
        public float getWidthf() {
            return 0;
        }

        @Override
        public float getXf() {
            return 0;
        }

        @Override
        public float getYf() {
            return 0;
        }

        @Override
        public float rightEdgef() {
            return 0;
        }

        @Override
        public void setHeight(float h) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setWidth(float w) {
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

        @Override
        public void inset(Insets insets) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setPosition(Point p) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setPosition(int newX, int newY) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setPosition(float newX, float newY) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setSize(float dWidth, float dHeight) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setSize(Size size) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setSize(int width, int height) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void offset(float dx, float dy) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void offset(Point p) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void offset(int dx, int dy) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resize(float dWidth, float dHeight) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resize(Size size) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resize(int dWidth, int dHeight) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void scale(float scaleX, float scaleY) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(float newX, float newY, float newW, float newH) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(int newX, int newY, int newW, int newH) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(Rect r) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Size getSize() {
            // The shared SIZE_ZERO also throws on every setter.
            return Size.SIZE_ZERO;
        }

        @Override
        public Point getPosition() {
            return Point.POINT_ZERO;
        }
    };
}
