package com.welronix.bubblepopper_mcg.ads;

import static org.junit.Assert.assertEquals;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.DemoABPApp;
import com.welronix.bubblepopper_mcg.R;
import com.welronix.bubblepopper_mcg.game.Bubble;
import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.bubblepopper_mcg.game.HUD;
import com.welronix.bubblepopper_mcg.game.minigame.MiniGame;
import com.welronix.bubblepopper_mcg.game.tutorial.PopupMessage;
import com.welronix.bubblepopper_mcg.menu.SetupGameMenu;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** In the demo flavour the board is the smaller demo board, with the AdMob banner below it; a mini-game hides the banner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class AdMobBannerTest {
	@Test
	public void bannerShowsWithTheDemoBoardAndHidesForAMiniGame() {
		Device device = Device.start(DemoABPApp.class);
		ABPApp.cheatEasyLevels = ABPApp.cheatTimeQuick = ABPApp.cheatMiniGames = true; // one colour, 15 to pop, then a mini-game
		android.view.View banner = ABPApp.getABPApp().findViewById(R.id.ad);
		Player.newGame(device, SetupGameMenu.SAM_TAG);
		device.waitFor(() -> banner.getVisibility() == android.view.View.VISIBLE, 30000);
		GameBoard board = child(GameBoard.class);
		LayoutDictionary sizes = Layout.getDefaultProperties().getChildDictionary("app.game.Board", false);
		assertEquals(sizes.getInt("democolumns") * sizes.getInt("demorows"), bubbles(board).length);
		Rect bottom = device.find(v -> v instanceof Sprite && v.getSuperView() instanceof HUD && v.getHeight() == 66); // hud_bottom_demo
		assertEquals(Device.HEIGHT, bottom.getY() + bottom.getHeight());

		for (long end = System.currentTimeMillis() + 60000; child(MiniGame.class) == null; device.waitFor(() -> true, 5000)) {
			Bubble b = bubbles(board)[0];
			if (child(PopupMessage.class) != null || board.isPaused()) {
				device.tap(700, 20); // dismisses a tip
			} else {
				device.tap(board.getX() + b.getX(), board.getY() + b.getY() - b.getUnscaledHeight() / 2);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no mini-game:\n" + device.screen());
			}
		}
		device.waitFor(() -> banner.getVisibility() == android.view.View.INVISIBLE, 30000);
	}

	private static Bubble[] bubbles(GameBoard board) {
		return (Bubble[]) ((Node) board.getChildrenNodes().elementAt(0)).getChildrenNodes().toArray(new Bubble[0]);
	}

	private static <T> T child(Class<T> type) {
		for (Object o : Director.getCurrentScene().getChildrenNodes()) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		return null;
	}
}
