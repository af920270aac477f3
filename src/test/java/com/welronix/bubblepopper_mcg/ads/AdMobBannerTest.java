/*
 * Runs the demo flavour into a new game with cheats that make levels quick and waits for the
 * banner view to become visible. It checks that the board holds democolumns times demorows bubbles
 * and that the bottom HUD sprite ends at the screen's bottom edge. It then taps the first
 * remaining bubble, or a fixed point when none can be tapped, until a mini-game node appears.
 * Last, it waits for the banner to turn invisible. bubbles collects the Bubble children of the
 * board's first child node.
 */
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
import com.welronix.ui.Node;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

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
		// The demo board's size comes from the layout's app.game.Board properties, so the expected
		// count follows any layout change.
		LayoutDictionary sizes = Layout.getDefaultProperties().getChildDictionary("app.game.Board", false);
		int[] at = new int[2];
		device.waitFor(() -> {
			// Counted inside waitFor so the board's children are read on the Director thread.
			at[0] = bubbles(Device.child(GameBoard.class)).size();
			return true;
		}, 5000);
		assertEquals(sizes.getInt("democolumns") * sizes.getInt("demorows"), at[0]);
		// Among the HUD's sprites, the 66-pixel height is what singles out the demo bottom bar.
		Rect bottom = device.find(v -> v instanceof Sprite && v.getSuperView() instanceof HUD && v.getHeight() == 66); // hud_bottom_demo
		assertEquals(Device.HEIGHT, bottom.getY() + bottom.getHeight());

		boolean[] miniGame = new boolean[1];
		// The loop's step runs one more always-true waitFor between taps; the 60 s deadline is
		// checked only after a tap.
		for (long end = System.currentTimeMillis() + 60000; ; device.waitFor(() -> true, 5000)) {
			device.waitFor(() -> {
				GameBoard board = Device.child(GameBoard.class);
				miniGame[0] = Device.child(MiniGame.class) != null;
				List<Bubble> left = miniGame[0] ? null : bubbles(board);
				// The point (700, 20) is the fallback when no bubble can be tapped: a mini-game is
				// showing, the board is empty, a tip is open or the board is paused.
				at[0] = 700;
				at[1] = 20; // dismisses a tip
				if (left != null && !left.isEmpty() && Device.child(PopupMessage.class) == null && !board.isPaused()) {
					// Aims at the bubble's x and half its unscaled height above its y, moved by
					// the board's offset; a board at (0, 100) and a 40-high bubble at (40, 80)
					// give (40, 160).
					at[0] = board.getX() + left.get(0).getX();
					at[1] = board.getY() + left.get(0).getY() - left.get(0).getUnscaledHeight() / 2;
				}
				return true;
			}, 5000);
			if (miniGame[0]) {
				break;
			}
			device.tap(at[0], at[1]);
			if (System.currentTimeMillis() > end) {
				// The screen dump in the message shows what was on screen when no mini-game came.
				throw new AssertionError("no mini-game:\n" + device.screen());
			}
		}
		// The test expects INVISIBLE here, which is distinct from GONE.
		device.waitFor(() -> banner.getVisibility() == android.view.View.INVISIBLE, 30000);
	}

	/** The board's bubbles (its sprite group holds a pop's animation sprites too); call it on the Director thread. */
	private static List<Bubble> bubbles(GameBoard board) {
		List<Bubble> bubbles = new ArrayList<Bubble>();
		// Only the board's first child node is searched; the instanceof check skips anything there
		// that is not a Bubble, such as pop animation sprites.
		for (Object o : ((Node) board.getChildrenNodes().elementAt(0)).getChildrenNodes()) {
			if (o instanceof Bubble) {
				bubbles.add((Bubble) o);
			}
		}
		return bubbles;
	}
}
