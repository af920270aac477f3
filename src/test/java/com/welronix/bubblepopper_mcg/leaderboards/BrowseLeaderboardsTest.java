package com.welronix.bubblepopper_mcg.leaderboards;

import static com.welronix.bubblepopper_mcg.leaderboards.Steps.string;
import static com.welronix.bubblepopper_mcg.leaderboards.Steps.title;
import static org.junit.Assert.assertEquals;

import com.welronix.bubblepopper_mcg.menu.LeaderboardsMenu;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.highscores.HighScores;
import com.welronix.highscores.Score;
import com.welronix.host.Device;
import com.welronix.host.LocalServers;
import com.welronix.host.SoundStandIn;
import com.welronix.ui.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Title screen -> Leaderboards: the server's lists, the device's Personal list, the mode and difficulty selectors. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class BrowseLeaderboardsTest {
	@Test
	public void selectorsAndTabsSwitchBetweenTheServerListsAndPersonal() throws Exception {
		Device device = Steps.start();
		// Alice scored in Timed / Easy: on the server, and kept on this device too
		HighScores.getInstance().get(1, 0).putScoreOnline(new Score("Alice", 5000), 20.0, (list, place, error) -> { });
		// Waits until the local server has received the post, so later reads include it.
		LocalServers.getScoreServer().takeRequest("set.php", 10000);

		// the server's first answer is an error; the tab asks again
		LocalServers.getScoreServer().failNext("get.php");
		Steps.tap(device, Steps.style("ui.Button.MainLeaderboard"), string("REFRESH_FAILED_STR"));
		Steps.tap(device, title("ALL_TIME_STR"), string("NO_SCORES_STR"));
		// The retried request asks for category 0, the all-time list.
		assertEquals("0", LocalServers.getScoreServer().takeRequest("get.php", 10000).get("category"));
		// Tapping the mode selector moves it from Classic to Timed.
		Steps.tap(device, title("CLASSIC_STR"), "Timed");
		Steps.tap(device, title("TIMED_STR"), " 1. Alice"); // the all-time list came back with Alice's score
		Steps.tap(device, title("DAILY_STR"), " 1. Alice");
		showing(device, "daily");
		// The daily list is category 1.
		assertEquals("1", LocalServers.getScoreServer().takeRequest("get.php", 10000).get("category"));
		Steps.tap(device, title("PERSONAL_STR"), " 1. Alice");
		showing(device, "personal");
		// The difficulty selector moves from Easy to Medium; Medium has no scores.
		Steps.tap(device, title("EASY_STR"), "Medium");
		Steps.tap(device, title("MEDIUM_STR"), string("NO_SCORES_STR"));
	}

	private static void showing(Device device, String list) {
		device.waitFor(() -> ((LeaderboardsMenu) ((MainScene) Director.getCurrentScene()).getMenuContainer().getTopMenu()).isListNamed(list), 10000);
	}
}
