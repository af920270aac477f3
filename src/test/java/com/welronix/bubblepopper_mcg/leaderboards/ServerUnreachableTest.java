/*
 * Plays to game over, cuts off the score server and accepts the prompts. Posting fails with the
 * submit error followed by the timeout text, and the next OK returns to the title screen. The
 * score still lands in the Personal list of table (1, 0).
 */
package com.welronix.bubblepopper_mcg.leaderboards;

import static com.welronix.bubblepopper_mcg.leaderboards.Steps.prompt;
import static com.welronix.bubblepopper_mcg.leaderboards.Steps.string;
import static org.junit.Assert.assertEquals;

import com.welronix.bubblepopper_mcg.dialog.PromptView;
import com.welronix.highscores.HighScores;
import com.welronix.highscores.ScoreList;
import com.welronix.highscores.ScoreTables;
import com.welronix.host.Device;
import com.welronix.host.LocalServers;
import com.welronix.host.SoundStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The server unreachable: the score is kept on the device (Personal) and the error shown, then the title screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class ServerUnreachableTest {
	@Test
	public void scoreIsKeptOfflineAndTheErrorShown() throws Exception {
		Device device = Steps.start();
		Steps.playToGameOver(device);
		// The server is made unreachable only now, after the game has ended and before OK starts
		// the post.
		LocalServers.getScoreServer().setReachable(false);
		Steps.tap(device, prompt(PromptView.OK_BUTTON), string("PROMPT_USER_NAME_STR"));
		Steps.tap(device, prompt(PromptView.OK_BUTTON), string("ERROR_SUBMITTING_STR") + string("TIMEOUT_STR"));
		Steps.tap(device, prompt(PromptView.OK_BUTTON), "ui.Button.MainPlay");

		ScoreList personal = HighScores.getInstance().get(1, 0).getScoreList(ScoreTables.SCORE_LIST_PERSONAL);
		// One entry under the saved name means the list holds this game's score and nothing else.
		assertEquals(1, personal.getScoreCount());
		assertEquals("Robo", personal.getScoreAt(0).getName());
	}
}
