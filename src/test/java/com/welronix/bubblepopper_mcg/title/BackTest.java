/*
 * Walks the title screen through its Leaderboard, Info and Play menus in that order, leaving each
 * one and waiting each time until no menu container is open and the scene takes input again. It
 * then presses Back once more on the bare title screen and expects the activity to start
 * finishing.
 */
package com.welronix.bubblepopper_mcg.title;

import static org.junit.Assert.assertFalse;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.scene.DarkenButton;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.ui.Director;
import com.welronix.ui.control.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Back (the key or the title screen's Back button) leaves each menu for the title screen; there it ends the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class BackTest {
	@Test
	public void backLeavesEachMenuThenTheApp() {
		Device device = Device.start(ABPApp.class);
		// Taps are only sent once the title screen is current and the Director has no transition
		// running.
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && ReflectionHelpers.getStaticField(Director.class, "currentTransition") == null, 60000);
		for (int tag : new int[] { MainScene.LEADERBOARD_TAG, MainScene.INFO_TAG, MainScene.PLAY_TAG }) {
			device.tap(v -> v instanceof DarkenButton && ((Button) v).tag == tag);
			device.waitFor(() -> ((MainScene) Director.getCurrentScene()).getMenuContainer() != null && Director.getCurrentScene().isInteractionEnabled(), 10000);
			// Info is left through its on-screen Back button, the other two by the Back key, so
			// both ways out are exercised.
			if (tag == MainScene.INFO_TAG) {
				device.tapWhenReady(v -> v instanceof DarkenButton && ((Button) v).tag == MainScene.BACK_TAG);
			} else {
				device.back();
			}
			device.waitFor(() -> ((MainScene) Director.getCurrentScene()).getMenuContainer() == null && Director.getCurrentScene().isInteractionEnabled(), 10000);
		}
		// Checked first, so the finishing seen afterwards can only come from the last Back press.
		assertFalse(ABPApp.getABPApp().isFinishing());
		device.back();
		device.waitFor(() -> ABPApp.getABPApp().isFinishing(), 10000);
	}
}
