/*
 * Animates an Object3D's rotation about a fixed axis. A one-row Bezier curve supplies the angle in
 * radians. The axis is normalised once and its products are cached. Each update builds the
 * axis-angle rotation matrix for the current angle. In absolute mode this matrix is set directly.
 * Otherwise it is multiplied onto the rotation captured from the object at first update, so the
 * turn is added to the object's existing orientation.
 */
package com.welronix.ui.action;

import com.welronix.ui.Object3D;

public class Rotation3DAction extends BezierAction
{
	/**
	 * Unit axis components and their pairwise products. They are precomputed so that update only
	 * needs the cosine and sine of the angle.
	 */
	private float x, y, z, xy, xz, yz, xx, yy, zz;
	private boolean setRotation;
	/**
	 * Exists only when setRotation is false. It holds the object's 3x3 rotation, row-major, read
	 * by prepareForFirstUpdate.
	 */
	private float[] currentRotation;
	private Object3D myObject;
	
	public Rotation3DAction(float duration, Object3D object, float endAngle, float axisX, float axisY, float axisZ)
	{
		// Relative form: the angle runs from 0, and the result is combined with the object's
		// existing rotation.
		this(duration,object,0,endAngle,axisX,axisY,axisZ,false);
	}
	
	public Rotation3DAction(float duration, Object3D object, float startAngle, float endAngle, float axisX, float axisY, float axisZ)
	{
		// Absolute form: the object's rotation is replaced by the axis rotation at each angle.
		this(duration,object,startAngle,endAngle,axisX,axisY,axisZ,true);
	}
	
	public Rotation3DAction(float duration, Object3D myObject,
			float startAngle, float endAngle, float axisX, float axisY,	float axisZ,
			boolean setRotation)
	{
		super(duration,new float[][]{{startAngle,endAngle}});
		
		// Example: axis (0,0,2) has length 2 and becomes (0,0,1), giving xx = yy = 0 and zz = 1.
		float vecLen = (float) Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
		this.setRotation = setRotation;
		if (!setRotation)
		{
			currentRotation = new float[9];
		}
		this.myObject = myObject;
		x = axisX / vecLen;
		y = axisY / vecLen;
		z = axisZ / vecLen;
		xy = x * y;
		xz = x * z;
		yz = y * z;
		xx = x * x;
		yy = y * y;
		zz = z * z;
	}
	
    public Rotation3DAction(Rotation3DAction rot)
    {
        super(rot);
        this.myObject = rot.myObject;
        this.x = rot.x;
        this.y = rot.y;
        this.z = rot.z;
        this.xy = rot.xy;
        this.xz = rot.xz;
        this.yz = rot.yz;
        this.xx = rot.xx;
        this.yy = rot.yy;
        this.zz = rot.zz;
        this.setRotation = rot.setRotation;
        if (!this.setRotation)
        {
            currentRotation = new float[9];
            // Each copy gets its own buffer holding the captured rotation.
            System.arraycopy(rot.currentRotation, 0, this.currentRotation, 0, 9);
        }
    }
    
	@Override
	public Action deepCopy()
	{
		return new Rotation3DAction(this);
	}
	
	@Override
	protected void prepareForFirstUpdate()
	{
	    if (!setRotation)
	    {
	        myObject.getRotation(currentRotation);
	    }
	}
	
	@Override
	protected void update(float[] values)
	{
		// the current angle in radians
		float pos = values[0];
		float rcos = 0;
		float rsin = 0;

		rcos = (float) Math.cos(pos);
		rsin = (float) Math.sin(pos);

		// Axis-angle matrix, row-major: entry r*3+c is cos·I + (1−cos)·axis·axisᵀ + sin·[axis]×.
		float newArbRotationValues[] = new float[9];
        float xyRsin = xy * (1.0f - rcos);
        float xzRsin = xz * (1.0f - rcos);
        float yzRsin = yz * (1.0f - rcos);

		// Example with axis (0,0,1) and angle π/2 (cos 0, sin 1): entries 0 and 4 become 0, entry
		// 1 becomes −1, entry 3 becomes 1 and entry 8 becomes 1, which is a quarter turn about z.
		newArbRotationValues[0] = rcos + xx * (1.0f - rcos);
		newArbRotationValues[1] = xyRsin - z * rsin;
		newArbRotationValues[2] = xzRsin + y * rsin;
		newArbRotationValues[3] = xyRsin + z * rsin;
		newArbRotationValues[4] = rcos + yy * (1.0f - rcos);
		newArbRotationValues[5] = yzRsin - x * rsin;
		newArbRotationValues[6] = xzRsin - y * rsin;
		newArbRotationValues[7] = yzRsin + x * rsin;
		newArbRotationValues[8] = rcos + zz * (1.0f - rcos);
		if (setRotation)
		{
		    myObject.setRotationArbitrary(newArbRotationValues[0], newArbRotationValues[1], newArbRotationValues[2], newArbRotationValues[3], newArbRotationValues[4], newArbRotationValues[5], newArbRotationValues[6], newArbRotationValues[7], newArbRotationValues[8]);
		}
		else
		{
		    // Matrix multiply currentRotation by newArbRotationValues
		    myObject.setRotationArbitrary(currentRotation[ 0 ] * newArbRotationValues[ 0 ] + currentRotation[ 1 ] * newArbRotationValues[ 3 ] + currentRotation[ 2 ] * newArbRotationValues[ 6 ],
		                                  currentRotation[ 0 ] * newArbRotationValues[ 1 ] + currentRotation[ 1 ] * newArbRotationValues[ 4 ] + currentRotation[ 2 ] * newArbRotationValues[ 7 ],
		                                  currentRotation[ 0 ] * newArbRotationValues[ 2 ] + currentRotation[ 1 ] * newArbRotationValues[ 5 ] + currentRotation[ 2 ] * newArbRotationValues[ 8 ],
		                                  currentRotation[ 3 ] * newArbRotationValues[ 0 ] + currentRotation[ 4 ] * newArbRotationValues[ 3 ] + currentRotation[ 5 ] * newArbRotationValues[ 6 ],
		                                  currentRotation[ 3 ] * newArbRotationValues[ 1 ] + currentRotation[ 4 ] * newArbRotationValues[ 4 ] + currentRotation[ 5 ] * newArbRotationValues[ 7 ],
		                                  currentRotation[ 3 ] * newArbRotationValues[ 2 ] + currentRotation[ 4 ] * newArbRotationValues[ 5 ] + currentRotation[ 5 ] * newArbRotationValues[ 8 ],
		                                  currentRotation[ 6 ] * newArbRotationValues[ 0 ] + currentRotation[ 7 ] * newArbRotationValues[ 3 ] + currentRotation[ 8 ] * newArbRotationValues[ 6 ],
		                                  currentRotation[ 6 ] * newArbRotationValues[ 1 ] + currentRotation[ 7 ] * newArbRotationValues[ 4 ] + currentRotation[ 8 ] * newArbRotationValues[ 7 ],
		                                  currentRotation[ 6 ] * newArbRotationValues[ 2 ] + currentRotation[ 7 ] * newArbRotationValues[ 5 ] + currentRotation[ 8 ] * newArbRotationValues[ 8 ]);
		}
	}
}
