/*
 * Runs a 60-second tap-the-bubbles mini-game. While the game accepts touches, updateTimer counts
 * down a spawn timer and drops a PoppingBubble of random difficulty at a random x. touchDown pops
 * the first enabled bubble whose enlarged hit box contains the touch, and the bubble calls back
 * bubblePopped to add points, extend the combo and play a sound. A touch that pops nothing resets
 * the combo. animateIn slides the scoreboard in and starts the game after 2 seconds. Saving writes
 * the spawn timers, the counters and every bubble, and prepareToResume rebuilds the scoreboard
 * when the object was made by the loading constructor.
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
import com.welronix.ui.Node;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;

import java.util.Vector;

public class PoppingGame extends MiniGame {
	/**
	 * nextBubbleTime is the spawn interval and currentBubbleTime counts down to the next spawn;
	 * starting at 0 makes the first bubble appear on the first tick.
	 */
	private float nextBubbleTime, currentBubbleTime;
	private int bubblesSpawned, bubblesPopped;
	private Sprite scoreboard;
	/**
	 * Margin, read from layout, that spawned bubbles keep from both the left and right edges.
	 */
	private int noBubbleWidth;
	private float timeMult;

	/**
	 * Distances from the right edge for the two stops of the scoreboard slide-in; the second is
	 * its resting place.
	 */
	private int scoreBoardAnimate1Offset, scoreBoardAnimate2Offset;
	
	/**
	 * Builds no scoreboard; prepareToResume uses the null scoreboard to know it must build the
	 * visuals.
	 */
	protected PoppingGame()
	{
		super();
	}
	
	public PoppingGame(GameScene parentScene)
	{
		super(parentScene, false, true);
		timerValue = 60;
		nextBubbleTime = 0.475f;
		currentBubbleTime = 0;
		bubblesSpawned = 0;
		bubblesPopped = 0;
		
		// "app.game.Catch" supplies the scoreboard positions, the spawn margin and the fall-time
		// multiplier.
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("app.game.Catch", false);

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
		// Starts flush with the right edge; animateIn moves it off-screen before sliding it in.
		scoreboard.setX(getWidth() - scoreboard.getWidth());
		shine.setPosition(dict.getPoint("shinePos"));

		scoreLabel.sizeToFit();
		timeLabel.sizeToFit();
		scoreLabel.setAlignment(AnchorAlignment.CENTER);
		scoreLabel.setAnchorPoint(0.5f, 0.5f);
		scoreLabel.setPosition(dict.getPoint("scorePos"));
		timeLabel.setAlignment(AnchorAlignment.CENTER);
		timeLabel.setAnchorPoint(0.5f, 0.5f);
		timeLabel.setPosition(dict.getPoint("timePos"));

		addChild(bubblesGroup);
		
		noBubbleWidth = dict.getInt("noBubbleWidth");
		scoreBoardAnimate1Offset = dict.getInt("scoreBoardAnimate1Offset");
		scoreBoardAnimate2Offset = dict.getInt("scoreBoardAnimate2Offset");
		timeMult = dict.getFloat("verticalTimeMult");
	}

	@Override
	public void updateTimer(float elapsedTime) {
		super.updateTimer(elapsedTime);
		// Bubbles spawn only while interaction is enabled.
		if (isInteractionEnabled()) {
			currentBubbleTime -= elapsedTime;
			if (currentBubbleTime <= 0) {
				// The countdown is reset to the full interval, not topped up, so overshoot is
				// dropped and at most one bubble spawns per tick: 0.1 minus an elapsed 0.3 gives
				// −0.2, which resets to 0.475.
				currentBubbleTime = nextBubbleTime;
				bubblesSpawned++;
				// nextInt(3) yields 0..2, the valid difficulty range; the bubble is given
				// bubblesGroup as its parent.
				PoppingBubble newBubble = new PoppingBubble(ABPApp.rand.nextInt(3), bubblesGroup);
				// For example, width 480 with a margin of 40 gives nextInt(400) + 40, so x falls
				// in 40..439. Width must exceed twice the margin, or nextInt throws
				// IllegalArgumentException.
				int xPos = ABPApp.rand.nextInt(getWidth() - noBubbleWidth * 2) + noBubbleWidth;
				newBubble.setPosition(xPos, 0);
				// Falls the full game height, with its time scaled by timeMult.
				newBubble.animateDown(getHeight(), timeMult);
			}
		}
	}

	public void bubblePopped(int points) {
		bubblesPopped++;
		this.points += points;
		incrementCombo();
		updateScore();
		// On isNook a single fixed pop sound plays; otherwise one of pop1 to pop5 is picked at
		// random.
		if (ABPApp.isNook()) {
			Sound.getSoundNamed("pop3z.ogg").play();
		} else {
			int soundNum = ABPApp.rand.nextInt(5) + 1;
			Sound.getSoundNamed("pop" + soundNum + "z.ogg").play();
		}
	}

	/**
	 * A missed bubble costs neither points nor combo here.
	 */
	public void bubbleMissed() {
	}
		
	@Override 
	public void animateIn()
	{
		// English builds pass an image name for the title; other languages pass a localized
		// string.
		super.animateIn(ABPApp.getABPApp().isEnglish ? "text_pop.ctx" : Strings.getString("POP_NE_STR"));
		
		// Parked just past the right edge, it waits 1.5 s, slides to the first offset in 0.25 s,
		// then settles at the second in 0.1 s.
		scoreboard.setX(getWidth());
		tempPoint.set(getWidth() - scoreBoardAnimate1Offset, 0);
		tempPoint2.set(getWidth() - scoreBoardAnimate2Offset, 0);
		scoreboard.addAction(new SequenceAction(new WaitAction(1.5f), new MoveAction(0.25f, scoreboard, tempPoint), new MoveAction(0.1f, scoreboard, tempPoint2)));
		
		// The game starts at 2 s, after the scoreboard slide-in has ended at 1.85 s.
		addAction(new SequenceAction(new WaitAction(2), new CallFunctionAction(new Runnable() {
			public void run() {
				startGame();
			}
		})));
	}

	@Override
	protected void timerWarning() {
		timeLabel.setFont(ConcreteFont.getFont("minigame_red"));
	}
	
	@Override
	public boolean touchDown(final TouchEvent.Touch touch, final TouchEvent event) {
		// Converts the touch into this node's coordinates, reusing tempPoint.
		final Point location = touch.getLocationInView(this, tempPoint);
		// This is a field because the anonymous iterator must set it, and a captured local would
		// have to be final.
		hasPoppedBubbleWithTouch = false;
		bubblesGroup.iterateNodes(new Node.NodeIterator() {
			public int iterateNode(Node node) {
				if (node instanceof PoppingBubble) {
					final PoppingBubble bubble = (PoppingBubble)node;
					// The hit box spans 1.5 widths either side of the bubble's x and runs from 2
					// heights above to 1 height below its y. For example, a 40×40 bubble at
					// (100,200) accepts x 40..160 and y 120..240.
					if (bubble.isInteractionEnabled() &&
					    location.getX() >= bubble.getX() - bubble.getWidth()*3.0f/2.0f && location.getY() >= bubble.getY() - bubble.getHeight()*2 &&
					    location.getX() <= bubble.getX() + bubble.getWidth()*3.0f/2.0f && location.getY() <= bubble.getY() + bubble.getHeight()) {
						bubble.touchDown(touch, event);
						hasPoppedBubbleWithTouch = true;
						// stop iterating
						return -1;
					}
				}
				// Returning 0 continues the scan, while returning -1 after a hit stops it, so one
				// touch pops at most one bubble.
				return 0;
			}
		});
		// The combo survives only touches that hit a bubble.
		if (!hasPoppedBubbleWithTouch) {
			resetCombo();
		}
		return true;
	}
	
	/**
	 * Holds only the result of the latest touchDown scan.
	 */
	private boolean hasPoppedBubbleWithTouch;

	@Override
	protected void animateOutPieces()
	{
		// Keeps the current y and slides the scoreboard off the right edge after 2 s.
		tempPoint.set(getWidth(), scoreboard.getY());
		scoreboard.addAction(new SequenceAction(new WaitAction(2), new MoveAction(0.25f, scoreboard, tempPoint)));
	}

	@Override
	public byte getTypeForSaving() {
		return 0;
	}

	@Override
	public void prepareToResume(GameScene scene) {
		super.prepareToResume(scene);
		
		// The scoreboard is null only after the loading constructor, so the visuals are built
		// directly at the resting position without the slide-in.
		if (scoreboard == null) {
			addLights(false, true);
			showLights();
			
			LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("app.game.Catch", false);
			// These layout values are not saved, so they are read again here.
			noBubbleWidth = dict.getInt("noBubbleWidth");
			scoreBoardAnimate1Offset = dict.getInt("scoreBoardAnimate1Offset");
			scoreBoardAnimate2Offset = dict.getInt("scoreBoardAnimate2Offset");
			timeMult = dict.getFloat("verticalTimeMult");
			
			scoreboard = new Sprite("catch_scoreboard.ctx");
			Sprite shine = new Sprite("catch_scoreboardshine.ctx");
			scoreLabel = new Label("" + points);
			int time = (int)timerValue;
			// Pads single digits: 7.8 seconds is truncated to 7 and shown as ":07", while 42 shows
			// ":42".
			timeLabel = new Label(":" + (time < 10 ? "0" : "") + time);
			scoreLabel.setFont(ConcreteFont.getFont("minigame_white"));
			timeLabel.setFont(ConcreteFont.getFont("minigame_white"));
			addChild(scoreboard);
			scoreboard.addChild(scoreLabel);
			scoreboard.addChild(timeLabel);
			scoreboard.addChild(shine);
			scoreboard.setPosition(getWidth() - scoreBoardAnimate2Offset, 0);
			shine.setPosition(dict.getPoint("shinePos"));

			scoreLabel.sizeToFit();
			timeLabel.sizeToFit();
			scoreLabel.setAlignment(AnchorAlignment.CENTER);
			scoreLabel.setAnchorPoint(0.5f, 0.5f);
			scoreLabel.setPosition(dict.getPoint("scorePos"));
			timeLabel.setAlignment(AnchorAlignment.CENTER);
			timeLabel.setAnchorPoint(0.5f, 0.5f);
			timeLabel.setPosition(dict.getPoint("timePos"));
			
			addChild(bubblesGroup);
		}
	}

	@Override
	public void initWithStateLoader(OrderedStateLoader loader)
			throws StateSaverException {
		super.initWithStateLoader(loader);
		// Floats are stored as strings; the read order must mirror saveState.
		nextBubbleTime = Float.parseFloat(loader.readString());
		currentBubbleTime = Float.parseFloat(loader.readString());
		bubblesSpawned = loader.readInt();
		bubblesPopped = loader.readInt();
		// numBubbles counts saved slots, and a slot flagged as null is skipped.
		int numBubbles = loader.readInt();
		for (int i = 0; i < numBubbles; i++) {
			if (loader.readObjectNotNull()) {
				PoppingBubble bubble = (PoppingBubble)Bubble.prepareForLoad(PoppingBubble.LOAD_TYPE);
				bubble.initWithStateLoader(loader);
				bubblesGroup.addChild(bubble);
				// Called after addChild, because postLoadSetImageName does nothing without a
				// parent.
				bubble.postLoadSetImageName();
			}
		}
	}
	
	@Override
	public void saveState(OrderedStateSaver saver) {
		super.saveState(saver);
		saver.write(Float.toString(nextBubbleTime));
		saver.write(Float.toString(currentBubbleTime));
		saver.write(bubblesSpawned);
		saver.write(bubblesPopped);
		// Bubbles are gathered first so their count can be written ahead of them.
		final Vector<PoppingBubble> bubbles = new Vector<PoppingBubble>();
		bubblesGroup.iterateNodes(new Node.NodeIterator() {
			public int iterateNode(Node node) {
				if (node instanceof PoppingBubble) {
					bubbles.addElement((PoppingBubble)node);
				}
				return 0;
			}
		});
		saver.write(bubbles.size());
		for (int i = 0; i < bubbles.size(); i++) {
			saver.write(bubbles.elementAt(i));
		}
	}

}
