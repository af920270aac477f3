package com.welronix.system;

import com.welronix.util.Point;
import com.welronix.util.Size;

/**
 * This is a static class with functions that help with positioning
 * elements within an area. <code>AnchorAlignment</code> handles
 * {@link AnchorAlignment#LEFT}, {@link AnchorAlignment#HCENTER},
 * {@link AnchorAlignment#RIGHT}, {@link AnchorAlignment#TOP},
 * {@link AnchorAlignment#VCENTER}, and {@link AnchorAlignment#BOTTOM}.
 * Additionally, {@link AnchorAlignment#CENTER} combines
 * {@link AnchorAlignment#HCENTER} and {@link AnchorAlignment#VCENTER}.
 */
public final class AnchorAlignment {
    /**
     * Draw the specified anchor point at the top of the area.
     */
    public static final int TOP = 0;

    /**
     * Draw the specified anchor point at the right of the area.
     */
    public static final int RIGHT = 1;

    /**
     * Draw the specified anchor point at the horizontal center of the current
     * draw area.
     */
    public static final int HCENTER = 2;

    /**
     * Draw the specified anchor point at the left of the area.
     */
    public static final int LEFT = 0;

    /**
     * Draw the specified anchor point at the bottom of the current draw area.
     */
    public static final int BOTTOM = 16;

    /**
     * Draw the specified anchor point at the vertical center of the current
     * draw area.
     */
    public static final int VCENTER = 32;

    /**
     * A convenience constant equivalent to the logical OR of
     * {@link #VCENTER} and {@link #HCENTER}.
     */
    public static final int CENTER = 34;

    /**
     * Covers RIGHT (1) and HCENTER (2). LEFT is 0, so having neither bit set means left, and the
     * value 3 matches no horizontal constant.
     */
    public static final int HORIZONTAL_MASK = 3;

    /**
     * Covers BOTTOM (16) and VCENTER (32). TOP is 0, so having neither bit set means top, and the
     * value 48 matches no vertical constant.
     */
    public static final int VERTICAL_MASK = 48;

    private AnchorAlignment() {
        super();
    }

    /**
     * Determines the absolute position of an element within a container.
     * 
     * @param elementWidth
     *            The subitem's width, in pixels.
     * @param elementHeight
     *            The subitem's height, in pixels.
     * @param containerWidth
     *            The container's width, in pixels.
     * @param containerHeight
     *            The container's height, in pixels.
     * @param alignment
     *            The desired alignment. This must be a logical OR of at most
     *            one horizontal alignment, and at most one vertical alignment.
     *            If the bits within a mask do not match a single constant, that
     *            coordinate is left unchanged. If the caller is aligning both
     *            horizontally and vertically, then the two operations will be
     *            logically independent.
     * @param anchorPoint
     *            The <code>Point</code> object to store the results in; it is
     *            also the return value of this method.
     * @return The anchor point of your element, in the coordinate space of
     *         your container.
     */
    public static Point align(int elementWidth, int elementHeight, int containerWidth, int containerHeight, int alignment, Point anchorPoint) {

        // A masked value of 48 matches no case, so the coordinate keeps whatever anchorPoint
        // already held.
        switch (alignment & VERTICAL_MASK) {
        case TOP:
            anchorPoint.setY(0);
            break;
        case VCENTER:
            // Integer division truncates. A container of 101 and an element of 50 give 25. An
            // element larger than its container gives a negative offset: 10 and 20 give -5.
            anchorPoint.setY((containerHeight - elementHeight) / 2);
            break;
        case BOTTOM:
            // Negative when the element is taller than the container, which places it above the
            // top edge.
            anchorPoint.setY(containerHeight - elementHeight);
            break;
        }

        switch (alignment & HORIZONTAL_MASK) {
        case HCENTER:
            anchorPoint.setX((containerWidth - elementWidth) / 2);
            break;
        case LEFT:
            anchorPoint.setX(0);
            break;
        case RIGHT:
            anchorPoint.setX(containerWidth - elementWidth);
            break;
        }
        return anchorPoint;
    }

    /**
     * An overloaded version of {@link #align(int, int, int, int, int, Point)}.
     * The same logic applies, but the result is stored in a new
     * <code>Point.Int</code> object and returned.
     */
    public static Point align(Size subitemSize, Size containerSize, int alignment) {
        // Starts at (0, 0), so a coordinate whose bits match no constant comes back as 0.
        Point.Int anchor = new Point.Int(0, 0);
        return align(subitemSize.getWidth(), subitemSize.getHeight(), containerSize.getWidth(), containerSize.getHeight(), alignment, anchor);
    }

    /**
     * An overloaded version of {@link #align(int, int, int, int, int, Point)}.
     * The same logic applies, but the result is stored in anchorPoint.
     */
    public static Point align(Size subitemSize, Size containerSize, int alignment, Point anchorPoint) {
        // Reset first so that an unmatched coordinate returns 0 instead of the caller's previous
        // value.
        anchorPoint.set(0, 0);
        return align(subitemSize.getWidth(), subitemSize.getHeight(), containerSize.getWidth(), containerSize.getHeight(), alignment, anchorPoint);
    }

    /**
     * Aligns one position along the X axis within a region of a specified size.
     * Only the portion of the <code>alignment</code> value related to the X
     * axis will be honored.
     * 
     * @param itemPosition
     *            The initial X position of the element
     * @param elementWidth
     *            Its width, in screen pixels
     * @param alignment
     *            An <code>AnchorAlignment</code> specifier to define the new
     *            alignment.
     * @return The aligned position of the element.
     * @see AnchorAlignment#align(int, int, int, int, int, Point)
     */
    public static int alignX(int itemPosition, int elementWidth, int alignment) {
        // Moves an anchor position to the element's left edge. For position 100 and width 30,
        // HCENTER gives 85 and RIGHT gives 70, while LEFT or a masked value of 3 leaves 100.
        int anchorX = itemPosition;
        switch (alignment & HORIZONTAL_MASK) {
        case HCENTER:
            anchorX -= elementWidth / 2;
            break;
        case RIGHT:
            anchorX -= elementWidth;
            break;
        }
        return anchorX;

    }

    /**
     * Aligns one position along the Y axis within a region of a specified size.
     * Only the portion of the <code>alignment</code> value related to the Y
     * axis will be honored.
     * 
     * @param itemPosition
     *            The initial Y position of the element
     * @param elementHeight
     *            Its height, in screen pixels
     * @param alignment
     *            An <code>AnchorAlignment</code> specifier to define the new
     *            alignment.
     * @return The aligned position of the element.
     * @see AnchorAlignment#align(int, int, int, int, int, Point)
     */
    public static int alignY(int itemPosition, int elementHeight, int alignment) {
        // Moves an anchor position to the element's top edge. For position 100 and height 31,
        // VCENTER gives 85 because 31/2 truncates to 15, and BOTTOM gives 69.
        int anchorY = itemPosition;
        switch (alignment & AnchorAlignment.VERTICAL_MASK) {
        case VCENTER:
            anchorY -= elementHeight / 2;
            break;
        case BOTTOM:
            anchorY -= elementHeight;
            break;
        }
        return anchorY;
    }

}
