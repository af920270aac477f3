package com.welronix.ui.objects;

import com.welronix.ui.Object3D;
import com.welronix.ui.View;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class wraps a View so that it can be used in 3D space.
 */
public class ViewWrapper extends Object3D {

    /**
     * The stored y scale is negative so the view draws with y flipped, while getScaleY still
     * reports 1.
     */
    public ViewWrapper() {
        super.setScale(1, -1, 1);
    }

    public ViewWrapper(View view) {
        super.setScale(1, -1, 1);
        this.view = view;
    }

    /**
     * setScale(2, 3, 1) stores -3, and getScaleY returns 3.
     */
    @Override
    public void setScale(float newx, float newy, float newz) {
        // Need to flip y
        super.setScale(newx, -newy, newz);
    }

    @Override
    public float getScaleY() {
        // Need to flip y
        return -super.getScaleY();
    }

    /**
     * Draws the wrapped view instead of using doRender, so view must be set before a visible
     * render. The push and pop keep this transformation from reaching later objects.
     */
    @Override
    public void render(GL10 gl) {
        if (visible) {
            if (!transformationValid)
                recomputeTransformation();

            gl.glPushMatrix();
            gl.glMultMatrixf(t, 0);
            view.render(gl);
            gl.glPopMatrix();
        }
    }

    /**
     * @return Returns the view.
     */
    public View getWrappedView() {
        return view;
    }

    /**
     * @param view The view to set.
     */
    public void setWrappedView(View view) {
        this.view = view;
    }

    private View view;
}
