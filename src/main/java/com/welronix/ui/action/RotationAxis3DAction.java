/*
 * Rotates an Object3D about one axis over time by applying only the change in angle since the
 * previous update, so the increments add up to the curve's total angle. The rotation uses either
 * the object's own axes or its parent's axes, fixed when the action is built.
 */
package com.welronix.ui.action;

import com.welronix.ui.Object3D;

public class RotationAxis3DAction extends BezierAction
{
    public static final int AXIS_X = 0;
    public static final int AXIS_Y = 1;
    public static final int AXIS_Z = 2;
    
    public Object3D object;
    private boolean objectAxes;
    private float prevRadians;
    private int axis;
    
    public RotationAxis3DAction(float duration, Object3D object, float radians, int axis, boolean objectAxes)
    {
        // A single curve dimension whose control values run from 0 to the requested angle.
        super(duration,new float[][]{{0f,radians}});
        this.object = object;
        this.axis = axis;
        this.objectAxes = objectAxes;
    }
    
    
    @Override
    public Action deepCopy()
    {
        RotationAxis3DAction action = new RotationAxis3DAction(0,object,0,axis,objectAxes);
        this.copyInto(action);
        // Carries the last applied angle so a copy made mid-run continues from the same point.
        action.prevRadians = prevRadians;
        return action;
    }

    @Override
    protected void prepareForFirstUpdate()
    {
        // Resets the baseline to the curve's first control value, which is 0 for actions made by
        // the constructor.
        prevRadians = controlPoints[0][0];
    }

    @Override
    protected void update(float[] values)
    {
        // If update sees 0.3 and then 0.5, the deltas are 0.3 and then 0.2, for 0.5 in total.
        float deltaRad = values[0] - prevRadians;
        prevRadians = values[0];
        if (objectAxes)
        {
            // An axis outside 0 to 2 applies no rotation, but prevRadians has still advanced.
            switch(axis)
            {
            case AXIS_X: object.rotateX(deltaRad); break;
            case AXIS_Y: object.rotateY(deltaRad); break;
            case AXIS_Z: object.rotateZ(deltaRad); break;
            }
        }
        else
        {
            switch(axis)
            {
            case AXIS_X: object.rotateParentX(deltaRad); break;
            case AXIS_Y: object.rotateParentY(deltaRad); break;
            case AXIS_Z: object.rotateParentZ(deltaRad); break;
            }
        }
    }

}
