/*
 * Reaches the matching mini-game and taps a lane button while a bubble of that button's colour is
 * over it, until a point is scored. It then makes no more taps and lets bubbles pass. The counter
 * label must reach 0 before the game ends, then the mini-game closes, its points are added to the
 * board and the board resumes.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.ui.node.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class MatchingGameTest {
	@Test
	public void aLaneButtonTappedAsItsColourPassesScoresAndMissesPastTheFiveAllowedEndIt() {
		Device device = Device.start(ABPApp.class);
		MatchingGame game = (MatchingGame) ToMiniGame.reach(device, 3);
		GameBoard board = Device.child(GameBoard.class);
		long score = board.getScore();
		// The buttons field is private and is read by reflection. It is indexed by a bubble's
		// matching colour.
		Vector<Sprite> buttons = ReflectionHelpers.getField(game, "buttons");
		int[] at = new int[2];
		for (long end = System.currentTimeMillis() + 30000; game.getPoints() == 0 && System.currentTimeMillis() < end; ) {
			device.waitFor(() -> {
				for (Object o : game.bubblesGroup.getChildrenNodes()) {
					MatchingBubble b = (MatchingBubble) o;
					Sprite button = buttons.elementAt(b.getMatchingColor());
					// A bubble is over its button when its horizontal span, centred on its x,
					// overlaps the button's span, which starts at the button's x. The tap then
					// goes to the button's centre.
					if (b.getX() + b.getWidth() / 2 >= button.getX() && b.getX() - b.getWidth() / 2 <= button.getX() + button.getWidth()) {
						at[0] = button.getX() + button.getWidth() / 2;
						at[1] = button.getY() + button.getHeight() / 2;
						return true;
					}
				}
				return false;
			}, 20000);
			device.tap(at[0], at[1]);
			device.waitFor(() -> true, 5000);
		}
		assertEquals(Integer.toString(game.getPoints()), game.scoreLabel.getText());

		// no more taps: every bubble that gets past is a miss; the counter shows the misses left
		boolean[] overAtZero = new boolean[1];
		// isGameOver is recorded at every check, so the value kept is the one from the check where
		// the counter first reads 0.
		device.waitFor(() -> {
			overAtZero[0] = game.isGameOver();
			return "0".equals(game.timeLabel.getText());
		}, 60000);
		// The game must not be over when the counter reaches 0.
		assertFalse("five misses are allowed", overAtZero[0]);
		device.waitFor(() -> game.isGameOver(), 10000);
		device.waitFor(() -> Device.child(MiniGame.class) == null, 30000);
		// Once the mini-game has closed, its points are added to the board's score.
		assertEquals(score + game.getPoints(), board.getScore());
		device.waitFor(() -> board.isVisible() && !board.isPaused(), 30000);
	}
}
