/*
 * Starts the full flavour and waits for the title screen and its served in-house ad. It taps the
 * ad and checks that the started activity's URL goes through the marketing redirect, carrying the
 * app name, version, ad point and encoded target link as query parameters.
 */
package com.welronix.bubblepopper_mcg.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.marketing.AdView;
import com.welronix.ui.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class HouseAdTest {
	@Test
	public void titleScreenShowsTheServedAdAndATapOpensItsLinkThroughTheRedirect() {
		Device device = Device.start(ABPApp.class);
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && Director.getCurrentScene().isInteractionEnabled(), 60000);
		device.waitFor(() -> Player.hasAd(Director.getCurrentScene()), 30000);
		device.tapWhenReady(v -> v instanceof AdView);
		device.waitFor(() -> shadowOf(ABPApp.getABPApp()).peekNextStartedActivity() != null, 10000);
		String url = shadowOf(ABPApp.getABPApp()).getNextStartedActivity().getDataString();
		// Only fixed pieces of the URL are checked, so other parameters may sit between them; the
		// link parameter is percent-encoded with lowercase hex digits.
		assertTrue(url, url.startsWith("https://ads.example/marketing/marketingLink.php?") && url.contains("app=Bubble%20Popper&version=1.0&") && url.contains("adpoint=MainScene&")
				&& url.endsWith("&link=http%3a%2f%2fwww.studio.example%2fredir%2fgame_home.html"));
	}
}
