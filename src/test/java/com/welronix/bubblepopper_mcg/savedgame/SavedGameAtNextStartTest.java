package com.welronix.bubblepopper_mcg.savedgame;

import static org.junit.Assert.assertEquals;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.bubblepopper_mcg.game.statistics.Statistics;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class SavedGameAtNextStartTest {
	@Test
	public void theGameAndStatisticsSavedByTheLastRunAreOfferedAtStart() {
		// the last run: one Classic game left unfinished, a second one saved at level 3 with a bomb special
		Robolectric.buildActivity(ABPApp.class); // the activity Store writes through, before its onCreate
		Statistics.resetStats();
		Statistics.newGame((byte) 0, (byte) 0);
		Statistics.completeGameNotFinished();
		Statistics.newGame((byte) 0, (byte) 0);
		Statistics.saveStatistics();
		OrderedStateSaver s = new OrderedStateSaver(1, 100);
		s.write((byte) 0); // Classic
		s.write((byte) 0); // Easy
		// the board, as GameBoard.saveState writes it: difficulty, level, score, timer, colours, bubbles left,
		// level over, combo, the mini-games shown, the last one and its score, the grid size, each cell, the mini-game
		s.write(true);
		s.write((byte) 0);
		s.write((byte) 2);
		s.write(1234L);
		s.write("-1.0");
		s.write((byte) 4);
		s.write(0);
		s.write(false);
		s.write(1);
		for (int i = 0; i < 4; i++) {
			s.write(false);
		}
		s.write(-1);
		s.write(0L);
		s.write(2);
		s.write(1);
		for (int column = 0; column < 2; column++) {
			s.write(true);
			s.write((byte) column); // a plain bubble, then a bomb
			s.write(true);
			s.write(0);
			s.write(column);
			s.write(3);
			s.write(false);
		}
		s.write(false); // no mini-game
		Store.writeData("ABPGame", s.getData());

		Device device = Device.start(ABPApp.class);
		assertEquals(1, Statistics.getClassicPlayed());
		device.tapWhenReady(Device.button("ui.Button.MainPlay"));
		device.tapWhenReady(Device.button("ui.Button.ResumeGame"));
		String[] resumed = new String[1];
		device.waitFor(() -> Director.getCurrentScene() instanceof GameScene && (resumed[0] = Play.describe(Device.child(GameBoard.class))) != null, 30000);
		assertEquals("level 3 score 1234 time 0.0 [0,0:3/0, 1,0:3/1]", resumed[0]);
	}

	@Test(expected = IllegalArgumentException.class)
	public void aStringTooLongForTheSavedFormatIsRefusedNotLeftOut() {
		new OrderedStateSaver(1, 100).write("0".repeat(70000));
	}
}
