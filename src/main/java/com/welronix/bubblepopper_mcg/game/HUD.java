/*
 * Builds and runs the in-game heads-up display over the board. It shows labels for level, score
 * and bubbles left. Classic games get drifting bubbles, and the other modes get a time bar with an
 * hourglass. It also draws the level start, level end and level complete effects. The constructor
 * calls setupNode first, because the layout values, labels, hourglass and clip X that setupNode
 * reads from the "app.game.HUD" dictionary are used later in construction. Game code feeds values
 * through the update methods. Transition callbacks cast the parent to GameScene, so the HUD must
 * sit directly under a GameScene.
 */
package com.welronix.bubblepopper_mcg.game;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.game.action.BubbleScaleAction;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.system.AnchorAlignment;
import com.welronix.system.ConcreteFont;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.AtlasSprite;
import com.welronix.ui.node.AtlasSpriteGroup;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

public class HUD extends View {
	/**
	 * Number of drifting bubbles in the classic HUD.
	 */
	private static final int CLASSIC_BUBBLES = 3;
	/**
	 * Scale of classic bubble x is SCALE_START + SCALE_PER_BUBBLE * (CLASSIC_BUBBLES - x - 1),
	 * which gives 1.0, 0.75 and 0.5 for x = 0, 1, 2.
	 */
	private static final float SCALE_START = 0.5f;
	private static final float SCALE_PER_BUBBLE = 0.25f;
	/**
	 * Seconds for the first leg of a classic bubble's wander loop. Each later leg adds up to one
	 * random extra second.
	 */
	private static final float TIME_PER_BUBBLE_MOVE = 5.0f;
	private static final float TIME_PER_BUBBLE_PULSE = 1.0f;
	/**
	 * Bubbles burst out by spawnLevelCompleteBubbles, spaced evenly around a circle.
	 */
	private static final int BUBBLES_FOR_LEVEL_COMPLETE = 35;
	/**
	 * Static scratch points reused as move targets, so every HUD instance shares them.
	 */
	private static final Point tempPoint1 = new Point.Int(0,0), tempPoint2 = new Point.Int(0, 0);
	
	/**
	 * With animateWaterDrop, the white overlay waits 1.2 - 0.3 = 0.9 s, fades in over 0.3 s, then
	 * waits this 0.05 s, so the scene callback fires at about 1.25 s.
	 */
	public static final float LEVEL_END_SMALL_WAIT_TIME = 0.05f;
	public static final float LEVEL_END_BUBBLES_LESS_TIME = 0.3f;
	// This time should be the same as the water wash time
	public static final float LEVEL_END_TOTAL_TIME = 1.2f;
	
	private Label levelLabel;
	private Label scoreLabel;
	private Label bubblesLabel;
	private Sprite timeFill;
	private Sprite hourglassSprite;
	/**
	 * The time bar fill's Y is interpolated between these two layout points by updateTime.
	 */
	private Point startTimeFill;
	private Point endTimeFill;
	/**
	 * Left edge of the clip rectangle that hides the water wash to its left. It is read in
	 * setupNode before the constructor uses it.
	 */
	private int waterWashXClip;
	/**
	 * Bubble group shown during both the level end and the level start transitions.
	 */
	private BubbleSpriteGroup endLevelAnimationGroup;
	private View endLevelWhite;
	private View waterWashView;
	
	private Label levelTitle;
	private Label scoreTitle;
	private Label bubblesTitle;
	/**
	 * These level complete nodes are created on the first call to
	 * getDarkenAndShowLevelCompleteAction and reused on later calls.
	 */
	private Sprite darkenAroundHourglass;
	private View darkenRestOfScreen;
	private BubbleSpriteGroup levelCompleteGroup;
	private Sprite levelCompleteSprite;
	
	public HUD(byte gameType) {
		setupNode();
		endLevelAnimationGroup = new BubbleSpriteGroup("bubbles_atlas.atlas");
		
		endLevelWhite = new View();
		endLevelWhite.setBackgroundColor(RGBAColor.getWhiteColor());
		
		
		waterWashView = new View();
		Sprite waterWash = new Sprite("bubwater.ctx");
		Sprite foamDivider = new Sprite("foam_divider.ctx");
		// The water image is drawn at double height, so the foam divider goes on that doubled
		// bottom edge (2 * height), raised by half its own height.
		foamDivider.setY((waterWash.getHeight() * 2) - foamDivider.getHeight() / 2);
		waterWash.setScaleY(2.0f);
		waterWashView.addChild(waterWash);
		waterWashView.addChild(foamDivider);
		waterWashView.sizeToFit();
		foamDivider.setAnchorPoint(0.5f, 0.5f);
		foamDivider.setScaleX(1.2f);
				
		View clippingView = new View();
		clippingView.addChild(waterWashView);
		addChild(clippingView);		
		addChild(endLevelAnimationGroup);
		addChild(endLevelWhite);
		// All three transition layers stay hidden until animateLevelEnd or aniamteLevelStart shows
		// them.
		endLevelWhite.visible = endLevelAnimationGroup.visible = waterWashView.visible = false;
		
		clippingView.setClippingEnabled(true);
		// The clip runs from waterWashXClip to the HUD's current width, so the wash is never drawn
		// left of that X.
		clippingView.setClipRect(waterWashXClip, 0, getWidth() - waterWashXClip, getHeight());
		
		Sprite rightSprite = new Sprite("hud_right.ctx");
		Sprite topSprite = new Sprite("hud_top.ctx");
		Sprite bottomSprite = null;
		if (ABPApp.getABPApp().demoMode) {
			bottomSprite = new Sprite("hud_bottom_demo.ctx");
		} else {
			bottomSprite = new Sprite("hud_bottom.ctx");
		}
		// The top sprite is right-aligned, the right sprite sits just below it, and the bottom
		// sprite sits in the bottom-right corner.
		topSprite.setX(Director.screenSize.width - topSprite.getWidth());
		rightSprite.setPosition(Director.screenSize.width - rightSprite.getWidth(), topSprite.getHeight());
		bottomSprite.setPosition(Director.screenSize.width - bottomSprite.getWidth(), Director.screenSize.height - bottomSprite.getHeight());
		addChild(rightSprite);
		addChild(topSprite);
		
		// Classic mode gets wandering bubbles and no time bar or hourglass. The action and timed
		// modes get the time bar and hourglass.
		if (gameType == GameBoard.CLASSIC_TYPE) {
			Sprite leftSprite = new Sprite("hud_left_classic.ctx");
			addChild(leftSprite);
			// In classic mode the bottom frame is added here. In the other modes it is added after
			// the time bar and left sprite.
			addChild(bottomSprite);

			// Shrinks the top frame horizontally when it and the left frame overflow the screen.
			// For example, left 200, top 700 and screen 800 give an excess of 100, a width of 600
			// and scaleX 600/700 ≈ 0.857. The anchor moves to the bottom-right corner before
			// scaling.
			if (leftSprite.getWidth() + topSprite.getWidth() > Director.screenSize.width) {
				float sizeExtra = (leftSprite.getWidthf() + topSprite.getWidthf()) - Director.screenSize.width;
				float newWidth = topSprite.getWidthf() - sizeExtra;
				float newScaleX = newWidth / topSprite.getWidthf();

				topSprite.setAnchorPoint(1.0f, 1.0f);
				bottomSprite.setAnchorPoint(1.0f, 1.0f);
				topSprite.setScaleX(newScaleX);
				if (!ABPApp.getABPApp().demoMode) {
					bottomSprite.setScaleX(newScaleX);
				} else {	
					// In demo mode the bottom frame keeps demoHUDExtraX extra pixels. With an
					// extra of 40 in the example above it scales to 640/700 ≈ 0.914. The
					// recomputed excess equals the one found above.
					LayoutDictionary hudDict = Layout.getDefaultProperties().getChildDictionary("app.game.HUD", false);
					int demoHudExtraX = hudDict.getInt("demoHUDExtraX");
					sizeExtra = (leftSprite.getWidthf() + topSprite.getWidthf()) - Director.screenSize.width;
					newWidth = topSprite.getWidthf() + demoHudExtraX - sizeExtra;
					newScaleX = newWidth / topSprite.getWidthf();
					bottomSprite.setScaleX(newScaleX);
				}
			}
			
			LayoutDictionary hudDict = Layout.getDefaultProperties().getChildDictionary("app.game.HUD", false);
			AtlasSpriteGroup classicBubbles = new AtlasSpriteGroup("bubbles_atlas.atlas");
			addChild(classicBubbles);
			
			// Classic bubbles wander inside this layout rectangle: x from left to left + width, y
			// from top to top + height.
			int classicLeft = hudDict.getInt("classicBubbleLeftX");
			int classicWidth = hudDict.getInt("classicBubbleWidth");
			int classicTop = hudDict.getInt("classicBubbleTopY");
			int classicHeight = hudDict.getInt("classicBubbleHeight");
			// Bubbles are created from largest to smallest scale.
			for (int x = 0; x < CLASSIC_BUBBLES; x++) {
				addClassicBubble(classicBubbles, classicLeft, classicWidth, classicTop, classicHeight, SCALE_START + SCALE_PER_BUBBLE * (CLASSIC_BUBBLES - x - 1));
			}
		} else {
			// The fill starts at the layout start point and is sent behind every other child, so
			// the frame sprites drawn over it act as the bar's border.
			timeFill = new Sprite("timebar_fill.ctx");
			timeFill.setPosition(startTimeFill);
			addChild(timeFill);
			sendChildToBack(timeFill);

			Sprite leftSprite;
			// The action and timed modes differ only in the left frame image. Both use the same
			// overflow scaling as classic.
			if (gameType == GameBoard.ACTION_TYPE) {
				leftSprite = new Sprite("hud_left_sam.ctx");
				addChild(leftSprite);

				if (leftSprite.getWidth() + topSprite.getWidth() > Director.screenSize.width) {
					float sizeExtra = (leftSprite.getWidthf() + topSprite.getWidthf()) - Director.screenSize.width;
					float newWidth = topSprite.getWidthf() - sizeExtra;
					float newScaleX = newWidth / topSprite.getWidthf();

					topSprite.setAnchorPoint(1.0f, 1.0f);
					bottomSprite.setAnchorPoint(1.0f, 1.0f);
					topSprite.setScaleX(newScaleX);
					if (!ABPApp.getABPApp().demoMode) {
						bottomSprite.setScaleX(newScaleX);
					} else {	
						LayoutDictionary hudDict = Layout.getDefaultProperties().getChildDictionary("app.game.HUD", false);
						int demoHudExtraX = hudDict.getInt("demoHUDExtraX");
						sizeExtra = (leftSprite.getWidthf() + topSprite.getWidthf()) - Director.screenSize.width;
						newWidth = topSprite.getWidthf() + demoHudExtraX - sizeExtra;
						newScaleX = newWidth / topSprite.getWidthf();
						bottomSprite.setScaleX(newScaleX);
					}
				}	
			} else {
				leftSprite = new Sprite("hud_left_timed.ctx");
				addChild(leftSprite);

				// If the top sprite is too wide to fit on the screen next to the left sprite,
				//  scale it (and the bottom sprite) horizontally to fit
				if (leftSprite.getWidth() + topSprite.getWidth() > Director.screenSize.width) {
					float sizeExtra = (leftSprite.getWidthf() + topSprite.getWidthf()) - Director.screenSize.width;
					float newWidth = topSprite.getWidthf() - sizeExtra;
					float newScaleX = newWidth / topSprite.getWidthf();

					topSprite.setAnchorPoint(1.0f, 1.0f);
					bottomSprite.setAnchorPoint(1.0f, 1.0f);
					topSprite.setScaleX(newScaleX);
					if (!ABPApp.getABPApp().demoMode) {
						bottomSprite.setScaleX(newScaleX);
					} else {	
						LayoutDictionary hudDict = Layout.getDefaultProperties().getChildDictionary("app.game.HUD", false);
						int demoHudExtraX = hudDict.getInt("demoHUDExtraX");
						sizeExtra = (leftSprite.getWidthf() + topSprite.getWidthf()) - Director.screenSize.width;
						newWidth = topSprite.getWidthf() + demoHudExtraX - sizeExtra;
						newScaleX = newWidth / topSprite.getWidthf();
						bottomSprite.setScaleX(newScaleX);
					}
				}
			}
			addChild(bottomSprite);
			
			// The hourglass is built in setupNode for every mode but is added to the HUD only
			// here.
			addChild(hourglassSprite);
		}

		
		// Titles are moved in front again because the frame sprites were added after setupNode
		// placed them.
		if (!ABPApp.getABPApp().isEnglish) {
			bringChildToFront(levelTitle);
			bringChildToFront(scoreTitle);
			bringChildToFront(bubblesTitle);
		}
		// The HUD does not take touch input.
		setInteractionEnabled(false);
	}
	
	/**
	 * Starts two endless loops on one bubble. The first pulses the scale around scaleMultiplier
	 * (×1.0, 1.1, 0.9, 1.1, 0.9, 1.0), with a 0.2 s first step and 0.2–1.2 s for the others. The
	 * second moves the bubble through five random points in the rectangle. All random values are
	 * drawn once here, so each bubble repeats its own fixed path and rhythm.
	 */
	private void addClassicBubble(AtlasSpriteGroup classicBubbles, int left, int width, int top, int height, float scaleMultiplier) {
		AtlasSprite bubble = new AtlasSprite("basic_bubble.png", classicBubbles);
		// Bottom-center anchor, so pulses grow upward from the bubble's base.
		bubble.setAnchorPoint(0.5f, 1.0f);
		bubble.setPosition(left + width * ABPApp.rand.nextFloat(), top + height * ABPApp.rand.nextFloat());
		bubble.setScale(scaleMultiplier, scaleMultiplier);
		bubble.addAction(new RepeatForeverAction(new SequenceAction(
				new BubbleScaleAction(bubble, 1.0f * scaleMultiplier, 1.1f * scaleMultiplier, 0.2f, true),
				new BubbleScaleAction(bubble, 1.1f * scaleMultiplier, 0.9f * scaleMultiplier, ABPApp.rand.nextFloat() + 0.2f, true),
				new BubbleScaleAction(bubble, 0.9f * scaleMultiplier, 1.1f * scaleMultiplier, ABPApp.rand.nextFloat() + 0.2f, true),
				new BubbleScaleAction(bubble, 1.1f * scaleMultiplier, 0.9f * scaleMultiplier, ABPApp.rand.nextFloat() + 0.2f, true),
				new BubbleScaleAction(bubble, 0.9f * scaleMultiplier, 1.0f * scaleMultiplier, ABPApp.rand.nextFloat() + 0.2f, true)
				)));
		
		bubble.addAction(new RepeatForeverAction(new SequenceAction(
				new MoveAction(TIME_PER_BUBBLE_MOVE, bubble, new Point.Float(left + width * ABPApp.rand.nextFloat(), top + height * ABPApp.rand.nextFloat())),
				new MoveAction(TIME_PER_BUBBLE_MOVE + ABPApp.rand.nextFloat(), bubble, new Point.Float(left + width * ABPApp.rand.nextFloat(), top + height * ABPApp.rand.nextFloat())),
				new MoveAction(TIME_PER_BUBBLE_MOVE + ABPApp.rand.nextFloat(), bubble, new Point.Float(left + width * ABPApp.rand.nextFloat(), top + height * ABPApp.rand.nextFloat())),
				new MoveAction(TIME_PER_BUBBLE_MOVE + ABPApp.rand.nextFloat(), bubble, new Point.Float(left + width * ABPApp.rand.nextFloat(), top + height * ABPApp.rand.nextFloat())),
				new MoveAction(TIME_PER_BUBBLE_MOVE + ABPApp.rand.nextFloat(), bubble, new Point.Float(left + width * ABPApp.rand.nextFloat(), top + height * ABPApp.rand.nextFloat()))
				)));
	}
	
	
	/**
	 * Runs first in the constructor and fills the fields that construction depends on. The labels
	 * start empty, and the update methods give them text.
	 */
	private void setupNode() {
		LayoutDictionary hudDict = Layout.getDefaultProperties().getChildDictionary("app.game.HUD", false);
		levelLabel = new Label("", "ui.HUDLabel");
		scoreLabel = new Label("", "ui.HUDLabel");
		bubblesLabel = new Label("", "ui.HUDLabel");
		
		addChild(levelLabel);
		addChild(scoreLabel);
		addChild(bubblesLabel);
		
		levelLabel.setAlignment(AnchorAlignment.CENTER);
		scoreLabel.setAlignment(AnchorAlignment.CENTER);
		bubblesLabel.setAlignment(AnchorAlignment.CENTER);
		
		levelLabel.setAnchorPoint(0.5f, 0.5f);
		scoreLabel.setAnchorPoint(0.5f, 0.5f);
		bubblesLabel.setAnchorPoint(0.5f, 0.5f);
		
		levelLabel.setPosition(hudDict.getPoint("levelPosition"));
		scoreLabel.setPosition(hudDict.getPoint("scorePosition"));
		bubblesLabel.setPosition(hudDict.getPoint("bubblesPosition"));
		
		// Only non-English builds show the localized titles above the three values.
		if (!ABPApp.getABPApp().isEnglish) {
			levelTitle = new Label(Strings.getString("LEVEL_NE_STR"));
			scoreTitle = new Label(Strings.getString("SCORES_NE_STR"));
			bubblesTitle = new Label(Strings.getString("LEFT_NE_STR"));

			// On 1024×600 screens the score and bubbles titles are narrowed to 90% width.
			if (Director.screenSize.width == 1024 && Director.screenSize.height == 600) {
				scoreTitle.setScaleX(0.9f);
				bubblesTitle.setScaleX(0.9f);
			}

			pinTitleToLabel(levelTitle, levelLabel);
			pinTitleToLabel(scoreTitle, scoreLabel);
			pinTitleToLabel(bubblesTitle, bubblesLabel);
		}
		startTimeFill = hudDict.getPoint("timeStart");
		endTimeFill = hudDict.getPoint("timeEnd");
		hourglassSprite = new Sprite("hud_hourglass.ctx");
		hourglassSprite.setPosition(hudDict.getPoint("hourglassPosition"));
		
		waterWashXClip = hudDict.getInt("waterWashXClip");
	}
	
	// Pin the title centered directly above the top of the label, so it follows
	// the label's position without being positioned separately.
	private void pinTitleToLabel(Label title, Label label) {
		title.setFont(ConcreteFont.getFont("hud_title_font"));
		title.sizeToFit();
		title.setAnchorPoint(0.5f, 1.0f);
		// The label is sized first so its height is current. Because the label's anchor is
		// centered, label.getY() - height / 2 is its top edge, where the title's bottom-center
		// anchor goes.
		label.sizeToFit();
		title.setPosition(label.getX(), label.getY() - label.getHeight() / 2);
		addChild(title);
	}
	

	public void updateLevel(int level) {
		levelLabel.setText(Integer.toString(level));
		levelLabel.sizeToFit();
	}
	
	/**
	 * Long scores are narrowed: 100000–999999 gives scaleX 0.85, and 1000000 or more gives 0.75.
	 * Below 100000 the scale X is left as it was.
	 */
	public void updateScore(long score) {
		scoreLabel.setText(Long.toString(score));
		scoreLabel.sizeToFit();
		if (score >= 100000) {
			if (score >= 1000000) {
				scoreLabel.setScaleX(0.75f);
			} else {
				scoreLabel.setScaleX(0.85f);
			}
		}
	}
	
	/**
	 * Linear interpolation on Y only, where 0 is the start point and 1 the end point. For example,
	 * start 100, end 300 and percentGone 0.25 give 150. timeFill is created only outside classic
	 * mode.
	 */
	public void updateTime(float percentGone) {
		timeFill.setY(startTimeFill.getYf() + (endTimeFill.getYf() - startTimeFill.getYf()) * percentGone);
	}
	
	public void updateBubbles(int count) {
		bubblesLabel.setText(Integer.toString(count));
		bubblesLabel.sizeToFit();
	}
	
	/**
	 * With animateWaterDrop, the bubble group runs for 1.2 s while the white overlay fades in at
	 * its end, and then the scene is told the level end finished. Without it the screen turns
	 * white at once and no callback runs.
	 */
	public void animateLevelEnd(boolean animateWaterDrop) {
		endLevelAnimationGroup.visible = true;
		endLevelWhite.visible = true;
		if (animateWaterDrop) {
			endLevelWhite.setOpacity(0.0f);
			endLevelAnimationGroup.beginLevelEndAnimation(LEVEL_END_TOTAL_TIME);
			endLevelWhite.addAction(new SequenceAction(
					new WaitAction(LEVEL_END_TOTAL_TIME - LEVEL_END_BUBBLES_LESS_TIME),
					new FadeToAction(LEVEL_END_BUBBLES_LESS_TIME, endLevelWhite, 1.0f),
					new WaitAction(LEVEL_END_SMALL_WAIT_TIME),
					new CallFunctionAction(new Runnable() {
						// The cast requires the HUD's parent to be a GameScene.
						public void run() {
							((GameScene)getParentNode()).levelEndAnimationFinished();
						}
					})
					));
		} else {
			// Show pure white immediately
			endLevelWhite.setOpacity(1.0f);
		}
	}
	
	/**
	 * The water wash starts one screen height above, waits 0.1 s, then slides to y = screen height
	 * over 1.1 s. The white overlay fades out in 0.2 s and waits 1.1 s. At about 1.3 s it hides
	 * the transition layers and, unless forBeginGame, notifies the scene.
	 */
	public void aniamteLevelStart(final boolean forBeginGame) {
		waterWashView.visible = true;
		waterWashView.setY(-Director.screenSize.height);
		// X is kept, so the wash moves straight down.
		tempPoint1.set(waterWashView.getX(), Director.screenSize.height);
		waterWashView.addAction(new SequenceAction(
				new WaitAction(0.1f),
				new MoveAction(1.1f, waterWashView, tempPoint1),
				new CommonAction.ChangeVisibilityAction(waterWashView)));
		endLevelAnimationGroup.beginLevelStartAnimation(1.1f);
		
		endLevelWhite.addAction(new SequenceAction(
				new FadeToAction(0.2f, endLevelWhite, 0.0f),
				new WaitAction(1.1f),
				new CallFunctionAction(new Runnable() {
					public void run() {
						if (!forBeginGame) {
							((GameScene)getParentNode()).levelStartAnimationFinished();
						}
						endLevelAnimationGroup.visible = false;
						endLevelWhite.visible = false;
					}
				})));
		
		// add 12-15 bubbles
		int bubbleCount = ABPApp.rand.nextInt(4) + 12;
		for (int x = 0; x < bubbleCount; x++) {
			Sprite bubble = new Sprite("levelstart_bubble.ctx");
			// Scale ranges from 0.2 to 0.7.
			float scale = ABPApp.rand.nextFloat() / 2 + 0.2f;
			// Start, middle and end X are each random across the HUD width.
			int xStart = ABPApp.rand.nextInt(getWidth());
			int xMid = ABPApp.rand.nextInt(getWidth());
			int xEnd = ABPApp.rand.nextInt(getWidth());
			bubble.setScale(scale);
			bubble.setPosition(xStart, getHeight());
			
			// Each bubble waits 0 to 0.5 s, then rises for 0.5 to 1.5 s from the bottom, through
			// half height, to the top, and is then removed.
			float startTime = ABPApp.rand.nextFloat() / 2.0f;
			float moveTime = 0.5f + ABPApp.rand.nextFloat();
			tempPoint1.set(xMid, getHeight() / 2);
			tempPoint2.set(xEnd, 0);
			bubble.addAction(new SequenceAction(
					new WaitAction(startTime),
					new MoveAction(moveTime, bubble, tempPoint1, tempPoint2, false),
					new CommonAction.RemoveFromParentAction(bubble)));
			
			addChild(bubble);
		}
	}
	
	/**
	 * Swaps the bar to its time-up image. yellowTimeFill switches it back.
	 */
	public void timerWarning() {
		timeFill.setImageName("timebar_fill_timeup.ctx");
	}
	
	/**
	 * The first call creates the overlays and fixes the banner position at that call's xCenter and
	 * yCenter. Later calls reuse them. Each call re-adds the nodes, clears leftover bubbles and
	 * fades both dark layers in over 0.3 s. The returned sequence is not run here: the caller must
	 * run it. It spawns bubbles 0.2 s before the banner finishes scaling in, then waits 1.5 s.
	 */
	public SequenceAction getDarkenAndShowLevelCompleteAction(int xCenter, int yCenter) {
		if (darkenAroundHourglass == null) {
			darkenAroundHourglass = new Sprite("darkscreen.ctx");
			darkenRestOfScreen = new View();
			darkenRestOfScreen.setBackgroundColor(new RGBAColor(0.0f, 0.0f, 0.0f, 0.8f));
			// The rest-of-screen layer starts at the dark sprite's right edge and covers the
			// remaining width at 80% black.
			darkenRestOfScreen.setX(darkenAroundHourglass.getWidth());
			darkenRestOfScreen.setWidth(Director.screenSize.width - darkenRestOfScreen.getX());
			darkenRestOfScreen.setHeight(Director.screenSize.height);
			levelCompleteSprite = new Sprite("levelcomplete.ctx");
			levelCompleteSprite.setAnchorPoint(0.5f, 0.5f);
			levelCompleteSprite.setPosition(xCenter, yCenter);
			levelCompleteGroup = new BubbleSpriteGroup("bubbles_atlas.atlas");
		}
		addChild(darkenAroundHourglass);
		addChild(darkenRestOfScreen);
		addChild(levelCompleteGroup);
		levelCompleteGroup.removeAllChildren();
		addChild(levelCompleteSprite);
		// The score title and hourglass stay visible above the darkening.
		bringChildToFront(scoreTitle);
		bringChildToFront(hourglassSprite);
		darkenAroundHourglass.setOpacity(0.0f);
		darkenRestOfScreen.setOpacity(0.0f);
		darkenAroundHourglass.addAction(new FadeToAction(0.3f, darkenAroundHourglass, 1.0f));
		darkenRestOfScreen.addAction(new FadeToAction(0.3f, darkenRestOfScreen, 1.0f));
		
		float animateTime;
		// 320×240 screens use the version that settles at 90% size.
		if (Director.screenSize.width == 320 && Director.screenSize.height == 240) {
			animateTime = animateInTo90Percent(levelCompleteSprite, 0.0f);
		} else {
			animateTime = animateIn(levelCompleteSprite, 0.0f);
		}
		return new SequenceAction(
				new WaitAction(animateTime - 0.2f),
				new CallFunctionAction(new Runnable() {
					public void run() {
						spawnLevelCompleteBubbles();
					}
				}),
				new WaitAction(1.5f)
				);
	}
	
	/**
	 * The dark layers fade out over 0.5 s and then detach. The banner shrinks away. The bubble
	 * group is detached at once, so bubbles still in flight vanish immediately.
	 */
	public void removeLevelComplete() {
		darkenAroundHourglass.addAction(new SequenceAction(new FadeToAction(0.5f, darkenAroundHourglass, 0.0f), new CommonAction.RemoveFromParentAction(darkenAroundHourglass)));
		darkenRestOfScreen.addAction(new SequenceAction(new FadeToAction(0.5f, darkenRestOfScreen, 0.0f), new CommonAction.RemoveFromParentAction(darkenRestOfScreen)));
		animateOut(levelCompleteSprite);
		levelCompleteGroup.removeFromParent();
	}
	
	/**
	 * Sets scale to 0 first so the sprite stays hidden during the delay, then scales through the
	 * three steps of SCALE_VALUES_TO_ONE. Returns the total duration including the delay, which
	 * the caller uses for timing.
	 */
	private float animateIn(Sprite sprite, float delay) {
		float scaleTimes[] = ABPApp.SCALE_TIME_SLOWER;
		float scaleValues[] = ABPApp.SCALE_VALUES_TO_ONE;
		
		sprite.setScale(0.0f, 0.0f);
		sprite.addAction(new SequenceAction(
				new WaitAction(delay),
				new ScaleAction(scaleTimes[0], sprite, scaleValues[0], scaleValues[1]),
				new ScaleAction(scaleTimes[1], sprite, scaleValues[1], scaleValues[2]),
				new ScaleAction(scaleTimes[2], sprite, scaleValues[2], scaleValues[3])
		));
		return scaleTimes[0] + scaleTimes[1] + scaleTimes[2] + delay;
	}
	
	/**
	 * Same timings as animateIn, but with fixed values: overshoot to 1.1, dip to 0.75, settle at
	 * 0.9.
	 */
	private float animateInTo90Percent(Sprite sprite, float delay) {
		float scaleTimes[] = ABPApp.SCALE_TIME_SLOWER;
		
		sprite.setScale(0.0f, 0.0f);
		sprite.addAction(new SequenceAction(
				new WaitAction(delay),
				new ScaleAction(scaleTimes[0], sprite, 0.0f, 1.1f),
				new ScaleAction(scaleTimes[1], sprite, 1.1f, 0.75f),
				new ScaleAction(scaleTimes[2], sprite, 0.75f, 0.9f)
		));
		return scaleTimes[0] + scaleTimes[1] + scaleTimes[2] + delay;
	}
	
	/**
	 * Starts from full size, runs the three SCALE_VALUES_TO_ZERO steps, then removes the sprite.
	 */
	private void animateOut(Sprite sprite) {
		float scaleTimes[] = ABPApp.SCALE_TIME_FASTER;
		float scaleValues[] = ABPApp.SCALE_VALUES_TO_ZERO;
		
		sprite.setScale(1.0f, 1.0f);
		sprite.addAction(new SequenceAction(
				new ScaleAction(scaleTimes[0], sprite, scaleValues[0], scaleValues[1]),
				new ScaleAction(scaleTimes[1], sprite, scaleValues[1], scaleValues[2]),
				new ScaleAction(scaleTimes[2], sprite, scaleValues[2], scaleValues[3]),
				new CommonAction.RemoveFromParentAction(sprite)
		));
	}
	
	private void spawnLevelCompleteBubbles() {
		// Add 35 bubbles around the circle
		for (int x = 0; x < BUBBLES_FOR_LEVEL_COMPLETE; x++) {
			// Randomize subtly
			double angle = 2 * Math.PI * x / BUBBLES_FOR_LEVEL_COMPLETE + (ABPApp.rand.nextFloat() - 0.5f) / 1.0;
			// Scale ranges from 0.5 to 1.5.
			float scale = ABPApp.rand.nextFloat() + 0.5f;
			
			AtlasSprite sprite = new AtlasSprite("basic_bubble.png", levelCompleteGroup);
			sprite.setAnchorPoint(0.5f, 0.5f);
			sprite.setScale(scale, scale);
			sprite.setPosition(levelCompleteSprite.getX(), levelCompleteSprite.getY());
			// Start it towards the edge of the levelCompleteSprite
			int startX = (int)(sprite.getX() + levelCompleteSprite.getWidth() * 3.0 / 4.0 * Math.sin(angle));
			int endX = startX;
			// When |sin| > 0.75, the end X is pulled in to half the width. For angle π/2 that
			// moves it from center + 0.75W to center + 0.5W.
			if (Math.abs(Math.sin(angle)) > 0.75) {
				// If this goes outside the circle, limit it so it doesn't
				endX = (int)(sprite.getX() + levelCompleteSprite.getWidth() * Math.sin(angle) / 2.0);
			}
			int startY = (int)(sprite.getY() + -levelCompleteSprite.getWidth() * Math.cos(angle));
			// Always end just off the screen
			int endY = (int)-sprite.getHeight();
			
			tempPoint1.set(startX, startY);
			tempPoint2.set(endX, endY);
			// Duration is 1.5 - cos/3 plus up to 0.5 s. Angle 0 gives about 1.17–1.67 s, and angle
			// π gives about 1.83–2.33 s, so lower starts travel longer to the top.
			float slideTime = (float)(1.5 - Math.cos(angle) / 3.0 + ABPApp.rand.nextFloat() / 2.0);
			sprite.addAction(new SequenceAction(
					new WaitAction(ABPApp.rand.nextFloat() / 5.0f),
					new MoveAction(slideTime, sprite, tempPoint1, tempPoint2, false),
					new CommonAction.RemoveFromParentAction(sprite)));
		}
	}
	
	public void yellowTimeFill() {
		timeFill.setImageName("timebar_fill.ctx");
	}
	
	public View getBubbleLeftLabel() {
		return bubblesLabel;
	}
	
	/**
	 * Returns the hourglass in every mode, though classic mode never adds it to the HUD.
	 */
	public View getTimerSprite() {
		return hourglassSprite;
	}
}
