/*
 * Runs the end-of-level time tally. One control row moves the score from its start value to its
 * end value, and a second row moves the timer from timerStart down to 0. On each update, both
 * current values are passed together to the board's updateTimeForTally.
 */
package com.welronix.bubblepopper_mcg.game.action;

import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;

public class EndLevelTallyTimeAction extends BezierAction {

	private GameBoard board;
	

	public EndLevelTallyTimeAction(EndLevelTallyTimeAction from) {
		super(from);
		board = from.board;
	}
	
	public EndLevelTallyTimeAction(float time, GameBoard b, float[][] controlPoints) {
		super(time, controlPoints);
		board = b;
	}
	
	public EndLevelTallyTimeAction(float time, GameBoard theBoard, long pointsStart, long pointsEnd, float timerStart) {
		this(time, theBoard, new float[][] {{pointsStart, pointsEnd}, {timerStart, 0}});
	}

	@Override
	protected void update(float[] values) {
		long currentScore = (long) values[0];
		// The timer value stays a float, so the board can receive values between whole numbers.
		float timerValue = values[1];
		board.updateTimeForTally(currentScore, timerValue);
		
	}

	@Override
	public Action deepCopy() {
		return new EndLevelTallyTimeAction(this);
	}

}
