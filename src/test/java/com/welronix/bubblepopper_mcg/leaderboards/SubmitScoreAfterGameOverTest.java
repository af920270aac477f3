/*
 * Plays to game over, accepts posting and the name, and checks the server calls: getName.php when
 * the name is asked, and set.php carrying the saved name when the score is sent. The leaderboard
 * that opens must show the overall list with the first-place row highlighted.
 */
package com.welronix.bubblepopper_mcg.leaderboards;

import static com.welronix.bubblepopper_mcg.leaderboards.Steps.prompt;
import static com.welronix.bubblepopper_mcg.leaderboards.Steps.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welronix.bubblepopper_mcg.dialog.PromptView;
import com.welronix.bubblepopper_mcg.menu.LeaderboardsMenu;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.host.LocalServers;
import com.welronix.host.SoundStandIn;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Menu;
import com.welronix.ui.node.Label;
import com.welronix.util.RGBAColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Game over -> post to leaderboards -> the name -> the leaderboard on the list the score reached, its row highlighted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class SubmitScoreAfterGameOverTest {
	@Test
	public void postedScoreOpensTheLeaderboardOnItsListWithItsRowHighlighted() throws Exception {
		Device device = Steps.start();
		Steps.playToGameOver(device);
		Steps.tap(device, prompt(PromptView.OK_BUTTON), string("PROMPT_USER_NAME_STR"));
		assertNotNull("the name is asked of the server", LocalServers.getScoreServer().takeRequest("getName.php", 10000));
		Steps.tap(device, prompt(PromptView.OK_BUTTON), " 1. Robo");
		assertEquals("Robo", LocalServers.getScoreServer().takeRequest("set.php", 10000).get("name"));

		String[] highlighted = new String[1];
		// A highlight is found as an orange item lying at the same rect as another item, and the
		// text of that other item's first child label is kept. Each pass rescans the items, and
		// the wait ends once the overall list is showing.
		device.waitFor(() -> {
			Menu menu = ((MainScene) Director.getCurrentScene()).getMenuContainer().getTopMenu();
			for (int i = 0; i < menu.getItemCount(); i++) {
				for (int j = 0; j < menu.getItemCount(); j++) {
					View row = menu.getItem(j);
					if (j != i && RGBAColor.getOrangeColor().equals(menu.getItem(i).getBackgroundColor()) && row.getRect().equals(menu.getItem(i).getRect())) {
						highlighted[0] = ((Label) row.getChildrenNodes().elementAt(0)).getText();
					}
				}
			}
			return ((LeaderboardsMenu) menu).isListNamed("overall");
		}, 10000);
		// The row under the highlight must be first place with the saved name.
		assertEquals(" 1. Robo", highlighted[0]);
	}
}
