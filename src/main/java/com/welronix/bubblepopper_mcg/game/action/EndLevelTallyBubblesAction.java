/*
 * Animates a displayed score from a start value to an end value over the given time. A single
 * control row runs from pointsStart to pointsEnd. Each interpolated value is handed to the board's
 * updateScoreForTally.
 */
package com.welronix.bubblepopper_mcg.game.action;

import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;

public class EndLevelTallyBubblesAction extends BezierAction {

	private GameBoard board;
	

	public EndLevelTallyBubblesAction(EndLevelTallyBubblesAction from) {
		super(from);
		board = from.board;
	}
	
	public EndLevelTallyBubblesAction(float time, GameBoard b, float[][] controlPoints) {
		super(time, controlPoints);
		board = b;
	}
	
	public EndLevelTallyBubblesAction(float time, GameBoard theBoard, long pointsStart, long pointsEnd) {
		this(time, theBoard, new float[][] {{pointsStart, pointsEnd}});
	}

	@Override
	protected void update(float[] values) {
		// The cast truncates any fractional part of the interpolated value.
		long currentScore = (long) values[0];
		board.updateScoreForTally(currentScore);
		
	}

	@Override
	public Action deepCopy() {
		return new EndLevelTallyBubblesAction(this);
	}

}
