/*
 * Starts the app with a Spanish qualifier put in front of the usual device qualifiers. It checks
 * that the English flag is off and that the title and Info screens show Spanish text. Through the
 * view found at one screen point, it also checks that the Play button returns the very same
 * background object for both states compared.
 */
package com.welronix.bubblepopper_mcg.info;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.menu.HelpMenu;
import com.welronix.bubblepopper_mcg.scene.DarkenButton;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** On a Spanish device the title screen and the Info screens come up in Spanish. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-" + Device.QUALIFIERS, shadows = SoundStandIn.class)
public class SpanishScreensTest {
	@Test
	public void titleAndInfoScreensAreInSpanish() {
		Device device = Device.start(ABPApp.class);
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && ReflectionHelpers.getStaticField(Director.class, "currentTransition") == null, 60000);
		assertFalse(ABPApp.getABPApp().isEnglish);
		Button[] play = new Button[1];
		device.waitFor(() -> {
			// Hit-tests a fixed point and climbs superviews until it reaches a DarkenButton; the
			// wait ends once that button's tag is Play.
			View hit = Director.getCurrentScene().hitTest(280, 200);
			while (!(hit instanceof DarkenButton)) {
				hit = hit.getSuperView();
			}
			return (play[0] = (Button) hit).tag == MainScene.PLAY_TAG;
		}, 5000);
		assertSame("Play is not darkened by its pressed image", play[0].getBackgroundForState(0), play[0].getBackgroundForState(2));
		assertTrue(device.screen(), device.screen().contains("Button ui.Button.DemoNo \"Más juegos\""));

		device.tap(v -> v instanceof DarkenButton && ((Button) v).tag == MainScene.INFO_TAG);
		device.waitFor(() -> ((MainScene) Director.getCurrentScene()).getMenuContainer() != null && Director.getCurrentScene().isInteractionEnabled()
				&& ((MainScene) Director.getCurrentScene()).getMenuContainer().getTopMenu() instanceof HelpMenu, 5000);
		String screen = device.screen();
		// Most entries carry their quotes, so they must match whole texts; the last one has none,
		// so it only needs to appear inside a longer help text.
		for (String shown : new String[] { "\"Ayuda\"", "\"Estadísticas\"", "\"Acerca de\"", "Label \"Ayuda\"", "Explota grupos de dos o más burbujas" }) {
			assertTrue(shown + " on\n" + screen, screen.contains(shown));
		}
	}
}
