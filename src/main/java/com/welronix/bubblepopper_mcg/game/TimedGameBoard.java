/*
 * Runs the timed game mode. The constructor sets the timer to 120 (5 if the cheatLoseQuick flag is
 * on) and the bubble count to 150 (15 if cheatTimeQuick is on). When a level is completed, it
 * queues one sequence of actions: darken the board and show the level-complete display, start a
 * looping tally sound, and count the timer down to zero while the score rises. It then resets the
 * timer and bubble count, removes the display, and only then runs the base level completion.
 */
package com.welronix.bubblepopper_mcg.game;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.action.EndLevelTallyTimeAction;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.SequenceAction;

public class TimedGameBoard extends GameBoard {

	//===============================================================================
	// CONSTRUCTORS/INITIALIZERS
	//===============================================================================
		
	protected TimedGameBoard() {
		super();
	
	}
	
	protected TimedGameBoard (byte diff, GameScene parentScene) {
		super(diff, parentScene);
		if (ABPApp.cheatLoseQuick) {
			timerValue = 5;
		} else {
			timerValue = 120;
			}
		if (ABPApp.cheatTimeQuick) {
			bubblesLeft = 15;
		} else {
			bubblesLeft = 150;
		}
		
	}
	
	//===============================================================================
	// METHODS
	//===============================================================================
	
	public byte getGameType() {
		return TIMED_TYPE;
	}
	
	@Override
	public boolean isTimed() {
		return true;
	}
	
	public boolean isAction() {
		return false;
	}
	
	/**
	 * The tally lasts timerValue/10, capped at 4. Its bonus is timerValue*3*(level+1). For
	 * example, a timer of 37 at level 2 gives 3.7 time units and adds 37*3*3=333 points. These
	 * arguments are evaluated here, before the reset step below changes timerValue.
	 */
	protected void doCompleteLevel() {
		final Sound pointsTally = Sound.getSoundNamed("points_countz.ogg");
		// Looping keeps the sound going for the whole length of the tally rather than a single
		// play.
		pointsTally.setLoops(true);
		
		// another time game caveat: we show the level complete stuff before we advance the level. 
		addAction(new SequenceAction(
				getDarkenAndShowLevelCompleteAction(),
				new CallFunctionAction(new Runnable(){

					@Override
					public void run() {
						pointsTally.play();
					}	
				}),
				new EndLevelTallyTimeAction((timerValue/10 > 4)? 4 : (timerValue/10), this, getScore(), getScore() + (int)(timerValue * 3 * (level + 1)), timerValue),
				new CallFunctionAction(new Runnable(){
					public void run() {
						// reset timer and bubbles
						if (ABPApp.cheatLoseQuick) {
							timerValue = 5;
						} else {
							timerValue = 120;
							}
						if (ABPApp.cheatTimeQuick) {
							// The next bubble count grows with the level. For example, at level 2
							// on a non-easy difficulty it is 3*25+150=225. The level read here is
							// the value before the base completion runs.
							bubblesLeft = (level+1) * (difficulty == EASY_DIFF ? 15 : 25) + 15;
						} else {
							bubblesLeft = (level+1) * (difficulty == EASY_DIFF ? 15 : 25) + 150;
						}
		
						removeLevelComplete();	
						// The base completion is called last, so it runs after the counters are
						// reset and the overlay is gone.
						TimedGameBoard.super.doCompleteLevel();
					}
				})
			));
	}
	
	@Override
	public float getMaxTimeForLevel() {
		return 120;
	}
}
