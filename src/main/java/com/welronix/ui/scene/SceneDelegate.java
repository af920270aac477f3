package com.welronix.ui.scene;

import com.welronix.ui.Scene;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;

/**
 * This interface defines the delegate functions for Scene. Objects that want to
 * receive events for a scene can implement these functions to get the
 * corresponding events.
 */
public interface SceneDelegate {
	/**
	 * Returns a boolean that specifies whether the event was handled or not.
	 * 
	 * @param scene
	 *            The Scene that got the keyEvent call.
	 * @param event
	 *            The KeyEvent that occurred for this call.
	 * @return Boolean indicating if the method sufficiently handled the event.
	 */
	public boolean keyEvent(Scene scene, KeyEvent event);

	/**
	 * Returns a boolean that specifies whether the event was handled or not.
	 * 
	 * @param scene
	 *            The Scene that got the touchEvent call.
	 * @param touches
	 *            The array of Touch objects that are part of this event.
	 * @param event
	 *            The entire TouchEvent object.
	 * @return Boolean indicating if the method sufficiently handled the event.
	 */
	public boolean touchEvent(Scene scene, TouchEvent.Touch[] touches, TouchEvent event);

	/**
	 * Returns a boolean that specifies whether the event was handled or not.
	 * 
	 * @param scene
	 *            The Scene that got the trackballEvent call.
	 * @param event
	 *            The TrackballEvent object.
	 * @return Boolean indicating if the method sufficiently handled the event.
	 */
	public boolean trackballEvent(Scene scene, TrackballEvent event);

	/**
	 * Returns a boolean that specifies whether the event was handled or not.
	 * 
	 * @param scene
	 *            The Scene that got the unhandledKeyEvent call.
	 * @param event
	 *            The KeyEvent that occurred for this call.
	 * @return Boolean indicating if the method sufficiently handled the event.
	 */
	public boolean unhandledKeyEvent(Scene scene, KeyEvent event);

	/**
	 * Returns a boolean that specifies whether the event was handled or not.
	 * 
	 * @param scene
	 *            The Scene that got the unhandledTouchEvent call.
	 * @param touches
	 *            The array of Touch objects that are part of this event.
	 * @param event
	 *            The entire TouchEvent object.
	 * @return Boolean indicating if the method sufficiently handled the event.
	 */
	public boolean unhandledTouchEvent(Scene scene, TouchEvent.Touch[] touches, TouchEvent event);

	/**
	 * Returns a boolean that specifies whether the event was handled or not.
	 * 
	 * @param scene
	 *            The Scene that got the unhandledTrackballEvent call.
	 * @param event
	 *            The TrackballEvent object.
	 * @return Boolean indicating if the method sufficiently handled the event.
	 */
	public boolean unhandledTrackballEvent(Scene scene, TrackballEvent event);

	/**
	 * Updates the delegate object whenever the Scene updates.
	 * 
	 * @param scene
	 *            The Scene that is getting updated.
	 * @param dt
	 *            The time difference between this update and the previous update.
	 */
	public void update(Scene scene, float dt);
}
