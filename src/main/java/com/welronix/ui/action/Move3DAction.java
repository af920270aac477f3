/*
 * Animates an Object3D's position along a Bezier path given as three coordinate rows, one each for
 * x, y and z, whose columns are the start, optional control and stop points. Constructors fill the
 * rows. prepareForFirstUpdate may then replace the start column with the object's current position
 * or shift every column by it. update hands each evaluated triple to setPosition. In relative
 * mode, rewind subtracts the first column again so the next run re-offsets from wherever the
 * object is at that time.
 */
package com.welronix.ui.action;

import com.welronix.ui.Object3D;
import com.welronix.util.Point3D;

public class Move3DAction extends BezierAction
{
    /**
     * Scratch buffer for the object's 3x3 rotation. It is static, so every instance reuses it, and
     * it is filled only inside the constructor.
     */
    private static float[] tmp;
    private boolean resetFirstPoint, isOffset;
    private Object3D object;
    
    /**
     * Moves from wherever the object is at first update to (x, y, z). The zero start column is a
     * placeholder that prepareForFirstUpdate overwrites.
     */
    public Move3DAction(float duration, Object3D object, float x, float y, float z)
    {
        super(duration,new float[][]{{0f,x},{0f,y},{0f,z}});
        this.object = object;
        resetFirstPoint = true;
    }
    
    public Move3DAction(float duration, Object3D object, float startX, float startY,
            float startZ, float stopX, float stopY, float stopZ)
    {
        super(duration,new float[][]{{startX, stopX}, {startY, stopY}, {startZ, stopZ}});
        this.object = object;
        resetFirstPoint = false;
    }
    
    public Move3DAction(float duration, Object3D object, Point3D point)
    {
        this(duration,object,new float[][]{{0f,point.x},{0f,point.y},{0f,point.z}},false,true,false);
    }

    public Move3DAction(float duration, Object3D object, Point3D startPoint, Point3D stopPoint)
    {
        this(duration,object,new float[][]{{startPoint.x,stopPoint.x},{startPoint.y,stopPoint.y},{startPoint.z,stopPoint.z}},false,false,false);
    }
    
    public Move3DAction(float duration, Object3D object, Point3D startPoint, Point3D controlPoint, Point3D stopPoint)
    {
        this(duration,object,new float[][]{{startPoint.x,controlPoint.x,stopPoint.x},{startPoint.y,controlPoint.y,stopPoint.y},{startPoint.z,controlPoint.z,stopPoint.z}},false, false,false);
    }

    /**
     * Relative curve: the control and stop points are offsets that are added to the object's
     * position at first update.
     */
    public Move3DAction(float duration, Object3D object, Point3D controlPoint, Point3D stopPoint, boolean relative)
    {
        this(duration,object,new float[][]{{0f,controlPoint.x,stopPoint.x},{0f,controlPoint.y,stopPoint.y},{0f,controlPoint.z,stopPoint.z}},relative,true,false);
    }

    public Move3DAction(float duration, Object3D object, Point3D point, boolean relative)
    {
        this(duration,object,new float[][]{{0f,point.x},{0f,point.y},{0f,point.z}},relative,true,false);
    }

    public Move3DAction(float duration, Object3D object, float[][] points)
    {
        this(duration,object,points,false,false,false);
    }

    /**
     * With useObjectRotation set, each point column is multiplied by the object's rotation matrix
     * read row by row, so newX is the column dotted with the first row. The caller's points array
     * is rewritten in place.
     */
    public Move3DAction(float duration, Object3D object, float[][] points, boolean relative, boolean resetFirstPoint, boolean useObjectRotation)
    {
        super(duration, points);
        this.object = object;
        this.resetFirstPoint = resetFirstPoint;
        this.isOffset = relative;
        if (useObjectRotation)
        {
            if (tmp == null)
                tmp = new float[9];
            object.getRotation(tmp);
            for (int i = 0; i < points[0].length; ++i)
            {
                float newX = points[0][i] * tmp[0] + points[1][i] * tmp[1] + points[2][i] * tmp[2];
                float newY = points[0][i] * tmp[3] + points[1][i] * tmp[4] + points[2][i] * tmp[5];
                float newZ = points[0][i] * tmp[6] + points[1][i] * tmp[7] + points[2][i] * tmp[8];
                points[0][i] = newX;
                points[1][i] = newY;
                points[2][i] = newZ;
            }
        }
    }
    
    public Move3DAction(Move3DAction move)
    {
        super(move);
        this.object = move.object;
        this.resetFirstPoint = move.resetFirstPoint;
        this.isOffset = move.isOffset;
    }
    
    @Override
    public Action deepCopy()
    {
        return new Move3DAction(this);
    }
    
    @Override
    protected void prepareForFirstUpdate()
    {
        if (resetFirstPoint)
        {
            float x = object.getX();
            float y = object.getY();
            float z = object.getZ();
            // Relative case: every column is shifted by the position. For example, an object at
            // (5,0,0) with rows {0,1},{0,2},{0,3} gets {5,6},{0,2},{0,3}.
            if(isOffset)
            {
                for(int i = 0; i < controlPoints[0].length; i++)
                {
                    controlPoints[0][i] += x;
                    controlPoints[1][i] += y;
                    controlPoints[2][i] += z;
                }
            }
            else
            {
                // Absolute case: only the start column is replaced, so the path begins exactly
                // where the object stands.
                controlPoints[0][0] = x;
                controlPoints[1][0] = y;
                controlPoints[2][0] = z;
            }
        }
    }
    
    @Override
    public void rewind() {
        super.rewind();
        // Undoes the offset by subtracting the first column, which after prepareForFirstUpdate
        // holds the start position. Continuing the example, row {5,6} returns to {0,1}.
        if (isOffset) {
            int length = controlPoints[0].length;
            float x = controlPoints[0][0];
            float y = controlPoints[1][0];
            float z = controlPoints[2][0];
            for (int i = 0; i < length; i++) {
                controlPoints[0][i] -= x;
                controlPoints[1][i] -= y;
                controlPoints[2][i] -= z;
            }
        }
    }
    
    @Override
    protected void update(float[] values)
    {
        // values[0..2] are the curve's current x, y and z, matching the three rows.
        object.setPosition(values[0], values[1], values[2]);
    }
}
