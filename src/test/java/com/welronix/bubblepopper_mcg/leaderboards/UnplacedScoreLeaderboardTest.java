package com.welronix.bubblepopper_mcg.leaderboards;

import static com.welronix.bubblepopper_mcg.leaderboards.Steps.string;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.ui.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A score that placed on no list reaches the leaderboard with no list name: it shows there as the "--. LAST_GAME" row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class UnplacedScoreLeaderboardTest {
	@Test
	public void scoreWithNoListShowsAsTheLastGameRow() {
		Device device = Steps.start();
		// Scene changes go through the Director's thread. No game is played, and the list name is
		// null.
		Director.runOnMainThread(() -> ABPApp.gotoHighScores((byte) 1, (byte) 0, null, -1, 42));
		// "--" takes the rank's place, next to the " 1." a placed score would show.
		Steps.waitShown(device, " --. " + string("LAST_GAME_STR"));
	}
}
