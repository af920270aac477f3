/*
 * Animates a Movable along a two-row Bezier path, with x in row 0 and y in row 1, and sets the
 * node to each evaluated point rounded. The start point can come from the node at first update,
 * either replacing the first column or offsetting every column. rewind subtracts the first column
 * again in offset mode. The reset overloads let one instance be reused for a new node and path
 * without allocating a new action.
 */
package com.welronix.ui.action;

import com.welronix.ui.interfaces.Movable;
import com.welronix.util.MathUtilities;
import com.welronix.util.Point;

public class MoveAction extends BezierAction {
    /**
     * resetFirstPoint makes prepareForFirstUpdate read the node's position. offsetAtStart chooses
     * whether that position shifts every column or replaces only the first one.
     */
    private boolean resetFirstPoint, offsetAtStart;

    protected Movable node;

    public MoveAction(float duration, Movable node, Point stopPoint) {
        this(duration, node, stopPoint, false);
    }

    public MoveAction(float duration, Movable node, Point startPoint, Point stopPoint) {
        this(duration, node, new float[][] { { startPoint.getXf(), stopPoint.getXf() },
                { startPoint.getYf(), stopPoint.getYf() } }, false, false);
    }

    public MoveAction(float duration, Movable node, Point startPoint, Point controlPoint, Point stopPoint) {
        this(duration, node, new float[][] { { startPoint.getXf(), controlPoint.getXf(), stopPoint.getXf() },
                { startPoint.getYf(), controlPoint.getYf(), stopPoint.getYf() } }, false, false);
    }

    public MoveAction(float duration, Movable node, Point controlPoint, Point stopPoint, boolean offsetAtStart) {
        this(duration, node, new float[][] { { 0f, controlPoint.getXf(), stopPoint.getXf() },
                { 0f, controlPoint.getYf(), stopPoint.getYf() } }, offsetAtStart, true);
    }

    public MoveAction(float duration, Movable node, Point point, boolean offsetAtStart) {
        this(duration, node, new float[][] { { 0f, point.getXf() }, { 0f, point.getYf() } }, offsetAtStart, true);
    }

    public MoveAction(float duration, Movable node, float[][] points, boolean offsetAtStart, boolean resetFirstPoint) {
        super(duration, points);
        this.offsetAtStart = offsetAtStart;
        this.resetFirstPoint = resetFirstPoint;
        this.node = node;
    }

    @Override
    public Action deepCopy() {
        // The copy is built on this action's controlPoints and then rewound. With offsetAtStart
        // set, that rewind subtracts the first column from the points it holds.
        MoveAction action = new MoveAction(getDuration(), node, controlPoints, offsetAtStart, resetFirstPoint);
        action.rewind();
        return action;
    }

    @Override
    protected void prepareForFirstUpdate() {
        if (resetFirstPoint) {
            float x = node.getX();
            float y = node.getY();
            // Example: a node at (10,20) with rows {0,3},{0,4} in offset mode gets the path
            // (10,20) to (13,24).
            if (offsetAtStart) {
                int length = controlPoints[0].length;
                for (int i = 0; i < length; i++) {
                    controlPoints[0][i] += x;
                    controlPoints[1][i] += y;
                }
            } else {
                controlPoints[0][0] = x;
                controlPoints[1][0] = y;
            }
        }
    }

    /**
     * Straight move to stopPoint. The start column is filled from the node now, and because
     * resetFirstPoint is true it is read again at first update.
     */
    public void reset(float duration, Movable node, Point stopPoint) {
        super.reset(duration);
        this.node = node;
        this.resetFirstPoint = true;
        this.offsetAtStart = false;
        controlPoints = new float[2][2];
        controlPoints[0][0] = node.getX();
        controlPoints[0][1] = stopPoint.getXf();
        controlPoints[1][0] = node.getY();
        controlPoints[1][1] = stopPoint.getYf();
    }

    public void reset(float duration, Movable node, Point stopPoint, boolean offsetAtStart) {
        super.reset(duration);
        this.node = node;
        this.offsetAtStart = offsetAtStart;
        this.resetFirstPoint = true;
        controlPoints = new float[2][2];
        controlPoints[0][0] = node.getX();
        controlPoints[0][1] = stopPoint.getXf();
        controlPoints[1][0] = node.getY();
        controlPoints[1][1] = stopPoint.getYf();
        // Offset mode zeroes the start column so that prepareForFirstUpdate adds the node's
        // position to both columns instead of counting it twice.
        if (offsetAtStart) {
            controlPoints[0][0] = 0f;
            controlPoints[1][0] = 0f;
        }
    }

    public void reset(float duration, Movable node, float[][] points, boolean offsetAtStart, boolean resetFirstPoint) {
        super.reset(duration);
        this.node = node;
        this.offsetAtStart = offsetAtStart;
        this.resetFirstPoint = resetFirstPoint;
        // The given array is stored as the path itself, so later offsetting and rewinding change
        // the caller's array.
        controlPoints = points;
    }

    @Override
    public void rewind() {
        super.rewind();
        if (offsetAtStart) {
            int length = controlPoints[0].length;
            float x = controlPoints[0][0];
            float y = controlPoints[1][0];
            for (int i = 0; i < length; i++) {
                controlPoints[0][i] -= x;
                controlPoints[1][i] -= y;
            }
        }
    }

    @Override
    protected void update(float[] values) {
        // Coordinates are rounded before they reach the node, so the node lands on rounded
        // positions instead of the fractional curve values.
        node.setPosition(MathUtilities.round(values[0]), MathUtilities.round(values[1]));
    }
}
