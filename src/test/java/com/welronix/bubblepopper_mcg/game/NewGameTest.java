/*
 * Runs three new games in one app session, leaving each with Back before the next. It checks that
 * each mode and difficulty pair gives the expected board class, grid size, colour count and
 * recorded statistics. newGame drives GameStart.start and deals with the tip shown at the start of
 * the game, then check compares the board with what Statistics holds for the current game. The
 * order matters: the test expects the bubble tip in the first game, the timer tip in the second
 * and no popup in the third, and each shown tip sets its own shared preference.
 */
package com.welronix.bubblepopper_mcg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.game.statistics.Statistics;
import com.welronix.bubblepopper_mcg.game.tutorial.PopupMessage;
import com.welronix.bubblepopper_mcg.menu.SetupGameMenu;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.node.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Three new games in a row, left each time with Back: each mode and difficulty deals its board; each tip shows once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class NewGameTest {
	private Device device;

	@Test
	public void eachModeAndDifficultyStartsItsBoardAndTheTipsShowOnlyInTheFirstGames() throws InterruptedException {
		device = Device.start(ABPApp.class);
		// Expected grid sizes come from the default layout's board dictionary rather than fixed
		// numbers. Medium and Hard both expect the hard columns and rows.
		LayoutDictionary layout = Layout.getDefaultProperties().getChildDictionary("app.game.Board", false);
		int[] easy = { layout.getInt("columns"), layout.getInt("rows") };
		int[] hard = { layout.getInt("hardcolumns"), layout.getInt("hardrows") };

		GameBoard board = newGame(SetupGameMenu.CLASSIC_TAG, SetupGameMenu.EASY_TAG, "BUBBLES_TUT_STR");
		// The colour counts rise with difficulty: Easy Classic expects 4, Medium Timed 5 and Hard
		// action 6.
		check(board, ClassicGameBoard.class, GameBoard.CLASSIC_TYPE, GameBoard.EASY_DIFF, easy, 4);
		board = newGame(SetupGameMenu.TIMED_TAG, SetupGameMenu.MEDIUM_TAG, "TIMER_TUT_STR");
		check(board, TimedGameBoard.class, GameBoard.TIMED_TYPE, GameBoard.MED_DIFF, hard, 5);
		board = newGame(SetupGameMenu.SAM_TAG, SetupGameMenu.HARD_TAG, null);
		check(board, ActionGameBoard.class, GameBoard.ACTION_TYPE, GameBoard.HARD_DIFF, hard, 6);
	}

	// starts a game, checks which tip it shows and that a tap dismisses it
	private GameBoard newGame(int mode, int difficulty, String tip) throws InterruptedException {
		// Back leaves a running game. On the first call the current scene is the main scene or
		// none at all, so nothing is pressed.
		if (Director.getCurrentScene() != null && !(Director.getCurrentScene() instanceof MainScene)) {
			device.back();
		}
		GameBoard board = GameStart.start(device, mode, difficulty);
		if (tip == null) {
			assertNull(Device.child(PopupMessage.class));
		} else {
			// The tip is matched by its localized text from Strings, so each game's tip must carry
			// that mode's string.
			device.find(v -> v instanceof Label && Strings.getString(tip).equals(((Label) v).getText()));
			// The board is expected to stay paused while the tip is up.
			assertTrue(board.isPaused());
			Object popup = Device.child(PopupMessage.class);
			// This tap, 50 px in from the right edge and 20 px down, is the same one
			// GameStart.play uses to dismiss a tip.
			device.tap(Device.WIDTH - 50, 20);
			// The wait compares with the old popup reference, so it can end once that popup is
			// gone and the board runs again. The next line then requires that no other popup took
			// its place.
			device.waitFor(() -> Device.child(PopupMessage.class) != popup && !board.isPaused(), 30000);
			assertNull(Device.child(PopupMessage.class));
			// Each tip has its own preference flag: the timer tip sets shownTimerTut and the
			// bubble tip sets shownBubbleTut.
			assertTrue(Preferences.getSharedPreferences().getBoolean(tip.equals("TIMER_TUT_STR") ? "shownTimerTut" : "shownBubbleTut"));
		}
		return board;
	}

	/**
	 * assertSame on the runtime class means a subclass of the expected board class fails. The grid
	 * is indexed columns first, then rows. The type and difficulty bytes are read by reflection
	 * from the object in Statistics' static currentGame field.
	 */
	private static void check(GameBoard board, Class<?> type, byte gameType, byte difficulty, int[] size, int colours) {
		assertSame(type, board.getClass());
		assertEquals(size[0], board.bubblesGrid.length);
		assertEquals(size[1], board.bubblesGrid[0].length);
		assertEquals(colours, board.getNumberOfColors());
		Object stats = ReflectionHelpers.getStaticField(Statistics.class, "currentGame");
		assertEquals(gameType, (byte) ReflectionHelpers.getField(stats, "gameType"));
		assertEquals(difficulty, (byte) ReflectionHelpers.getField(stats, "difficulty"));
	}
}
