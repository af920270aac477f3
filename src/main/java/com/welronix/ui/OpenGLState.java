/*
 * Describes a set of OpenGL ES settings as a list of Changers, each issuing the GL calls for one
 * kind of setting and naming its kind by an int that indexes the per-kind stacks in
 * OpenGLStateStack. Applying runs each Changer in list order and pushes it on its kind's stack;
 * unapplying pops each one and re-runs whatever Changer is left on top, restoring the earlier
 * setting. Viewport and scissor Changers keep rects with y flipped against
 * Director.screenSize.height.
 */
package com.welronix.ui;

import com.welronix.util.Rect;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class OpenGLState {

    /**
     * getStateChangeName must return one of the *_CHANGER_NAME constants, because the result is
     * used directly as an index into OpenGLStateStack.changers.
     */
    public interface Changer
	{
		void apply(GL10 gl, OpenGLStateStack stack);

		int getStateChangeName();
	}
	
	/**
	 * Holds the rect in the form passed to glViewport; the y setters flip against the screen
	 * height, so callers pass unflipped values.
	 */
	public static class ViewportChanger implements Changer {
		
		private int x, y, w, h;
		
		public ViewportChanger(int x, int y, int w, int h){
			this.setRect(x, y, w, h);
		}
		
		public ViewportChanger(Rect r) {
			this.setRect(r);
		}

		public void apply(GL10 gl, OpenGLStateStack stack) {
			gl.glViewport(x, y, w, h);
		}

		public int getH() {
			return h;
		}

		public int getStateChangeName() {
			return VIEWPORT_CHANGER_NAME;
		}

		public int getW() {
			return w;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		/**
		 * Recovers the unflipped y with the old height, swaps in the new height and flips again,
		 * so the unflipped y is kept. With screen height 480, stored y 400 and h 50, the unflipped
		 * y is 30; setH(100) stores y = 480 - 100 - 30 = 350.
		 */
		public void setH(int h) {
			this.y = Director.screenSize.height - this.y - this.h;
			this.h = h;
			this.y = Director.screenSize.height - h - this.y;
		}

		public void setRect(int x, int y, int w, int h){
			this.setRect(new Rect.Int(x, y, w, h));
		}
		
		public void setRect(Rect r) {
			Rect unflippedRect = Director.convertRect(r);
			this.x = unflippedRect.getX();
			this.y = unflippedRect.getY();
			this.h = unflippedRect.getHeight();
			this.w = unflippedRect.getWidth();
		}

		public void setW(int w) {
			this.w = w;
		}

		public void setX(int x) {
			this.x = x;
		}

		/**
		 * Flips using the current h, so the stored y matches only the height set at call time; a
		 * later setH re-flips it correctly.
		 */
		public void setY(int y) {
			this.y = Director.screenSize.height - this.h - y;
		}
	}
	
	/**
	 * Unless dontIntersect is set, an enabled instance clips its rect to the effective rect of the
	 * enabled scissor Changer beneath it, so a nested scissor cannot widen an outer one.
	 */
	public static class ScissorChanger implements Changer {
		/** These are stored with y flipped, as passed to glScissor */
		private Rect.Int scissorRect;
		
		/**
		 * Result of the last intersection, allocated only when enabled and intersecting; readers
		 * fall back to scissorRect when it is null.
		 */
		private Rect.Int actualRect;
		
		private boolean enabled, dontIntersect;
		
		public ScissorChanger(Rect scissorRect, boolean enabled, boolean dontIntersect) {
			// A null rect leaves scissorRect null, which only works with enabled false, because
			// apply reads scissorRect whenever enabled is true.
			if (scissorRect != null) {
				this.scissorRect = new Rect.Int();
				this.setRect(scissorRect);
			}
			this.enabled = enabled;
			this.dontIntersect = dontIntersect;
			if (!this.dontIntersect && this.enabled) {
				this.actualRect = new Rect.Int(0, 0, 0, 0);
			}
		}

		public void apply(GL10 gl, OpenGLStateStack stack) {
			if (this.enabled) {
				gl.glEnable(GL10.GL_SCISSOR_TEST);
				if (!this.dontIntersect) {
					// OpenGLState.apply calls this before pushing, so the top is normally the
					// outer scissor; during unapply this Changer is re-run while still on top,
					// hence the step down below.
					Vector activeScissorStack = stack.changers[OpenGLState.SCISSOR_CHANGER_NAME];
					int activeScissorStackSize = activeScissorStack.size();
					ScissorChanger previouslyActive = activeScissorStackSize > 0 ? (ScissorChanger)activeScissorStack.elementAt(activeScissorStackSize - 1) : null;
					if (previouslyActive == this) {
						previouslyActive = activeScissorStackSize > 1 ? (ScissorChanger)activeScissorStack.elementAt(activeScissorStackSize - 2) : null;
					}
					// Starting from this Changer's own rect each time keeps repeated applies from
					// shrinking it further; both rects are in flipped form, so intersecting them
					// directly is consistent.
					this.actualRect.set(this.scissorRect.x, this.scissorRect.y, this.scissorRect.w, this.scissorRect.h);
					if (previouslyActive != null && previouslyActive.enabled) {
						Rect.Int scissorRect = previouslyActive.actualRect != null ? previouslyActive.actualRect : previouslyActive.scissorRect;
						this.actualRect.intersect(scissorRect);
					}
					gl.glScissor(this.actualRect.x, this.actualRect.y, this.actualRect.w, this.actualRect.h);
				}
				else {
					gl.glScissor(this.scissorRect.x, this.scissorRect.y, this.scissorRect.w, this.scissorRect.h);
				}
			} else {
				gl.glDisable(GL10.GL_SCISSOR_TEST);
				gl.glScissor(0, 0, Director.screenSize.width, Director.screenSize.height);
			}
		}

		public int getStateChangeName() {
			return SCISSOR_CHANGER_NAME;
		}

		/**
		 * Stores y flipped: with screen height 480, a rect at y 20 with h 50 is stored with y =
		 * 480 - 20 - 50 = 410. Needs scissorRect allocated, i.e. a non-null rect given to the
		 * constructor.
		 */
		public void setRect(Rect rect) {
			this.scissorRect.set(rect);
			this.scissorRect.y = Director.screenSize.height - this.scissorRect.y - this.scissorRect.h;
		}
		
		/**
		 * Writes the top Changer's effective rect into dst in unflipped form, or the full screen
		 * when the stack is empty or its top is disabled; unlike apply it never looks below the
		 * top.
		 */
		public static void getCurrentScissorRect(OpenGLStateStack stack, Rect dst) {
			Vector activeScissorStack = stack.changers[OpenGLState.SCISSOR_CHANGER_NAME];
			int activeScissorStackSize = activeScissorStack.size();
			ScissorChanger previouslyActive = activeScissorStackSize > 0 ? (ScissorChanger)activeScissorStack.elementAt(activeScissorStackSize - 1) : null;
			if (previouslyActive != null && previouslyActive.enabled) {
				Rect.Int scissorRect = previouslyActive.actualRect != null ? previouslyActive.actualRect : previouslyActive.scissorRect;
				// flip y back to the coordinates the rect was given in
				int y = Director.screenSize.height - scissorRect.y - scissorRect.h;
				dst.set(scissorRect.x, y, scissorRect.w, scissorRect.h);
			}
			else {
				dst.set(0, 0, Director.screenSize.width, Director.screenSize.height);
			}
		}
	}
	
	public static abstract class ProjectionChanger implements Changer {

		/**
		 * Runs setProjection with GL_PROJECTION current and always leaves GL_MODELVIEW current
		 * afterwards, whatever mode was set before.
		 */
		public void apply(GL10 gl, OpenGLStateStack stack) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			this.setProjection(gl);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}

		public int getStateChangeName() {
			return PROJECTION_CHANGER_NAME;
		}

		public abstract void setProjection(GL10 gl);
	}
	
	public static class BlendingChanger implements Changer {

		private boolean blendingEnabled;
		
		public BlendingChanger(boolean enabled) {
			this.blendingEnabled = enabled;
		}
		public void apply(GL10 gl, OpenGLStateStack stack) {
			if (this.blendingEnabled)
				gl.glEnable(GL10.GL_BLEND);
			else
				gl.glDisable(GL10.GL_BLEND);
		}

		public int getStateChangeName() {
			return BLENDING_CHANGER_NAME;
		}
		
	}
	
	public static class BlendingModeChanger implements Changer {

		int srcMode, dstMode;
		
		public BlendingModeChanger(int src, int dst){
			this.srcMode = src;
			this.dstMode = dst;
		}
		
		public void apply(GL10 gl, OpenGLStateStack stack) {
			gl.glBlendFunc(this.srcMode, this.dstMode);
		}

		public int getStateChangeName() {
			return BLENDING_MODE_CHANGER_NAME;
		}
		
	}
	
	public static class CullFacesChanger implements Changer{

		private boolean enabled;
		
		public CullFacesChanger(boolean enabled){
			this.enabled = enabled;
		}
		
		public void apply(GL10 gl, OpenGLStateStack stack) {
			if (this.enabled) {
				gl.glEnable(GL10.GL_CULL_FACE);
			} else {
				gl.glDisable(GL10.GL_CULL_FACE);
			}
		}

		public int getStateChangeName() {
			return CULL_FACES_CHANGER_NAME;
		}
		
	}
	
	public static class CullFaceModeChanger implements Changer {

		private int mode;
		
		public CullFaceModeChanger(int mode) {
			this.mode = mode;
		}
		
		public void apply(GL10 gl, OpenGLStateStack stack) {
			gl.glCullFace(this.mode);
		}
		
		public int getStateChangeName() {
			return CULL_FACES_MODE_CHANGER_NAME;
		}
		
	}
	
	public static class LightingChanger implements Changer {
		
		/**
		 * Shared by all instances and set to the flag of whichever LightingChanger applied last,
		 * including re-applies during unapply.
		 */
		public static boolean enabled = false;
		private boolean enable;
		
		public LightingChanger(boolean enable){
			this.enable = enable;
		}
		
		public void apply(GL10 gl, OpenGLStateStack stack) {
			enabled = this.enable;
			if (this.enable)
				gl.glEnable(GL10.GL_LIGHTING);
			else
				gl.glDisable(GL10.GL_LIGHTING);
		}
		
		public int getStateChangeName() {
			return LIGHTING_CHANGER_NAME;
		}
		
	}
	
	public static class DepthTestChanger implements Changer {

		boolean enabled;
		public DepthTestChanger(boolean enabled){
			this.enabled = enabled;
		}
		
		public void apply(GL10 gl, OpenGLStateStack stack) {
			if (this.enabled)
				gl.glEnable(GL10.GL_DEPTH_TEST);
			else
				gl.glDisable(GL10.GL_DEPTH_TEST);
		}

		public int getStateChangeName() {
			return DEPTH_TEST_CHANGER_NAME;
		}
		
	}
	
	public static class DepthMaskChanger implements Changer {

		boolean enabled;
		public DepthMaskChanger(boolean enabled){
			this.enabled = enabled;
		}
		
		public void apply(GL10 gl, OpenGLStateStack stack) {
			gl.glDepthMask(this.enabled);
		}

		public int getStateChangeName() {
			return DEPTH_MASK_CHANGER_NAME;
		}
		
	}
	
	public static class DepthFuncChanger implements Changer {

		int mode;
		public DepthFuncChanger(int mode){
			this.mode = mode;
		}

		public void apply(GL10 gl, OpenGLStateStack stack) {
			gl.glDepthFunc(mode);
		}

		public int getStateChangeName() {
			return DEPTH_FUNC_CHANGER_NAME;
		}
	}
	/*                          *
	 * ------------------------ *
	 * OpenGL State definitions *
	 * ------------------------ */

	private Vector stateChanges;
	
	/**
	 * Used as array indices, so each must stay below NUMBER_OF_STATE_CHANGE_TYPES.
	 */
	public static final int VIEWPORT_CHANGER_NAME      = 0,
	                        PROJECTION_CHANGER_NAME    = 1,
	                        SCISSOR_CHANGER_NAME       = 2,
	                        BLENDING_CHANGER_NAME      = 3,
	                        BLENDING_MODE_CHANGER_NAME = 4,
	                        CULL_FACES_CHANGER_NAME	   = 5,
	                        CULL_FACES_MODE_CHANGER_NAME = 6,
	                        LIGHTING_CHANGER_NAME	   = 7,
							LIGHT_POSITION_CHANGER_NAME= 8,
	                        DEPTH_TEST_CHANGER_NAME = 9,
	                        DEPTH_MASK_CHANGER_NAME = 10,
	                        DEPTH_FUNC_CHANGER_NAME = 11;
	                        
	final static int NUMBER_OF_STATE_CHANGE_TYPES = 12;

	public OpenGLState() {
		this.stateChanges = new Vector();
	}
	
	public OpenGLState(Changer[] initialTransforms){
		this.stateChanges = new Vector(initialTransforms.length);
		for (int i = 0; i < initialTransforms.length; i++){
			stateChanges.addElement(initialTransforms[i]);
		}
	}
	
	public void addStateChange(Changer change){
		this.stateChanges.addElement(change);
	}

	/**
	 * Each Changer is applied before being pushed, which lets ScissorChanger read the stack top as
	 * the enclosing scissor.
	 */
	void apply(GL10 gl, OpenGLStateStack stack) {
		Stack[] stackArray = stack.changers;
		for (int i = 0, n = this.stateChanges.size(); i < n; i++){
			Changer tempChange = (Changer)this.stateChanges.elementAt(i);
			tempChange.apply(gl, stack);
			stackArray[tempChange.getStateChangeName()].push(tempChange);
		}
	}

	/**
	 * Returns the first Changer of that kind in list order, or null when none matches.
	 */
	public Changer getStateChangeForName(int name){
		Changer result = null;
		for (int i = 0, n = this.stateChanges.size(); i < n; i++){
			if (((Changer)this.stateChanges.elementAt(i)).getStateChangeName() == name) {
				result =  (Changer)this.stateChanges.elementAt(i);
				break;
			}
		}
		return result;
	}
	
	public void removeStateChange(Changer changer) {
		this.stateChanges.removeElement(changer);
	}
	
	/**
	 * Removes only the first match; the break also stops the loop from using the stale size n
	 * after the Vector shrinks.
	 */
	public void removeStateChangeNamed(int name) {
		for (int i = 0, n = this.stateChanges.size(); i < n; i++){
			if (((Changer)this.stateChanges.elementAt(i)).getStateChangeName() == name){
				this.stateChanges.removeElementAt(i);
				break;
			}
		}
	}
	
	public int size() {
		return this.stateChanges.size();
	}
	
	/**
	 * Pops one entry per Changer now in the list, so the list must not change between apply and
	 * unapply. A Changer of the same kind must remain after each pop, since lastElement throws on
	 * an empty Stack; it is re-applied to restore that setting.
	 */
	void unapply(GL10 gl, OpenGLStateStack stack) {
		Stack[] stackArray = stack.changers;
		for (int i = 0, n = this.stateChanges.size(); i < n; i++){
			Changer tempChanger = (Changer)this.stateChanges.elementAt(i);
			stackArray[tempChanger.getStateChangeName()].pop();
			tempChanger = (Changer)stackArray[tempChanger.getStateChangeName()].lastElement();
			tempChanger.apply(gl, stack);
		}
	}
}
