/*
 * Sets a View's scale from a Bezier curve each update. One value scales uniformly, two scale x and
 * y separately, and any other count changes nothing. prepareForFirstUpdate reads the view's
 * row-major transform into a per-instance buffer.
 */
package com.welronix.ui.action;

import com.welronix.ui.View;

public class ScaleAction extends BezierAction
{
    private View object;
    /**
     * Nine floats, sized for the 3x3 row-major transform that getTransformRowMajor fills.
     */
    private float[] transform = new float[9];
	
	public ScaleAction(float duration, View object, float xToScaleTo, float yToScaleTo)
	{
		// Both arguments go into one row as the curve's start and end, so the curve yields a
		// single uniform value.
		this(duration,object,new float[][]{{xToScaleTo,yToScaleTo}});
	}
	
	public ScaleAction(float duration, View object, float [][] vertices)
	{
	    super(duration,vertices);
	    this.object = object;
	}
	
    public ScaleAction(float duration, View object, float xToScaleTo, float yToScaleTo, float zToScaleTo)
    {
        this(duration,object,new float[][]{{xToScaleTo,yToScaleTo,zToScaleTo}});
    }

    /**
     * Four points in one row: start, two controls and end.
     */
    public ScaleAction(float duration, View object, float startScale, float controlScale1, float controlScale2, float endScale)
    {
        this(duration,object,new float[][]{{startScale,controlScale1,controlScale2,endScale}});
    }
	
    public ScaleAction(ScaleAction scale)
    {
        super(scale);
        this.object = scale.object;
        // The copy gets its own buffer, so filling it never touches the source action's buffer.
        transform = new float[9];
        System.arraycopy(scale.transform, 0, transform, 0, transform.length);
    }
    
    @Override
    public Action deepCopy()
    {
        return new ScaleAction(this);
    }
    
    @Override
    protected void prepareForFirstUpdate()
    {
        object.getTransformRowMajor(transform);
    }
    
    @Override
    protected void update(float[] values)
    {
        // The number of values picks the overload: one value calls the uniform setScale, and two
        // values call the per-axis form.
        if(values.length == 1)
        {
            float theScale = values[0];
            object.setScale(theScale);
        }
        else if(values.length == 2)
        {
            float theScaleX = values[0];
            float theScaleY = values[1];
            object.setScale(theScaleX,theScaleY); 
        }
    }
}
