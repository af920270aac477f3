/*
 * Starts the demo flavour and waits for the title screen to settle and its in-house ad to arrive.
 * It then checks that Buy Now overlaps no other button and that tapping it starts an activity for
 * the buy URL. Back brings up the demo scene with the no-ads label. That scene's first button
 * opens the buy URL again and its second makes the activity finish. Last, the analytics log must
 * hold both demo events.
 */
package com.welronix.bubblepopper_mcg.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.DemoABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.scene.DemoScene;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.ui.Director;
import com.welronix.ui.node.Label;
import com.welronix.util.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The demo flavour's upsell: Buy Now on the title screen, clear of the other buttons, opens the buy URL; Back there shows the upsell, whose Buy opens it too and Maybe later ends the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class DemoFlavourTest {
	@Test
	public void backAtTheTitleOffersBuyAndMaybeLaterWhichEndsTheApp() {
		Device device = Device.start(DemoABPApp.class);
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && Director.getCurrentScene().getY() == 0
				&& Director.getCurrentScene().isInteractionEnabled(), 60000);
		device.waitFor(() -> Player.hasAd(Director.getCurrentScene()), 30000); // the ad makes the right overlay take taps
		Rect buyNow = device.ready(Player.button(MainScene.BUY_NOW_TAG));
		// Parses the screen dump, where each Button line gives x, y, width and height; the
		// negative lookahead skips Buy Now's own line, and coordinates may be negative.
		Matcher other = Pattern.compile("Button (?!ui.Button.MainBuyNow ).* at (-?\\d+),(-?\\d+) (\\d+)x(\\d+)").matcher(device.screen());
		while (other.find()) {
			// Groups 1 to 4 are passed to doesIntersect in the order x, y, width, height.
			assertFalse(other.group() + " meets Buy Now at " + buyNow, buyNow.doesIntersect(Integer.parseInt(other.group(1)),
					Integer.parseInt(other.group(2)), Integer.parseInt(other.group(3)), Integer.parseInt(other.group(4))));
		}
		device.tapWhenReady(Player.button(MainScene.BUY_NOW_TAG));
		// peek leaves the started intent queued; the get on the next line removes it, so the later
		// check after Buy sees a fresh intent.
		device.waitFor(() -> shadowOf(ABPApp.getABPApp()).peekNextStartedActivity() != null, 10000);
		assertEquals(DemoABPApp.BUY_URL, shadowOf(ABPApp.getABPApp()).getNextStartedActivity().getDataString());
		device.back();
		device.waitFor(() -> Director.getCurrentScene() instanceof DemoScene && Director.getCurrentScene().isInteractionEnabled(), 30000);
		// find here only has to succeed, which proves the no-ads label with the text from Strings
		// is shown.
		device.find(v -> v instanceof Label && Strings.getString("NO_ADS_NE_STR").equals(((Label) v).getText()));
		device.tapWhenReady(Player.button(0)); // Buy
		device.waitFor(() -> shadowOf(ABPApp.getABPApp()).peekNextStartedActivity() != null, 10000);
		assertEquals(DemoABPApp.BUY_URL, shadowOf(ABPApp.getABPApp()).getNextStartedActivity().getDataString());
		device.tapWhenReady(Player.button(1)); // Maybe later
		// isFinishing going true is how the test observes the app ending.
		device.waitFor(() -> ABPApp.getABPApp().isFinishing(), 10000);
		// containsAll ignores order and any other events in the log.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().map(l -> l.msg).toList()
				.containsAll(List.of("onEvent Demo - clicked on buy button", "onEvent Demo - clicked No Thanks")));
	}
}
