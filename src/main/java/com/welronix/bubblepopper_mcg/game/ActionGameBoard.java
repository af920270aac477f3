/*
 * Runs the timed action mode of the bubble board, where a level normally starts with a 120 timer
 * and 150 bubbles. On level completion it plays a looping tally sound while leftover time turns
 * into bonus score, then resets the timer and bubble count before handing back to the base board.
 * When the end-level animation finishes, the score is checked against a threshold table to decide
 * whether to spawn a mini game, and miniGameFinished resumes the normal path.
 */
package com.welronix.bubblepopper_mcg.game;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.action.EndLevelTallyTimeAction;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.ui.Director;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.SequenceAction;

public class ActionGameBoard extends GameBoard
{
	/**
	 * Ascending mini game unlock thresholds; the tablet tables, used at screen width 1024 or more,
	 * climb faster in later entries.
	 */
	private final static long MINI_GAME_SCORES_EASY[] = {1000, 20000, 50000, 100000, 150000, 250000, 350000, 550000, 750000, 950000};
	private final static long MINI_GAME_SCORES_HARD[] = {1000,         30000, 90000, 175000, 250000, 350000,   550000, 750000, 950000};
	private final static long MINI_GAME_SCORES_EASY_TABLET[] = {1000, 20000, 50000, 100000, 150000, 350000, 650000,   1050000, 1450000, 1850000};
    private final static long MINI_GAME_SCORES_HARD_TABLET[] = { 1000,        30000, 90000, 175000, 350000, 650000, 1050000, 1450000, 1850000};
    
	protected ActionGameBoard()
	{
		
	}
	
	protected ActionGameBoard(byte difficulty, GameScene gameScene)
	{
		super(difficulty, gameScene);
		if (ABPApp.cheatLoseQuick)
		{
			timerValue = 5;
		} else {
			timerValue = 120;
		}
		
		if (ABPApp.cheatTimeQuick)
		{
		    bubblesLeft = 15;
		}
		else
		{
		    bubblesLeft = 150;
		}
	}
	
	@Override
	public byte getGameType()
	{
		return ACTION_TYPE;
	}
	
	@Override
	public boolean isTimed()
	{
		return true;
	}
	
	@Override
	public boolean isAction()
	{
		return true;
	}
	
	@Override
	protected void doCompleteLevel()
	{
	    final Sound pointsTally = Sound.getSoundNamed("points_countz.ogg");
	    pointsTally.setLoops(true);
	    
		// The bonus is timerValue * 3 * (level + 1): 50 left at level 1 gives 300. The tally
		// duration is timerValue / 10, capped at 4.
		addAction(new SequenceAction(getDarkenAndShowLevelCompleteAction(),
								new CallFunctionAction(new Runnable() {public void run() {pointsTally.play();}}),
								new EndLevelTallyTimeAction(timerValue / 10 > 4 ? 4 : timerValue / 10,
								        					this, getScore(), getScore() + (int)(timerValue * 3 * (level + 1)), timerValue),
								new CallFunctionAction(new Runnable() {
									public void run() {
										if (ABPApp.cheatLoseQuick)
										{
											ActionGameBoard.this.timerValue = 5;
										} else {
											ActionGameBoard.this.timerValue = 120;
										}
										if (ABPApp.cheatTimeQuick)
										{
										    ActionGameBoard.this.bubblesLeft= ((level + 1) * ((difficulty == EASY_DIFF)?15 :25) + 15);
										}
										else
										{
										    // The next level's bubbles grow with level: easy at
										    // level 1 gives 2 * 15 + 150 = 180.
										    ActionGameBoard.this.bubblesLeft = ((level + 1) * ((difficulty == EASY_DIFF)?15:25) + 150);
										}
										removeLevelComplete();
										
										// The base completion runs only after the tally, so the
										// next level sees the reset values.
										ActionGameBoard.super.doCompleteLevel();
									}} )));
	}
	
	@Override
	public void levelEndAnimationFinished(boolean animate)
	{
		long[] scores;
		
		if (miniGame != null)
		{
			super.levelEndAnimationFinished(animate);
			return;
		}
		
        if (Director.screenSize.width >= 1024)
        {
            if (difficulty == EASY_DIFF)
                scores = MINI_GAME_SCORES_EASY_TABLET;
            else
                scores = MINI_GAME_SCORES_HARD_TABLET;
        }
        else
        {
            if (difficulty == EASY_DIFF)
                scores = MINI_GAME_SCORES_EASY;
            else
                scores = MINI_GAME_SCORES_HARD;
        }
		
		int i;
		// i stops at the first threshold above lastMiniGameScore, or at scores.length once all are
		// passed. For example, with 20000 on the easy phone table, i is 2 and a score of 50000 is
		// needed.
		for (i = 0; i < scores.length; i++)
		{
		    if (lastMiniGameScore >= scores[i])
		        continue;
		    break;
		}
		
		if (ABPApp.cheatMiniGames || (i < scores.length && getScore() >= scores[i]))
		{
			if (i < scores.length)
				lastMiniGameScore = scores[i];
			gameScene.spawnMiniGame();
		}
		else if (i == scores.length)
		{
		    // Beyond the table, each further mini game needs another 400000 on tablets or 200000
		    // otherwise, above the last one.
		    long toAdd;
		    
		    if (Director.screenSize.width >= 1024)
                toAdd = 400000;
            else
                toAdd = 200000;	
		    
		    if (getScore() >= lastMiniGameScore + toAdd)
		    {
    		    lastMiniGameScore += toAdd;
    		    gameScene.spawnMiniGame();
		    }
		    else
		        super.levelEndAnimationFinished(animate);
		}
		else
		    super.levelEndAnimationFinished(animate);
	}
	
	@Override
	public void miniGameFinished()
	{
	    // Goes straight to the base handler so the mini game check isn't repeated.
	    super.levelEndAnimationFinished(true);
	}
	
	@Override
	public float getMaxTimeForLevel()
	{
		return 120;
	}
}
