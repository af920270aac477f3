/*
 * Fades from a captured image of the screen to the incoming scene. Setting the outgoing scene
 * stores a screenshot texture on an overlay view. Each render then draws the incoming scene and
 * puts that overlay on top, with its opacity falling linearly from 1 to 0 over the duration.
 */
package com.welronix.ui.transition;

import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;

import javax.microedition.khronos.opengles.GL10;

public class FadeTransition extends Transition {
	private View fadingView;
	private Scene renderOverrideScene;
	
	public FadeTransition(float duration, boolean renderOut) {
		super(duration);
		fadingView = new View();
	}

	@Override
	public boolean isDone() {
		return done;
	}
	
	@Override
	public void render(GL10 gl) {
		if (renderOverrideScene != null) {
			renderOverrideScene.render(gl);
		} else {
			inScene.render(gl);
			// With duration 2 and elapsed 0.5 the opacity is 1 - 0.25 = 0.75; Math.max keeps it at
			// 0 instead of letting it go negative.
			fadingView.setOpacity(Math.max(1 - (elapsed / duration), 0));
			fadingView.render(gl);
		}
	}

	@Override
	public void setInScene(Scene scene) {
		inScene = scene;
	}

	@Override
	public void setOutScene(Scene scene) {
		outScene = scene;
		renderOverrideScene = outScene;
		fadingView.texture = Director.createTextureFromScreenshot();
		renderOverrideScene = null;
	}

	@Override
	public boolean shouldUpdateInScene() {
		return false;
	}

	@Override
	public boolean shouldUpdateOutScene() {
		return false;
	}

}
