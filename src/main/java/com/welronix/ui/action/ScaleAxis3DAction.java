package com.welronix.ui.action;

import com.welronix.ui.Object3D;

/**
 * ScaleAxis3DAction is an action that scales an object along a single axis.
 */
public class ScaleAxis3DAction extends BezierAction {
	public static final int AXIS_X = 0;
    public static final int AXIS_Y = 1;
    public static final int AXIS_Z = 2;
    
    private int axis;
	public Object3D object;

	/**
	 * Creates a ScaleAxis3DAction that will act on the given node.
	 * 
	 * @param duration the duration of the action, in seconds
	 * @param node the node to act on
	 * @param scale the scale along the given axis to scale to
	 * @param axis the axis to scale.
	 */
	public ScaleAxis3DAction(float duration, Object3D node, float scale, int axis) {
		super(duration, new float[][] {{0, scale}});
		this.object = node;
        this.axis = axis;
	}

	public Action deepCopy() {
		// The zero duration and scale passed here are kept only where copyInto does not replace
		// them with this action's own state.
		ScaleAxis3DAction result = new ScaleAxis3DAction(0.0f, object, 0, axis);
		copyInto(result);
		return result;
	}

	protected void prepareForFirstUpdate() {
		float currentScale = 0;
		switch (axis) {
		case AXIS_X:
			currentScale = object.getScaleX();
			break;
		case AXIS_Y:
			currentScale = object.getScaleY();
			break;
		case AXIS_Z:
			currentScale = object.getScaleZ();
			break;
		// For an axis other than AXIS_X, AXIS_Y or AXIS_Z the start point stays as it was, and
		// update never writes any scale.
		default:
			return;
		}
		// The start is the object's scale at the first update, not at construction, so the action
		// runs from wherever the scale is then.
		controlPoints[0][0] = currentScale;
	}

	protected void update(float[] values) {
		switch (axis) {
		case AXIS_X:
			object.setScaleX(values[0]);
			break;
		case AXIS_Y:
			object.setScaleY(values[0]);
			break;
		case AXIS_Z:
			object.setScaleZ(values[0]);
			break;
		}
	}
}
