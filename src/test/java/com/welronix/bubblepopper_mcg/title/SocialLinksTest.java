/*
 * Taps four title screen link buttons in turn and, for each, checks the next activity started: it
 * must be a view intent whose data string is the address paired with that button. Each tap is sent
 * only after the splash transition has ended.
 */
package com.welronix.bubblepopper_mcg.title;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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

/** The Facebook, Twitter, studio and More Games buttons open their pages in the browser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class SocialLinksTest {
	@Test
	public void linkButtonsOpenTheirUrls() {
		Device device = Device.start(ABPApp.class);
		// the splash's transition moves the title screen in; taps count once it is over
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && ReflectionHelpers.getStaticField(Director.class, "currentTransition") == null, 60000);
		// Each row pairs a button tag, stored as text so that all rows fit one String array, with
		// the address its tap must open.
		String[][] links = { { "" + MainScene.FACEBOOK_TAG, "http://social.example/pages/studio-page" },
				{ "" + MainScene.TWITTER_TAG, "http://microblog.example/studio" },
				{ "" + MainScene.CONCRETE_TAG, "http://www.studio.example/redir/game_home.html" },
				{ "" + MainScene.MORE_GAMES_TAG, "http://www.studio.example/redir/more_games.html" } };
		for (String[] link : links) {
			// parseInt turns the stored tag back into the int compared against each button's tag.
			device.tap(v -> v instanceof DarkenButton && ((Button) v).tag == Integer.parseInt(link[0]));
			Intent[] started = new Intent[1];
			// Polls Robolectric's started-activity queue; getNextStartedActivity removes the
			// intent it returns, so each pass of the loop sees only the intent from its own tap.
			device.waitFor(() -> (started[0] = shadowOf(ABPApp.getABPApp()).getNextStartedActivity()) != null, 5000);
			assertEquals(Intent.ACTION_VIEW, started[0].getAction());
			assertEquals(link[1], started[0].getDataString());
		}
	}
}
