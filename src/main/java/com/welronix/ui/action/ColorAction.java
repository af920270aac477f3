/*
 * Animates a Colorable's red, green and blue, and its opacity when a fourth row is given, by
 * Bézier interpolation per channel, writing each channel back to the node on every tick.
 */
package com.welronix.ui.action;

import com.welronix.ui.interfaces.Colorable;
import com.welronix.util.RGBAColor;

public class ColorAction extends BezierAction {
    private boolean resetFirstPoint;
    private Colorable node;

    public ColorAction(float duration, final Colorable node, RGBAColor endColor) {
        // The zero start values are placeholders; with resetFirstPoint set, they are replaced by
        // the node's current color at the first update.
        this(duration, node, new float[][] { { 0, endColor.getRed() }, { 0, endColor.getGreen() },
                { 0, endColor.getBlue() } }, true);
    }

    public ColorAction(float duration, final Colorable node, final RGBAColor startColor,
                    final RGBAColor endColor) {
        // The given start color is kept, because resetFirstPoint is false.
        this(duration, node, new float[][] { { startColor.getRed(), endColor.getRed() },
                { startColor.getGreen(), endColor.getGreen() },
                { startColor.getBlue(), endColor.getBlue() } }, false);
    }

    /**
     * Control points hold one row per channel (red, green, blue and optionally opacity). If resetFirstPoint is set,
     * the starting values are taken from the node when the action first runs.
     */
    public ColorAction(float duration, final Colorable node, float[][] controlPoints,
                    boolean resetFirstPoint) {
        super(duration, controlPoints);
        this.node = node;
        this.resetFirstPoint = resetFirstPoint;
    }

    public ColorAction(ColorAction toCopy) {
        super(toCopy);
        this.resetFirstPoint = toCopy.resetFirstPoint;
        this.node = toCopy.node;
    }

    @Override
    public Action deepCopy() {
        return new ColorAction(this);
    }

    @Override
    protected void prepareForFirstUpdate() {
        if (resetFirstPoint) {
            // This runs once before the first evaluation, so the animation starts from the node's
            // color at that moment rather than at construction.
            controlPoints[0][0] = node.getRed();
            controlPoints[1][0] = node.getGreen();
            controlPoints[2][0] = node.getBlue();
            if(controlPoints.length > 3){
                controlPoints[3][0] = node.getOpacity();
            }
        }
    }

    @Override
    protected void update(float[] outputValues) {
        node.setRed(outputValues[0]);
        node.setGreen(outputValues[1]);
        node.setBlue(outputValues[2]);
        // outputValues has one slot per control-point row, so opacity is only written for four-row
        // actions.
        if(outputValues.length > 3){
            node.setOpacity(outputValues[3]);
        }
    }
}
