package com.welronix.bubblepopper_mcg.ads;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.R;
import com.welronix.bubblepopper_mcg.menu.SetupGameMenu;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.ui.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Flurry's session runs from the activity's start to its stop and a new game is logged; this flavour shows no banner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class AnalyticsTest {
	@Test
	public void sessionSpansTheActivityAndANewClassicGameIsLogged() {
		Device device = Device.start(ABPApp.class);
		Player.newGame(device, SetupGameMenu.CLASSIC_TAG);
		device.waitFor(() -> Director.getCurrentScene().isInteractionEnabled() && Director.getCurrentScene().getY() == 0, 30000);
		// Gives work that the game scene posted to the UI thread time to run before the banner is
		// checked.
		device.waitFor(() -> true, 5000); // what the game scene posted to the UI thread has run
		assertEquals(View.GONE, ABPApp.getABPApp().findViewById(R.id.ad).getVisibility());
		// Stopping the activity ends the session; the log must hold exactly these three entries,
		// in this order.
		device.stop();
		assertEquals(List.of("onStartSession bubblepopper_mcg", "onEvent New Classic game", "onEndSession"),
				ShadowLog.getLogsForTag("FlurryAgent").stream().map(l -> l.msg).toList());
	}
}
