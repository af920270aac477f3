package com.welronix.ui.scene;

import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Scene;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;

/**
 * This scene is for creating an empty overlay scene that can be used to display
 * an overlay over a main scene. It handles pass-through events properly.
 */
public class OverlayScene extends Scene {
	private boolean resendEvents;

	/**
	 * Creates the overlay scene. If set to resend, events that are not handled by this scene
	 * will be resent to the current scene. The scene is never popped automatically.
	 * 
	 * @param sendEventsToMainScene
	 *            True if events that are not handled by this scene should be resent to the current scene.
	 */
	public OverlayScene(boolean sendEventsToMainScene) {
		super("ui.OverlayScene");
		this.resendEvents = sendEventsToMainScene;
		setupNode();
	}

	/**
	 * Clears the background settings. layout() calls this again after super.layout(), so values
	 * that method sets for clearBits and texture are overridden.
	 */
	private void setupNode() {
		clearBits = 0;
		texture = null;
	}

	@Override
	public boolean keyEvent(KeyEvent event) {
		boolean retValue = super.keyEvent(event);

		// Only events this overlay leaves unhandled are forwarded, and only when resending is on.
		// The current scene receives the same event object.
		if (retValue == false && resendEvents == true) {
			retValue = Director.getCurrentScene().keyEvent(event);
		}

		return retValue;
	}

	@Override
	protected void layout() {
		super.layout();
		setupNode();
	}

	@Override
	protected boolean popScene() {
		// Always refuses, so this overlay is never popped automatically.
		return false;
	}

	@Override
	protected void processRemovedTouchedNodes(TouchEvent.Touch[] touches, TouchEvent event) {
		/*
		 * Keep the touch while it is on the underlying current scene
		 * when events are resent to it
		 */
		for (int i = 0; i < touches.length; i++) {
			Node touchedNode = touches[i].getTouchedNode();

			// Touches on nodes outside the overlay are dropped, unless resending is on and the
			// node belongs to the current scene beneath.
			if (touchedNode != null && !touchedNode.isDescendentOf(this)) {
				if (!resendEvents || !touchedNode.isDescendentOf(Director.getCurrentScene())) {
					touches[i].setTouchedNode(null);
				}
			}
		}
	}

	/**
	 * Sets whether or not unhandled events should be sent to the current scene.
	 * 
	 * @param sendEventsToMainScene
	 *            True if the events should be resent or false if they should be ignored
	 */
	public void setSendEventsToMainScene(boolean sendEventsToMainScene) {
		this.resendEvents = sendEventsToMainScene;
	}

	@Override
	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
		boolean retValue = super.touchEvent(touches, event);

		if (retValue == false && resendEvents == true) {
			retValue = Director.getCurrentScene().touchEvent(touches, event);
		}

		return retValue;
	}

	@Override
	public boolean trackballEvent(TrackballEvent event) {
		boolean retValue = super.trackballEvent(event);

		if (retValue == false && resendEvents == true) {
			retValue = Director.getCurrentScene().trackballEvent(event);
		}

		return retValue;
	}
}
