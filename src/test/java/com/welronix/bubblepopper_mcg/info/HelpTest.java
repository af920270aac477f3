/*
 * Opens Info from the settled title screen and checks that the Help menu is on top without any
 * further tap, showing each of ten instruction texts. The wait also needs the scene to accept
 * input, so the dump is taken once the menu container is usable.
 */
package com.welronix.bubblepopper_mcg.info;

import static org.junit.Assert.assertTrue;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.menu.HelpMenu;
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

/** Info opens on Help: the instructions for the modes and the specials. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class HelpTest {
	@Test
	public void infoOpensOnTheHelpPages() {
		Device device = Device.start(ABPApp.class);
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && ReflectionHelpers.getStaticField(Director.class, "currentTransition") == null, 60000);
		device.tap(v -> v instanceof DarkenButton && ((Button) v).tag == MainScene.INFO_TAG);
		device.waitFor(() -> ((MainScene) Director.getCurrentScene()).getMenuContainer() != null && Director.getCurrentScene().isInteractionEnabled()
				&& ((MainScene) Director.getCurrentScene()).getMenuContainer().getTopMenu() instanceof HelpMenu, 5000);
		String screen = device.screen();
		for (String key : new String[] { "HELP_START_STR", "CLASSIC_TEXT_STR", "TIMED_TEXT_STR", "SAM_TEXT_STR", "BUBBLE_GUM_TEXT_STR",
				"BUBBLE_SWAP_TEXT_STR", "HORIZ_TEXT_STR", "VERT_TEXT_STR", "BOMB_TEXT_STR", "NEEDLES_TEXT_STR" }) {
			// Texts come from Strings.getInstructionsString, not getString, and are matched inside
			// quotes, so each must appear as one whole label. A key missing from the screen fails
			// with the key and the full dump.
			assertTrue(key + " on\n" + screen, screen.contains('"' + Strings.getInstructionsString(key) + '"'));
		}
	}
}
