/*
 * Acts as a scene-graph node with no geometry of its own that applies its transform and an
 * optional OpenGL state change to everything beneath it. render saves the matrix, multiplies in
 * its own transform, pushes the state onto the shared stack from Director, draws the children,
 * then pops both in reverse order so siblings are unaffected.
 */
package com.welronix.ui.objects;

import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.OpenGLStateStack;

import javax.microedition.khronos.opengles.GL10;

public class Group3D extends Object3D {

	private OpenGLState stateChange;
	
	public Group3D() {
		
	}
	
	public Group3D(OpenGLState stateChange) {
		this.stateChange = stateChange;
	}
	
	public OpenGLState getStateChange() {
		return stateChange;
	}

	@Override
	protected boolean hasVolume() {
		return false;
	}
	
	@Override
	public void render(GL10 gl) {
		if (visible) {		
			gl.glPushMatrix();
			
			// The matrix t is rebuilt only when it is flagged stale, and this must happen before
			// it is multiplied onto the current matrix.
			if (!transformationValid) {
				recomputeTransformation();
			}
			gl.glMultMatrixf(t, 0);

			OpenGLStateStack stateStack = null;
			if (stateChange != null) {
				stateStack = Director.getStateStack();
				stateStack.push(gl, stateChange);
			}
			
			renderChildren(gl);
			
			if (stateChange != null) {
				stateStack.popState(gl);
			}
			gl.glPopMatrix();
		}
		
	}

	public void setStateChange(OpenGLState stateChange) {
		this.stateChange = stateChange;
	}
}
