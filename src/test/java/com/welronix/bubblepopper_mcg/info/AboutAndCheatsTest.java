/*
 * Drives the settled title screen to Info, then About, and checks the texts shown there. It then
 * taps the studio logo ten times and then Leaderboards, and expects the mini-game cheat flag to be
 * set. Each step first waits on scene state: no transition running, a menu container that accepts
 * input, and the About menu on top. The screen dump quotes each text, so wrapping an expected
 * string in quotes matches it only as a whole title or label.
 */
package com.welronix.bubblepopper_mcg.info;

import static org.junit.Assert.assertTrue;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.menu.AboutMenu;
import com.welronix.bubblepopper_mcg.scene.DarkenButton;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Menu;
import com.welronix.ui.node.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Info -> About shows the version and credits; ten taps on the studio logo, then Leaderboards, switch on the mini-game cheat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class AboutAndCheatsTest {
	@Test
	public void aboutShowsVersionAndCreditsAndTenLogoTapsSwitchOnTheMiniGameCheat() {
		Device device = Device.start(ABPApp.class);
		// The title screen counts as settled once Director's private static currentTransition,
		// read by reflection, is null.
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && ReflectionHelpers.getStaticField(Director.class, "currentTransition") == null, 60000);
		device.tap(v -> v instanceof DarkenButton && ((Button) v).tag == MainScene.INFO_TAG);
		device.waitFor(() -> ((MainScene) Director.getCurrentScene()).getMenuContainer() != null && Director.getCurrentScene().isInteractionEnabled(), 5000);
		device.tap(v -> v instanceof Button && Strings.getString("ABOUT_STR").equals(((Button) v).getTitle()));
		device.waitFor(() -> ((MainScene) Director.getCurrentScene()).getMenuContainer().getTopMenu() instanceof AboutMenu, 5000);
		String screen = device.screen();
		// The version and the credited name are literal text; the other two come from Strings, so
		// they follow the device language.
		for (String shown : new String[] { "Version 1.0 (Build 1 M)", Strings.getString("CREATED_BY_STR"), Strings.getString("CREDITS_STR"), "Quinn Holloway" }) {
			assertTrue(shown + " on\n" + screen, screen.contains('"' + shown + '"'));
		}

		View[] logo = new View[1];
		// The lambda always returns true, so one pass is enough; the loop keeps the last Sprite
		// among the About menu's items and takes it to be the logo.
		device.waitFor(() -> {
			Menu about = ((MainScene) Director.getCurrentScene()).getMenuContainer().getTopMenu();
			for (int i = 0; i < about.getItemCount(); i++) {
				logo[0] = about.getItem(i) instanceof Sprite ? about.getItem(i) : logo[0];
			}
			return true;
		}, 5000);
		for (int i = 0; i < 10; i++) {
			device.tap(v -> v == logo[0]);
		}
		device.tap(v -> v instanceof DarkenButton && ((Button) v).tag == MainScene.LEADERBOARD_TAG);
		// Polls the screen dump and fails after 10 s, so a message that is still on its way in
		// does not fail the test.
		shows(device, "Mini Game cheat activated");
		assertTrue(ABPApp.cheatMiniGames);
	}

	private static void shows(Device device, String text) {
		for (long end = System.currentTimeMillis() + 10000; !device.screen().contains(text);) {
			assertTrue("no " + text + " on\n" + device.screen(), System.currentTimeMillis() < end);
		}
	}
}
