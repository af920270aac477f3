/*
 * Sets an Object3D's scale from a Bezier curve on each update. When relative is set, the object's
 * scale is captured at first update, and each curve value multiplies that captured scale per axis.
 * Otherwise the values are set directly. A single value scales all three axes uniformly, three
 * values scale per axis, and any other count leaves the scale unchanged.
 */
package com.welronix.ui.action;

import com.welronix.ui.Object3D;

public class Scale3DAction extends BezierAction
{
	private float initialScaleX;
	private float initialScaleY;
	private float initialScaleZ;
	private Object3D object;
	private boolean relative;
	
    /**
     * Builds a single row whose two entries are the curve's points, so the curve yields one value
     * that is applied uniformly.
     */
    public Scale3DAction(float duration, Object3D object, float scaleToX, float scaleToY)
    {
        this(duration,object,new float[][]{{scaleToX,scaleToY}});
    }
    
	public Scale3DAction(float duration, Object3D object, float scaleToX, float scaleToY, float scaleToZ)
    {
        this(duration,object,new float[][]{{scaleToX,scaleToY,scaleToZ}});
    }
	
    /**
     * Likewise a single row of four points, evaluated as one uniform factor.
     */
    public Scale3DAction(float duration, Object3D object, float scaleFromX, float scaleFromY, float scaleFromZ, float scaleToX)
    {
        this(duration,object,new float[][]{{scaleFromX,scaleFromY,scaleFromZ,scaleToX}});
    }
    
    public Scale3DAction(float duration, Object3D object, float scaleFromX, float scaleFromY, float scaleFromZ, float scaleToX, boolean relative)
    {
        this(duration,object,new float[][]{{scaleFromX,scaleFromY,scaleFromZ,scaleToX}},relative);
    }
    
	public Scale3DAction(float duration, Object3D object, float[][] vertices)
    {
        super(duration,vertices);
        this.object = object;
    }
    
	public Scale3DAction(float duration, Object3D object, float[][] vertices, boolean relative)
    {
        super(duration,vertices);
        this.object = object;
        this.relative = relative;
    }
    
    public Scale3DAction(Scale3DAction scale)
    {
        super(scale);
        this.object = scale.object;
        this.relative = scale.relative;
    }

    @Override
    public Action deepCopy()
    {
        return new Scale3DAction(this);
    }
    
    @Override
    protected void prepareForFirstUpdate()
    {
        // Only relative mode needs the starting scale.
        if(relative)
        {
            initialScaleX = object.getScaleX();
            initialScaleY = object.getScaleY();
            initialScaleZ = object.getScaleZ();
        }
    }
    
    @Override
    protected void update(float[] values)
    {
        if(relative)
        {
            if(values.length == 1)
            {
                // Example: a starting scale of (2,1,4) with a value of 0.5 gives (1,0.5,2).
                object.setScale( values[0]*initialScaleX, values[0]*initialScaleY, values[0]*initialScaleZ);
            }
            else if(values.length == 3)
            {
                object.setScale(values[0]*initialScaleX,values[1]*initialScaleY,values[2]*initialScaleZ);
            }
        }
        else
        {
            if(values.length == 1)
            {
                object.setScale(values[0],values[0],values[0]);
            }
            else if(values.length == 3)
            {
                object.setScale(values[0],values[1],values[2]);
            }
        }
    }
}
