/*
 * Draws a Rectangle that turns toward the camera on every render. Before delegating to Rectangle's
 * render, it rewrites the rotation and scale entries of matrix t from the camera position, and it
 * never writes t[12..14] during render. Because those entries are rebuilt each frame, scaling is
 * kept in scaleX and scaleY and applied during the rebuild.
 */
package com.welronix.ui.objects;

import com.welronix.ui.View3D;

import javax.microedition.khronos.opengles.GL10;

/**
 * Represents a rectangle that constructs its transformation matrix in such a way that it is always facing the camera
 */
public class Billboard extends Rectangle
{
    private float scaleX = 1;
    private float scaleY = 1;
    
    /**
     * When true, the quad also pitches toward the camera instead of only turning about the
     * vertical axis.
     */
    private boolean tilt = false;
    
    public Billboard(float width , float height, boolean tilt)
    {
        super(width, height, false);
        this.tilt = tilt;
    }
        
    @Override
    public void render(GL10 gl10)
    {
        if (visible)
        {
            float dotHorizontalX, dotHorizontalZ;
            float tiltX, tiltY, tiltZ;
            float cosPitch, sinPitch;
            float vectorLength;
            
            if (! transformationValid)
            {
                recomputeTransformation();
            }
        
            View3D view = getView();
            
            // Compute our yaw
            dotHorizontalX = view.getCameraLocationX() - getX();
            // Unit vector from the billboard to the camera in the x-z plane. A camera 3 along x
            // and 4 along z gives (0.6, 0.8), which goes into t[8] and t[10], with the scaled
            // perpendicular in t[0] and t[2].
            dotHorizontalZ = view.getCameraLocationZ() - getZ();
            vectorLength = 1/(float)Math.sqrt(dotHorizontalX*dotHorizontalX + dotHorizontalZ*dotHorizontalZ);
            dotHorizontalX *= vectorLength;
            dotHorizontalZ *= vectorLength;
            
            t[0] = scaleX * dotHorizontalZ;
            t[1] = 0;
            t[2] = -scaleX * dotHorizontalX;
            t[4] = 0;
            t[5] = scaleY;
            t[6] = 0;
            t[8] = dotHorizontalX;
            t[9] = 0;
            t[10] = dotHorizontalZ;
            
            // Now let's compute our pitch
            if(tilt)
            {
                tiltX = view.getCameraLocationX() - getX();
                tiltY = view.getCameraLocationY() - getY();
                tiltZ = view.getCameraLocationZ() - getZ();
                vectorLength = 1/(float)Math.sqrt(tiltX*tiltX + tiltY*tiltY + tiltZ*tiltZ);
                // cosPitch is the dot product of the full unit direction with the horizontal one.
                // For a camera offset of (0, 3, 4) it is 0.8 and sinPitch is 0.6, negated to -0.6
                // because the camera is above; the lines below then rotate the up and facing
                // entries by that angle.
                cosPitch = tiltZ * vectorLength * dotHorizontalZ + dotHorizontalX * (tiltX * vectorLength);
                sinPitch = (float)Math.sqrt(1.0 - cosPitch*cosPitch);
                if (tiltY * vectorLength > 0)
                {
                    sinPitch = -sinPitch;
                }
                t[4] = t[8] * sinPitch;
                t[6] = t[10] * sinPitch;
                t[8] = t[8] * cosPitch;
                t[9] = t[9] * cosPitch - sinPitch * t[5];
                t[10] = t[10] * cosPitch;
                t[5] = cosPitch * t[5];
            }
            
            super.render(gl10);
        }
    }
    
    //TODO: consider removing the scale and position out of this transformation matrix and placing them elsewhere because the restriction is out of control on the use of this class
    public void resetTransformations()
    {
        t[12] = t[13] = t[14] = 0;
        t[15] = 1;
        scaleX = scaleY = 1;
    }
    
    /**
     * Rotation is rebuilt on each render, so only the scale needs resetting.
     */
    public void resetRotationAndScaling()
    {
        scaleX = scaleY = 1;
    }
    
    /**
     * factorZ is ignored, and repeated calls multiply, so calling scale(2, 2, 1) twice gives
     * scaleX 4.
     */
    public void scale(float factorX, float factorY, float factorZ)
    {
        scaleX *= factorX;
        scaleY *= factorY;
    }
    
    public void scaleBy(float scaleFactor)
    {
        scale(scaleFactor, scaleFactor, scaleFactor);
    }
}
