/*
 * Scores and animates the end of a level in the untimed classic mode, and sets how many cells must
 * be emptied for each level. doCompleteLevel counts empty cells and turns the surplus over the
 * level's target into points. A fully cleared board gets a bonus and a star-and-text animation
 * built from two clearAnim overloads. Otherwise a ghost bubble flashes at each empty cell. Either
 * way a score tally action runs, then a callback sets the next target and hands off to the base
 * class's doCompleteLevel.
 */
package com.welronix.bubblepopper_mcg.game;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.action.EndLevelTallyBubblesAction;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RotationAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.AtlasSprite;
import com.welronix.ui.node.Sprite;

public class ClassicGameBoard extends GameBoard {

	/**
	 * Fraction of all grid cells that must be empty, one entry per level; levels past the end
	 * reuse the last entry.
	 */
	private static final float[] LEVEL_PERCENTAGES = { 0.3896f, 0.454545f, 0.51948f, 0.5844f, 0.51948f, 0.5844f,
		0.64935f, 0.7143f, 0.64935f, 0.7143f, 0.7792f, 0.8442f, 0.909091f, 0.974f };
	
	protected ClassicGameBoard() {}
	
	/**
	 * The super call must build bubblesGrid first, because the level-0 target is computed from its
	 * size; with 100 cells that is (int)(0.3896 * 100) = 38.
	 */
	protected ClassicGameBoard(byte difficulty, GameScene gameScene) {
		super(difficulty, gameScene);
		bubblesLeft = (int) (LEVEL_PERCENTAGES[0] * bubblesGrid.length * bubblesGrid[0].length);
	}
	

	/**
	 * Classic mode has no timer, so getMaxTimeForLevel returns 0.
	 */
	public byte getGameType(){
		return CLASSIC_TYPE;
	}
	
	public boolean isTimed(){
		return false;
	}
	
	public boolean isAction(){
		return false;
	}
	
	public float getMaxTimeForLevel(){
		return 0.0f;
	}

	protected void doCompleteLevel() {
		int bubbleCollectedCount = 0;
		// Stored as a float so it can be compared directly with the integer count of empty cells
		// below.
		float totalBubbles = (bubblesGrid.length * bubblesGrid[0].length);

		for (int x = 0; x < bubblesGrid.length; x++) {
			for (int y = 0; y < bubblesGrid[0].length; y++) {
				Bubble b = bubblesGrid[x][y];
				if (b == null) {
					bubbleCollectedCount++;
				}
			}
		}
		
		// The level index is clamped to the table, so levels beyond the last use its fraction.
		int bubblesRequired = (int) (((level < LEVEL_PERCENTAGES.length) ? LEVEL_PERCENTAGES[level]
				: LEVEL_PERCENTAGES[LEVEL_PERCENTAGES.length - 1]) * totalBubbles);

		// Points per surplus empty cell rise with the level: 50 empty of 100 cells at level 0
		// (target 38) gives (50 - 38) * 30 * 1 = 360. Fewer empty cells than the target gives a
		// negative amount.
		int toAdd = (bubbleCollectedCount - bubblesRequired) * 30 * (level + 1);
		
		// This branch runs only when every cell is empty, and it adds the clear bonus.
		if (bubbleCollectedCount == totalBubbles) {
			
			
			toAdd += 20000;
			Sound sound = Sound.getSoundNamed("levelcompleteandclear.ogg");
			sound.play();
			float animTime = 1.0f;
			addClearAnim(animTime);
			// The looping tally sound starts only after the clear animation's length has passed.
			WaitAction wait = new WaitAction(animTime);
			Runnable scoreTally = new Runnable() {

				@Override
				public void run() {
					Sound sound = Sound.getSoundNamed("points_countz.ogg");
					sound.setLoops(true);
					sound.play();
				}

			};
			CallFunctionAction playScoreTally = new CallFunctionAction(scoreTally);
			addAction(new SequenceAction(wait, playScoreTally));

			long beginScore = getScore();
			long endScore = getScore() + toAdd;
			// The tally lasts 1.5 s beyond the clear animation, so it ends 2.5 s in when animTime
			// is 1.
			EndLevelTallyBubblesAction count = new EndLevelTallyBubblesAction(1.5f + animTime, this, beginScore, endScore);
			Runnable finishLevel = new Runnable() {
				public void run() {
					
					// Sets the target for level + 1 before the base class advances the level. The
					// last table entry is used once level reaches the table's final index.
					bubblesLeft = (int) (((level < LEVEL_PERCENTAGES.length - 1) ? LEVEL_PERCENTAGES[level + 1]
							: LEVEL_PERCENTAGES[LEVEL_PERCENTAGES.length - 1]) * totalBubbles);
					ClassicGameBoard.super.doCompleteLevel();
				}
			};
			CallFunctionAction finish = new CallFunctionAction(finishLevel);
			addAction(new SequenceAction(count, finish));

		} else {
			//number of ghost bubbles
			int bubblesFilled = 0;
			for (int x = 0; x < bubblesGrid.length; x++) {
				for (int y = 0; y < bubblesGrid[0].length; y++) {
					if (bubblesGrid[x][y] == null) {
						// bubblesFilled doubles as a stagger index, so each ghost appears 0.0375 s
						// after the one before.
						spawnGhostBubble(x, y, bubblesFilled);
						bubblesFilled++;
					}
				}
			}
			Sound sound = Sound.getSoundNamed("points_countz.ogg");
			sound.setLoops(true);
			sound.play();

			long beginScore = getScore();
			long endScore = getScore() + toAdd;
			// The tally length follows the ghost stagger. With 20 ghosts it lasts 20 * 0.0375 +
			// 0.4 = 1.15 s, which is the last ghost's start time of 0.7125 s plus its 0.4 s fade,
			// plus one more stagger step.
			EndLevelTallyBubblesAction count = new EndLevelTallyBubblesAction((bubblesFilled * 0.075f) / 2.0f + .4f, this, beginScore, endScore);
			Runnable finishLevel = new Runnable() {
				public void run() {
					
					bubblesLeft = (int) (((level < LEVEL_PERCENTAGES.length - 1) ? LEVEL_PERCENTAGES[level + 1]
							: LEVEL_PERCENTAGES[LEVEL_PERCENTAGES.length - 1]) * totalBubbles);
					ClassicGameBoard.super.doCompleteLevel();
				}
			};
			CallFunctionAction finish = new CallFunctionAction(finishLevel);
			addAction(new SequenceAction(count, finish));

		}

	}

	private void addClearAnim(float animTime) {
		float waitAfterTime = 2.5f;
		// Each item is a dim sprite paired with a bright one that flashes over it during the
		// animation.
		Sprite middleStar = new Sprite("play_star.ctx");
		Sprite middleStarBright = new Sprite("play_star_bright.ctx");
		Sprite rightStar = new Sprite("play_star.ctx");
		Sprite rightStarBright = new Sprite("play_star_bright.ctx");
		Sprite leftStar = new Sprite("play_star.ctx");
		Sprite leftStarBright = new Sprite("play_star_bright.ctx");
		Sprite clear;
		Sprite clearBright;

		// For any language other than English, the plain text image is used for both layers, so
		// the flash makes no visible change.
		if (ABPApp.getABPApp().isEnglish) {
			clear = new Sprite("play_text_clear.ctx");
			clearBright = new Sprite("play_text_clear_bright.ctx");
		} else {
			clear = new Sprite("play_text_clear.ctx");
			clearBright = new Sprite("play_text_clear.ctx");
		}
		LayoutDictionary gameProperties = Layout.getDefaultProperties().getChildDictionary("app.game.Board", false);

		
		// The side stars fly from the board centre to their configured positions. They shrink to
		// different final scales and start after different delays.
		clearAnim(rightStar, rightStarBright, 0.0f, -1.0f, 6.806784f, widthOfBoard() / 2, heightOfBoard() / 2, -1, -1, gameProperties.getInt("rightStarX"),
				gameProperties.getInt("rightStarY"), animTime, 0.2f, .333f, waitAfterTime);
		clearAnim(leftStar, leftStarBright, 0.0f, -1.0f, 5.7595863f, widthOfBoard() / 2, heightOfBoard() / 2, -1, -1, gameProperties.getInt("leftStarX"),
				gameProperties.getInt("leftStarY"), animTime, 0.1f, .667f, waitAfterTime);
		// The middle star rises to a point a twentieth of its height above centre, then settles at
		// centre height.
		clearAnim(middleStar, middleStarBright, 0.0f, -1.0f, 6.806784f, widthOfBoard() / 2 + gameProperties.getInt("centerStarXOffset"), heightOfBoard() / 2
				+ middleStar.getHeight() / 10, widthOfBoard() / 2 + gameProperties.getInt("centerStarXOffset"),
				heightOfBoard() / 2 - middleStar.getHeight() / 20, widthOfBoard() / 2 + gameProperties.getInt("centerStarXOffset"), heightOfBoard() / 2, animTime, 0.0f, 1.0f, waitAfterTime);
		// The text stays in place because all the midpoint and endpoint arguments are -1. It
		// rotates past zero and then back to rest.
		clearAnim(clear, clearBright, 0.5235988f, -0.15707964f, 0.0f, widthOfBoard() / 2 + gameProperties.getInt("centerStarXOffset"), heightOfBoard() / 2, -1, -1, -1, -1, animTime,
				0.0f, 1.0f, waitAfterTime);
		
		// The scene's bubble burst starts a quarter of the way into the animation.
		addAction(new SequenceAction(new WaitAction(animTime/4.0f), new CallFunctionAction(new Runnable(){
			@Override
			public void run() {
				spawnBubblesForClassicClearAnim();
			}
		})));

	}

	/**
	 * Runs the same motion on both layers. The dim layer fades in over 0.1 s. With animTime 1, the
	 * bright layer waits 0.25 s, reaches full opacity at 0.5 s, holds until 0.75 s and is
	 * transparent again at 1.0 s.
	 */
	private void clearAnim(final Sprite sprite, Sprite bright, float rotationStart, float rotationTooMuch, float rotationEnd, int xStart, int yStart, int midX, int midY, int endX, int endY, float animTime, float delay,
			float finalScale, float waitAfterTime) {

		clearAnim(sprite, rotationStart, rotationTooMuch, rotationEnd, xStart, yStart, midX, midY, endX, endY, animTime, delay, finalScale, waitAfterTime);
		clearAnim(bright, rotationStart, rotationTooMuch, rotationEnd, xStart, yStart, midX, midY, endX, endY, animTime, delay, finalScale, waitAfterTime);

		sprite.addAction(new FadeToAction(0.1f, sprite, 1.0f));
		bright.addAction(new SequenceAction(new WaitAction(animTime/4.0f), new FadeToAction(animTime/4.0f, bright, 1.0f), new WaitAction(animTime/4.0f), new FadeToAction(animTime/4.0f, bright, 0.0f)));
	}

	/**
	 * A value of -1 means "absent" for rotationTooMuch, for the midX/midY pair and for the
	 * endX/endY pair. When rotationTooMuch is -1 the sprite rotates straight to rotationEnd. When
	 * both end coordinates are -1 it does not move.
	 */
	private void clearAnim(final Sprite sprite, float rotationStart, float rotationTooMuch, float rotationEnd, int xStart, int yStart, int midX, int midY, int endX, int endY, float animTime, float delay,
			float finalScale, final float waitAfterTime) {
		addChild(sprite);
		sprite.setAnchorPoint(0.5f, 0.5f);
		// The sprite starts invisible and at zero scale; only the caller's fades make it visible.
		sprite.setOpacity(0.0f);
		sprite.setPosition(xStart, yStart);

		// Rotation and movement use five-sixths of the time after the delay. For animTime 1 and
		// delay 0.2 that is 0.667 s, split 0.5 s then 0.167 s.
		final float myAnimTime = ((animTime - delay) * (5.0f/6.0f));
		if (rotationTooMuch != -1){
			sprite.addAction(new SequenceAction(new WaitAction(delay),
				new RotationAction(sprite, new float[][] { { rotationStart, rotationTooMuch } }, 3.0f*myAnimTime/4.0f),
				new RotationAction(sprite, new float[][] { { rotationTooMuch, rotationEnd } }, myAnimTime/4.0f)));
		}else{
			sprite.addAction(new SequenceAction(new WaitAction(delay),
				new RotationAction(sprite, new float[][] { { rotationStart, rotationEnd } }, myAnimTime)));
		}

		if (endX != -1 && endY != -1) {
			if (midX != -1 && midY != -1){
				tempPoint1.set(midX, midY);
				tempPoint2.set(endX, endY);
				sprite.addAction(new SequenceAction(new WaitAction(delay), new MoveAction(3.0f*myAnimTime/4.0f, sprite, tempPoint1), new MoveAction(myAnimTime/4.0f, sprite, tempPoint2)));
			}else{
				tempPoint2.set(endX, endY);
				sprite.addAction(new SequenceAction(new WaitAction(delay), new MoveAction(myAnimTime, sprite, tempPoint2)));
			}

		}
		sprite.setScale(0, 0);
		final float[] scaleValues = ABPApp.SCALE_VALUES_TO_ONE_LESS_BOUNCE;
		// Scaling uses the whole post-delay time, here 0.8 s split 0.6 s and 0.2 s. The values
		// come from the shared bounce table, multiplied by finalScale.
		final float myTime = animTime - delay;
		sprite.addAction(new SequenceAction(new WaitAction(delay), new ScaleAction(3.0f*myTime/4.0f, sprite, scaleValues[0] * finalScale, scaleValues[1] * finalScale), new ScaleAction(myTime/4.0f, sprite,
			scaleValues[1] * finalScale, scaleValues[2] * finalScale), new CallFunctionAction(new Runnable() {
			@Override
			public void run() {
				// Removal is scheduled only after scaling has finished, so the sprite stays on
				// screen for waitAfterTime after it settles.
				sprite.addAction(new SequenceAction(new WaitAction(waitAfterTime), new CommonAction.RemoveFromParentAction(sprite)));
			}
		})));

	}
	private void spawnBubblesForClassicClearAnim(){
		gameScene.spawnBubblesForClassicClearAnim();
	}
	private void spawnGhostBubble(final int x, final int y, final int bubbleIndex) {
		SequenceAction sequenceAction = new SequenceAction(new WaitAction(bubbleIndex * 0.075f / 2.0f), new CallFunctionAction(new Runnable() {
			public void run() {
				// The sprite sits at grid cell (x, y) in cell-sized steps. It shows the first pop
				// frame and is removed once its 0.4 s fade ends.
				AtlasSprite s = new AtlasSprite(getSmallerBubbles() ? "bubble_blue_small.png" : "bubble_blue.png", bubblesAtlasGroup);
				s.setPosition(x * s.getWidth(), y * s.getHeight());
				s.setAnchorPoint(.5f, .5f);
				s.setImage(getSmallerBubbles() ? "popanim_1_small.png" : "popanim_1.png");
				s.addAction(new SequenceAction(new FadeToAction(.4f, s, 0), new CommonAction.RemoveFromParentAction(s)));
			}
		}));
		addAction(sequenceAction);
	}
}
