/*
 * Runs a 60-second catching round: bubbles spawn at random x along the top, fall, and score when
 * the player's catcher overlaps them. While interaction is enabled, updateTimer spawns bubbles and
 * hit-tests them each tick. Catches go through CatchingBubble.caughtBubble into bubblePopped, and
 * misses come back through bubbleMissed; both paths keep the bubbles vector limited to live,
 * uncaught bubbles. Touches are forwarded to the CatchingTool. animateIn slides the pieces on and
 * starts play, and animateOutPieces slides them off. Saving stores timers, counters and live
 * bubbles, and prepareToResume rebuilds the display pieces when scoreboard is null.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.game.Bubble;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.system.AnchorAlignment;
import com.welronix.system.ConcreteFont;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;

import java.util.Vector;

public class CatchingGame extends MiniGame
{
	/**
	 * nextBubbleTime is the spawn interval; currentBubbleTime counts down to the next spawn.
	 */
	private float nextBubbleTime, currentBubbleTime;
	private int bubblesSpawned, bubblesPopped;

	/**
	 * Bubbles still falling and not caught; each leaves this vector when caught or missed.
	 */
	private Vector<CatchingBubble> bubbles;

	private CatchingTool catcher;
	private Sprite scoreboard;

	/**
	 * Pixel values read from the "app.game.Catch" layout dictionary.
	 */
	private int smallCushion, noBubbleWidth, scoreBoardAnimate1Offset, scoreBoardAnimate2Offset;

	private float timeMult;

	/**
	 * Leaves catcher and scoreboard null, which prepareToResume uses as its signal to rebuild
	 * them.
	 */
	protected CatchingGame()
	{
	}

	public CatchingGame(GameScene gameParent)
	{
		super(gameParent, false, true);
		timerValue = 60f;
		nextBubbleTime = 0.80f;
		// Because the countdown starts at 0, the first bubble spawns on the first enabled tick and
		// then one every 0.8 s.
		currentBubbleTime = 0f;
		bubblesSpawned = 0;
		bubblesPopped = 0;

		LayoutDictionary dictionary = Layout.getDefaultProperties().getChildDictionary("app.game.Catch", false);

		bubbles = new Vector<CatchingBubble>();

		// The catcher can move across the full width and starts centred.
		catcher = new CatchingTool(0, getWidth(), dictionary.getInt("catcherY"));
		addChild(catcher);
		catcher.setInteractionEnabled(true);

		scoreboard = new Sprite("catch_scoreboard.ctx");
		Sprite shine = new Sprite("catch_scoreboardshine.ctx");

		scoreLabel = new Label("0");
		timeLabel = new Label(":60");
		scoreLabel.setFont(ConcreteFont.getFont("minigame_white"));
		timeLabel.setFont(ConcreteFont.getFont("minigame_white"));
		addChild(scoreboard);
		scoreboard.addChild(scoreLabel);
		scoreboard.addChild(timeLabel);
		scoreboard.addChild(shine);
		// Places the scoreboard flush with the right edge.
		scoreboard.setX(getWidth() - scoreboard.getWidth());

		shine.setPosition(dictionary.getPoint("shinePos"));

		scoreLabel.sizeToFit();
		timeLabel.sizeToFit();
		scoreLabel.setAlignment(AnchorAlignment.CENTER);
		scoreLabel.setAnchorPoint(0.5f, 0.5f);
		scoreLabel.setPosition(dictionary.getPoint("scorePos"));
		timeLabel.setAlignment(AnchorAlignment.CENTER);
		timeLabel.setAnchorPoint(0.5f, 0.5f);
		timeLabel.setPosition(dictionary.getPoint("timePos"));

		addChild(bubblesGroup);

		smallCushion = dictionary.getInt("smallCushion");
		noBubbleWidth = dictionary.getInt("noBubbleWidth");
		scoreBoardAnimate1Offset = dictionary.getInt("scoreBoardAnimate1Offset");
		scoreBoardAnimate2Offset = dictionary.getInt("scoreBoardAnimate2Offset");
		timeMult = dictionary.getFloat("verticalTimeMult");
	}

	public void updateTimer(float dt)
	{
		super.updateTimer(dt);

		if (isInteractionEnabled())
		{
			currentBubbleTime -= dt;
			if (currentBubbleTime <= 0)
			{
				// Resetting to the full interval discards any overshoot below zero.
				currentBubbleTime = nextBubbleTime;
				bubblesSpawned++;
				CatchingBubble newBubble = new CatchingBubble(ABPApp.rand.nextInt(3), bubblesGroup);
				bubbles.addElement(newBubble);
				// With width 320 and noBubbleWidth 20, nextInt(280)+20 gives x from 20 to 299,
				// keeping spawns out of both side margins; nextInt needs a positive bound, so the
				// width must exceed twice noBubbleWidth.
				int x = ABPApp.rand.nextInt(getWidth() - noBubbleWidth * 2) + noBubbleWidth;
				newBubble.setPosition(x, 0);
				// Each bubble starts at y 0 and falls the full game height.
				newBubble.animateDown(getHeight(), timeMult);
			}

			Vector<CatchingBubble> toPop = null;

			// The catcher's anchor is top-centre, so this is the left end of its top edge.
			tempPoint.set(catcher.getX() - (catcher.getWidth() / 2), catcher.getY());

			for (int i = 0; i < bubbles.size(); i++)
			{
				CatchingBubble bubble = bubbles.elementAt(i);
				// The rect spans the bubble's width centred on its x and extends its height above
				// its y, treating x,y as the bubble's bottom centre.
				tempRect.set(bubble.getX() - bubble.getWidth() / 2.0f, bubble.getY() - bubble.getHeight(), bubble.getWidth(), bubble
						.getHeight());
				// A bubble counts as caught if its rect holds the catcher's top-left, top-right or
				// top-centre point.
				if (tempRect.contains(tempPoint)
						|| tempRect.contains(tempPoint.getX() + catcher.getWidth(), catcher.getY())
						|| tempRect.contains(tempPoint.getX() + (catcher.getWidth() / 2), catcher.getY()))
				{
					// Catches are collected first and removed afterwards, so removing from bubbles
					// does not shift indices during the scan.
					if (toPop == null) toPop = new Vector<CatchingBubble>();
					toPop.addElement(bubble);
				}
			}

			if (toPop != null)
			{
				for (int i = 0; i < toPop.size(); i++)
				{
					CatchingBubble bubble = toPop.elementAt(i);
					// Leaving bubbles first, and caughtBubble cancelling the fall action, means no
					// miss is reported later for a caught bubble.
					bubbles.removeElement(bubble);
					bubble.caughtBubble();
				}

				// One pop sound plays per tick however many bubbles were caught, picked at random
				// from pop1z to pop5z; otherwise pop3z is always used.
				if (!ABPApp.isNook())
				{
					int toGet = ABPApp.rand.nextInt(5) + 1;
					Sound.getSoundNamed("pop" + toGet + "z.ogg").play();
				}
				else
					Sound.getSoundNamed("pop3z.ogg").play();
			}
		}
	}

	public void bubblePopped(int add)
	{
		// Each catch adds its difficulty's points and extends the combo.
		bubblesPopped++;
		points += add;
		incrementCombo();
		updateScore();
	}

	public void bubbleMissed(CatchingBubble bubble)
	{
		bubbles.removeElement(bubble);
		// A miss only breaks the combo; no points are taken.
		resetCombo();
	}

	public void animateIn()
	{
		super.animateIn(ABPApp.getABPApp().isEnglish ? "text_catch.ctx" : Strings.getString("CATCH_NE_STR"));

		// The scoreboard starts off the right edge, waits 1.25 s, slides to width minus the first
		// offset in 0.25 s, then settles at width minus the second offset in 0.1 s.
		scoreboard.setX(getWidth());
		tempPoint.set(getWidth() - scoreBoardAnimate1Offset, 0);
		tempPoint2.set(getWidth() - scoreBoardAnimate2Offset, 0);
		scoreboard.addAction(new SequenceAction(new WaitAction(1.25f), new MoveAction(0.25f, scoreboard, tempPoint), new MoveAction(0.1f,
				scoreboard, tempPoint2)));

		// Targets are taken from the catcher's resting y before setY moves it below the screen,
		// because afterwards getY would return the off-screen value.
		tempPoint.set(catcher.getX(), catcher.getY() - smallCushion);
		tempPoint2.set(catcher.getX(), catcher.getY());
		catcher.setY(getHeight());
		catcher.addAction(new SequenceAction(new WaitAction(1.55f), new MoveAction(0.25f, catcher, tempPoint), new MoveAction(0.1f,
				catcher, tempPoint2)));

		// Play starts at 2.0 s, after the catcher has settled at 1.55 + 0.25 + 0.1 = 1.9 s.
		addAction(new SequenceAction(new WaitAction(2.0f), new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				startGame();
			}
		})));
	}

	protected void timerWarning()
	{
		timeLabel.setFont(ConcreteFont.getFont("minigame_red"));
	}

	public boolean touchMove(TouchEvent.Touch touch, TouchEvent event)
	{
		// Touches reach the catcher only while interaction is enabled; otherwise they are reported
		// as unhandled.
		return isInteractionEnabled() ? catcher.touchMove(touch, event) : false;
	}

	public boolean touchDown(TouchEvent.Touch touch, TouchEvent event)
	{
		return isInteractionEnabled() ? catcher.touchDown(touch, event) : false;
	}

	public boolean touchUp(TouchEvent.Touch touch, TouchEvent event)
	{
		return isInteractionEnabled() ? catcher.touchUp(touch, event) : false;
	}

	protected void animateOutPieces()
	{
		// The scoreboard leaves to the right after 2.0 s and the catcher drops below the bottom
		// after 2.15 s.
		tempPoint.set(getWidth(), scoreboard.getY());
		scoreboard.addAction(new SequenceAction(new WaitAction(2.0f), new MoveAction(0.25f, scoreboard, tempPoint)));

		tempPoint.set(catcher.getX(), getHeight() + catcher.getHeight());
		catcher.addAction(new SequenceAction(new WaitAction(2.15f), new MoveAction(0.25f, catcher, tempPoint)));
	}

	public byte getTypeForSaving()
	{
		return 1;
	}

	public void prepareToResume(GameScene scene)
	{
		super.prepareToResume(scene);

		// A null scoreboard means the game came from the no-argument constructor plus loading, so
		// the display pieces and layout values are rebuilt here.
		if (scoreboard == null)
		{
			addLights(false, true);
			showLights();

			LayoutDictionary dictionary = Layout.getDefaultProperties().getChildDictionary("app.game.Catch", false);
			smallCushion = dictionary.getInt("smallCushion");
			noBubbleWidth = dictionary.getInt("noBubbleWidth");
			scoreBoardAnimate1Offset = dictionary.getInt("scoreBoardAnimate1Offset");
			scoreBoardAnimate2Offset = dictionary.getInt("scoreBoardAnimate2Offset");
			timeMult = dictionary.getFloat("verticalTimeMult");

			catcher = new CatchingTool(0, getWidth(), dictionary.getInt("catcherY"));
			addChild(catcher);
			catcher.setInteractionEnabled(true);

			scoreboard = new Sprite("catch_scoreboard.ctx");
			Sprite shine = new Sprite("catch_scoreboardshine.ctx");

			scoreLabel = new Label(points + "");
			int timeAsInt = (int) timerValue;
			// Pads to two digits, so a timerValue of 7.6 truncates to 7 and shows ":07".
			timeLabel = new Label(":" + (timeAsInt < 10 ? "0" : "") + timeAsInt);
			scoreLabel.setFont(ConcreteFont.getFont("minigame_white"));
			timeLabel.setFont(ConcreteFont.getFont("minigame_white"));
			addChild(scoreboard);
			scoreboard.addChild(scoreLabel);
			scoreboard.addChild(timeLabel);
			scoreboard.addChild(shine);
			// Placed at its settled position, skipping the slide-in animation.
			scoreboard.setPosition(getWidth() - scoreBoardAnimate2Offset, 0);

			shine.setPosition(dictionary.getPoint("shinePos"));

			scoreLabel.sizeToFit();
			timeLabel.sizeToFit();
			scoreLabel.setAlignment(AnchorAlignment.CENTER);
			scoreLabel.setAnchorPoint(0.5f, 0.5f);
			scoreLabel.setPosition(dictionary.getPoint("scorePos"));
			timeLabel.setAlignment(AnchorAlignment.CENTER);
			timeLabel.setAnchorPoint(0.5f, 0.5f);
			timeLabel.setPosition(dictionary.getPoint("timePos"));

			addChild(bubblesGroup);
		}
	}

	public void initWithStateLoader(OrderedStateLoader loader) throws StateSaverException
	{
		super.initWithStateLoader(loader);
		// Reads must follow saveState's order exactly: two floats stored as strings, the two
		// counters, the bubble count, then each bubble behind a non-null flag.
		nextBubbleTime = Float.parseFloat(loader.readString());
		currentBubbleTime = Float.parseFloat(loader.readString());
		bubblesSpawned = loader.readInt();
		bubblesPopped = loader.readInt();
		int bubbleCount = loader.readInt();
		bubbles = new Vector<CatchingBubble>();
		for (int i = 0; i < bubbleCount; i++)
		{
			if (loader.readObjectNotNull())
			{
				CatchingBubble newBubble = (CatchingBubble) Bubble.prepareForLoad(CatchingBubble.LOAD_TYPE);
				newBubble.initWithStateLoader(loader);
				// The bubble is added to bubblesGroup before postLoadSetImageName, which does
				// nothing while the bubble has no parent.
				bubblesGroup.addChild(newBubble);
				newBubble.postLoadSetImageName();
				bubbles.addElement(newBubble);
			}
		}
	}

	public void saveState(OrderedStateSaver saver)
	{
		super.saveState(saver);
		// Floats are written as text by concatenation and read back with Float.parseFloat.
		saver.write(nextBubbleTime + "");
		saver.write(currentBubbleTime + "");
		saver.write(bubblesSpawned);
		saver.write(bubblesPopped);
		saver.write(bubbles.size());
		for (int i = 0; i < bubbles.size(); i++)
		{
			// Each bubble is written as an object, which initWithStateLoader reads back through
			// readObjectNotNull.
			saver.write(bubbles.elementAt(i));
		}
	}
}
