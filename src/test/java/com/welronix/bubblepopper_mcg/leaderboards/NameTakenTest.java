/*
 * Registers a name under a different device id, then plays to game over on this device with that
 * same saved name. It walks the prompts: post, name, the taken-name notice, the name again, then
 * Cancel back to the title screen.
 */
package com.welronix.bubblepopper_mcg.leaderboards;

import static com.welronix.bubblepopper_mcg.leaderboards.Steps.prompt;
import static com.welronix.bubblepopper_mcg.leaderboards.Steps.string;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.dialog.PromptView;
import com.welronix.highscores.HighScores;
import com.welronix.highscores.Score;
import com.welronix.host.Device;
import com.welronix.host.LocalServers;
import com.welronix.host.SoundStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A name another device holds: NAME_TAKEN_TRY_AGAIN_STR, the name asked again; Cancel there goes back to the title screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class NameTakenTest {
	@Test
	public void aNameHeldByAnotherDeviceIsAskedAgain() throws Exception {
		Device device = Steps.start();
		// Another phone posts as Robo first
		TelephonyManager phone = (TelephonyManager) ABPApp.getABPApp().getSystemService(Context.TELEPHONY_SERVICE);
		// The shadowed device id makes the post below come from another phone; setting it back to
		// null afterwards lets the game run as this device again.
		shadowOf(phone).setDeviceId("another phone");
		HighScores.getInstance().get(1, 0).putScoreOnline(new Score("Robo", 10), 20.0, (list, place, error) -> { });
		// Waiting for set.php makes sure the server holds the name before the game starts.
		LocalServers.getScoreServer().takeRequest("set.php", 10000);
		shadowOf(phone).setDeviceId(null);

		Steps.playToGameOver(device);
		Steps.tap(device, prompt(PromptView.OK_BUTTON), string("PROMPT_USER_NAME_STR"));
		Steps.tap(device, prompt(PromptView.OK_BUTTON), string("NAME_TAKEN_TRY_AGAIN_STR"));
		Steps.tap(device, prompt(PromptView.OK_BUTTON), string("PROMPT_USER_NAME_STR"));
		Steps.tap(device, prompt(PromptView.CANCEL_BUTTON), "ui.Button.MainPlay");
	}
}
