/*
 * Animates a View's background color over a duration by giving the base action one row of control
 * points per RGBA channel. Before the first update, the single-color form takes its start values
 * from the view's current color. Each update writes the four output values into one mutable color,
 * which is set on the view once and then changed in place.
 */
package com.welronix.ui.action;

import com.welronix.ui.View;
import com.welronix.util.RGBAColor;

public class BackgroundColorAction extends BezierAction {
    /**
     * Stays null until the first update. The copy constructor leaves it null, so each copy builds
     * and installs its own color.
     */
    private RGBAColor.Mutable backgroundColor = null;
    View view;
    boolean resetFirstPoint;

    /**
     * Starts and ends at the same color, but the start column is replaced at first update, so the
     * animation runs from whatever the view shows.
     */
    public BackgroundColorAction(float duration, View view, RGBAColor color) {
        super(duration,createControlPoints(color, color));
        this.resetFirstPoint = true;
        this.view = view;
    }

    public BackgroundColorAction(float duration, View view, RGBAColor startColor,
                    RGBAColor endColor) {
        super(duration,createControlPoints(startColor, endColor));
        this.resetFirstPoint = false;
        this.view = view;
    }

    /**
     * Zero duration with fixed start and end, so the color is applied without reading the view's
     * current color.
     */
    public BackgroundColorAction(View view, RGBAColor color) {
        this(0f, view, color, color);
    }

    public BackgroundColorAction(BackgroundColorAction toCopy) {
        super(toCopy);
        this.resetFirstPoint = toCopy.resetFirstPoint;
        this.view = toCopy.view;

    }

    /**
     * Row order is red, green, blue, alpha, and each row holds {start, end}; index 0 is the start
     * value that prepareForFirstUpdate may overwrite.
     */
    private static float[][] createControlPoints(RGBAColor startColor, RGBAColor endColor) {
        return new float[][] { { startColor.getRed(), endColor.getRed() },
                        { startColor.getGreen(), endColor.getGreen() },
                        { startColor.getBlue(), endColor.getBlue() },
                        { startColor.getAlpha(), endColor.getAlpha() } };
    }

    @Override
    public Action deepCopy() {
        return new BackgroundColorAction(this);
    }

    @Override
    protected void prepareForFirstUpdate() {
        if (resetFirstPoint) {
            RGBAColor actualBackgroundColor = view.getBackgroundColor();
            if (actualBackgroundColor != null) {
                controlPoints[0][0] = actualBackgroundColor.getRed();
                controlPoints[1][0] = actualBackgroundColor.getGreen();
                controlPoints[2][0] = actualBackgroundColor.getBlue();
                controlPoints[3][0] = actualBackgroundColor.getAlpha();
            } else {
                // Without a current color only alpha starts at 0, so RGB keep the target values
                // and the color fades in from transparent.
                controlPoints[3][0] = 0;
            }
        }
    }

    @Override
    protected void update(float[] outputValues) {
        if (backgroundColor == null) {
            backgroundColor = new RGBAColor.Mutable(outputValues[0], outputValues[1], outputValues[2],
                            outputValues[3]);
            view.setBackgroundColor(backgroundColor);
        } else {
            backgroundColor.set(outputValues[0], outputValues[1], outputValues[2], outputValues[3]);
        }
    }

}
