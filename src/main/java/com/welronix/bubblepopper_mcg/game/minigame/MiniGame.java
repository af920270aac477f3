/*
 * Base view for timed bonus mini-games shown over a GameScene. The constructor builds the flashing
 * edge lights and the pause, play and main-menu buttons, and leaves input off and paused set until
 * startGame runs; animateIn(String) plays the intro texts and brings in the pause button. Each
 * frame, updateTimer counts down while input is on, and at zero finishMiniGame shows an end text,
 * runs animateOutPieces and calls gameScene.miniGameDone three seconds later. The buttons are
 * children of the game scene, not of this view. Saving writes points, timer, game-over flag and
 * combo level in a fixed order; prepareForLoad and prepareToResume rebuild and re-attach a game.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.system.AnchorAlignment;
import com.welronix.system.ConcreteFont;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedSavable;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.RotationAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.AtlasSpriteGroup;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.Vector;

public abstract class MiniGame extends View implements Button.Listener, OrderedSavable {
	/**
	 * Only added as a child of this view by initWithStateLoader; the constructor just creates it.
	 */
	protected AtlasSpriteGroup bubblesGroup;
	/**
	 * Seconds left, counted down by updateTimer and saved as text so it reloads exactly.
	 */
	protected float timerValue;
	private GameScene gameScene;
	private boolean paused;
	private boolean inGameOver;
	private boolean playedTimeWarningSound;
	
	protected int points;
	/**
	 * Combo multiplier level, kept in the range 1 to 5 by incrementCombo and resetCombo.
	 */
	private int comboLevel;
	
	protected Vector<Sprite> topLights;
	protected Vector<Sprite> leftLights;
	
	protected Label scoreLabel;
	protected Label timeLabel;
	
	private Button playButton;
	private Button mainMenuButton;
	
	/**
	 * Used by prepareForLoad, so gameScene and the buttons stay null until prepareToResume builds
	 * them.
	 */
	protected MiniGame() {
	}
	
	public MiniGame(GameScene gameParent, boolean top, boolean left) {
		gameScene = gameParent;
		points = 0;
		comboLevel = 1;
		timerValue = 20.0f;
		inGameOver = false;
				
        // Input stays off, so updateTimer does nothing until startGame enables it.
        setInteractionEnabled(false);
        addLights(top, left);
        bubblesGroup = new AtlasSpriteGroup("bubbles_atlas.atlas");
        // Starts paused; startGame clears this, which pauseOrResumeMiniGame relies on to decide
        // which way to toggle.
        paused = true;
        playedTimeWarningSound = false;
        
        pauseButton = new Button("ui.Button.PauseMinigame", true);
        playButton = new Button("ui.Button.Play", true);
        mainMenuButton = new Button("ui.Button.MainMenu", true);
        
        pauseButton.setAlterImageOnDisabled(false);
        playButton.setAlterImageOnDisabled(false);
        mainMenuButton.setAlterImageOnDisabled(false);
        
        pauseButton.addListener(this);
        playButton.addListener(this);
        mainMenuButton.addListener(this);
	}
	
	protected void startGame() {
		setInteractionEnabled(true);
		paused = false;
	}
	
	public int getPoints() {
		return points;
	}
	
	/**
	 * With a null scene, prepareToResume takes its rebuild branch and creates fresh buttons.
	 */
	public void setGameSceneNull() {
		gameScene = null;
	}
	
	protected void finishMiniGame() {
		// The flag makes repeated calls harmless; only the first builds the end text and schedules
		// miniGameDone.
		if (inGameOver == false) {
			inGameOver = true;
			setInteractionEnabled(false);
			// Staggers the two buttons by position times 0.1 s, so the pause button goes at once
			// and the main-menu button after 0.4 s.
			animateOut(pauseButton, true, 0);
			animateOut(mainMenuButton, true, 4);
							
			boolean scaleDownEndLabel = false;
			View endSprite = null;
			
			// Every branch leaves endSprite set: English uses an image, other languages use a
			// Label, and MatchingGame swaps in its own game-over text and plays the fail sound.
			if (ABPApp.getABPApp().isEnglish) endSprite = new Sprite("text_time.ctx");
			
			if (this instanceof MatchingGame) {
				if (ABPApp.getABPApp().isEnglish){	
					endSprite = new Sprite("text_minigameover.ctx");
				}else{
					endSprite = new Label(Strings.getString("MINI_GAME_OVER_NE_STR"));
					((Label) endSprite).setFont(ConcreteFont.getFont("happy_big_font"));
					endSprite.sizeToFit();
					if(endSprite.getWidth() > Director.screenSize.width){
						// On a 320x240 screen the label is widened to 320/0.8 = 400 and the scale
						// action below ends at 0.8, so it wraps at 400 but shows 320 wide.
						if (Director.screenSize.width == 320 && Director.screenSize.height == 240){
							scaleDownEndLabel = true;
							endSprite.setWidth(Director.screenSize.width/0.8f);
						}else{
							endSprite.setWidth(Director.screenSize.width);
						}
						((Label) endSprite).setWraps(true);
						((Label) endSprite).setAlignment(AnchorAlignment.CENTER);
					}
				}
				
				Sound.getSoundNamed("failz.ogg").play();
			}else if (ABPApp.getABPApp().isEnglish == false){			
				endSprite = new Label(Strings.getString("TIME_UP_NE_STR"));
				((Label) endSprite).setFont(ConcreteFont.getFont("happy_big_font"));
				endSprite.sizeToFit();
				if(endSprite.getWidth() > Director.screenSize.width){
					if (Director.screenSize.width == 320 && Director.screenSize.height == 240){
						scaleDownEndLabel = true;
						endSprite.setWidth(Director.screenSize.width/0.8f);
					}else{
						endSprite.setWidth(Director.screenSize.width);
					}
					((Label) endSprite).setWraps(true);
					((Label) endSprite).setAlignment(AnchorAlignment.CENTER);
				}
			}
			
			endSprite.setAnchorPoint(0.5f, 0.5f);
			endSprite.setPosition(getWidth() / 2, getHeight() / 2);
			endSprite.setScale(0.5f);
			endSprite.setOpacity(0f);
			
			// Added to the scene rather than this view, so the text survives while the mini game
			// animates out.
			gameScene.addChild(endSprite);
			// Grows from 0.5 while rotating and fading in, then fades out and removes itself.
			endSprite.addAction(new SequenceAction(new CompositeAction(new ScaleAction(2.5f, endSprite, 0.5f, (scaleDownEndLabel==false ? 1f : 0.8f)),
					new RotationAction(endSprite, new float[][]{{0.5235988f, 0f}}, 2f), new FadeToAction(1f, endSprite, 1f)),
					new FadeToAction(0.5f, endSprite, 0f), new CommonAction.RemoveFromParentAction(endSprite)));
			
			animateOutPieces();
			
			// The 3 s wait gives the end text and pieces time to animate before the scene takes
			// over.
			addAction(new SequenceAction(new WaitAction(3f), new CallFunctionAction(new Runnable() { public void run() { gameScene.miniGameDone(); } } )));
		}
	}
	
	public void updateTimer(float dt) {
		// Input is off while paused and after game over, so the clock freezes in both states.
		if (isInteractionEnabled() && hasTimer()) {
			timerValue -= dt;
			// The warning sound plays once per run, guarded by playedTimeWarningSound.
			if (timerValue <= 3 && !playedTimeWarningSound) { playedTimeWarningSound = true; Sound.getSoundNamed("time_upz.ogg").play(); }
			
			// Truncates toward zero, so 7.6 s shows as ":07" and 12.3 s as ":12".
			int timeAsInt = (int) timerValue;
			timeLabel.setText(":" + (timeAsInt < 10 ? "0" : "") + timeAsInt);
			timeLabel.sizeToFit();
			
			// timerWarning is called a single time, the first frame the clock drops below 10 s.
			if (timerValue < 10.0f && !changedTimerFont) { changedTimerFont = true; timerWarning(); }
			
			if (timerValue <= 0.0f) finishMiniGame();
		}
	}
	
	/**
	 * Subclasses return false to stop the countdown entirely.
	 */
	protected boolean hasTimer() { return true; }
	
	protected void updateScore() {
		scoreLabel.setText(Integer.toString(points));
		scoreLabel.sizeToFit();
	}
	
	protected int getComboLevel() {
		return comboLevel;
	}
	
	/**
	 * Caps at 5: calling this at level 5 leaves it at 5.
	 */
	protected void incrementCombo() {
		comboLevel++;
		if (comboLevel > 5) comboLevel = 5;
	}
		
	protected void resetCombo() {
		comboLevel = 1;
	}	
	
	/**
	 * Lights are laid out along the top edge and/or left edge, each step being 1.25 times the
	 * first light's size; a light whose step passes the screen edge is removed again.
	 */
	protected void addLights(boolean top, boolean left) {
		int i;
		
		if (top) {
			i = 0;
			int j = 0;
			int w = 0;
			
			topLights = new Vector<Sprite>();
			while (i < Director.screenSize.width) {
				// Every second light (odd j) is shrunk to half size around its centre.
				Sprite light = addLight(i, 0, false, false, j++ % 2 == 1);
				
				// The step is fixed from the first light only, e.g. a 20 px light gives 25 px
				// steps.
				if (w == 0) w = (int) (light.getWidth() * 1.25);
				i += w;
				// With a 320 px width and 25 px steps, the light at 300 pushes i to 325 and is
				// dropped, leaving 12 lights from 0 to 275.
				if (i > Director.screenSize.width) removeChild(light);
				else topLights.addElement(light);
			}
		}
		if (left) {
			i = 0;
			int j = 0;
			int h = 0;
			
			leftLights = new Vector<Sprite>();
			while (i < Director.screenSize.height) {
				Sprite light = addLight(0, i, false, false, j++ % 2 == 1);
				
				if (h == 0) h = (int) (light.getHeight() * 1.25);
				i += h;
				if (i > Director.screenSize.height) removeChild(light);
				else leftLights.addElement(light);
			}
		}
	}
	
	/**
	 * Builds an off-light sprite with an on-light child that blinks forever, adds it to this view
	 * hidden, and returns it for the caller to keep or remove.
	 */
	private Sprite addLight(int x, int y, boolean fromRight, boolean fromTop, boolean shrink) {
		Sprite light = new Sprite("minigame_light_off.ctx");
		Sprite flash = new Sprite("minigame_light_on.ctx");
	
		flash.setOpacity(0f);
		// A random start delay below 1 s keeps the lights from blinking in step; each blink is 0.5
		// s in and 0.5 s out.
		flash.addAction(new SequenceAction(new WaitAction(ABPApp.rand.nextFloat()), new RepeatForeverAction(new SequenceAction(
				new FadeToAction(0.5f, flash, 1f), new FadeToAction(0.5f, flash, 0f)))));
		
		light.addChild(flash);
		addChild(light);
		
		// fromRight and fromTop shift the light back by its own size so x or y marks its far edge.
		light.setPosition(x - (fromRight ? light.getWidth() : 0), y - (fromTop ? light.getHeight() : 0));
		// Hidden until animateIn or showLights reveals it.
		light.setVisible(false);
		
		if (shrink) {
			light.setAnchorPoint(0.5f, 0.5f);
			light.setScale(0.5f, 0.5f);
			flash.setAnchorPoint(0.5f, 0.5f);
			flash.setScale(0.5f, 0.5f);
		}
		
		return light;
	}
	
	/**
	 * Reveals the lights one by one, shows a bonus banner then the given text, and sets up the
	 * buttons; the argument is an image name in English and the label text otherwise.
	 */
	public void animateIn(String bonusTextImageName) {
		// Lights
		if (topLights != null) {
			// Lights appear 0.5 s after the call and then every 0.1 s, e.g. the fourth light at
			// 0.8 s.
			for (int i=0; i<topLights.size(); i++) {
				Sprite light = topLights.elementAt(i);
				light.addAction(new SequenceAction(new WaitAction(0.5f + (0.1f * i)), new CommonAction.ChangeVisibilityAction(light, true)));
			}
		}
		if (leftLights != null) {
			for (int i=0; i<leftLights.size(); i++) {
				Sprite light = leftLights.elementAt(i);
				light.addAction(new SequenceAction(new WaitAction(0.5f + (0.1f * i)), new CommonAction.ChangeVisibilityAction(light, true)));
			}
		}
		
		boolean scaleDownBonusLabel = false;
		View bonusSprite;
		
		if (ABPApp.getABPApp().isEnglish) bonusSprite = new Sprite("text_bonustime.ctx");
		else{			
			bonusSprite = new Label(Strings.getString("BONUS_TIME_NE_STR"));
			((Label) bonusSprite).setFont(ConcreteFont.getFont("happy_big_font"));
			bonusSprite.sizeToFit();
			if(bonusSprite.getWidth() > Director.screenSize.width){
				if (Director.screenSize.width == 320 && Director.screenSize.height == 240){
					scaleDownBonusLabel = true;
					bonusSprite.setWidth(Director.screenSize.width/0.8f);
				}else{
					bonusSprite.setWidth(Director.screenSize.width);
				}
				((Label) bonusSprite).setWraps(true);
				((Label) bonusSprite).setAlignment(AnchorAlignment.CENTER);
			}
		}
		
		bonusSprite.setAnchorPoint(0.5f, 0.5f);
		bonusSprite.setPosition(getWidth() / 2, getHeight() / 2);
		bonusSprite.setScale(0.5f);
		bonusSprite.setOpacity(0f);
		
		boolean scaleDownPieceLabel = false;
		View pieceSprite = null;
		
		// The same string serves as an image name or as label text, depending on language.
		if (ABPApp.getABPApp().isEnglish) pieceSprite = new Sprite(bonusTextImageName);
		else{			
			pieceSprite = new Label(bonusTextImageName);
			((Label) pieceSprite).setFont(ConcreteFont.getFont("happy_big_font"));
			pieceSprite.sizeToFit();
			if(pieceSprite.getWidth() > Director.screenSize.width){
				if (Director.screenSize.width == 320 && Director.screenSize.height == 240){
					scaleDownPieceLabel = true;	
					pieceSprite.setWidth(Director.screenSize.width/0.8f);
				}else{
					pieceSprite.setWidth(Director.screenSize.width);
				}
				((Label) pieceSprite).setWraps(true);
				((Label) pieceSprite).setAlignment(AnchorAlignment.CENTER);
			}
		}
		
		pieceSprite.setAnchorPoint(0.5f, 0.5f);
		pieceSprite.setPosition(getWidth() / 2, getHeight() / 2);
		pieceSprite.setScale(0.5f);
		pieceSprite.setOpacity(0f);
		
		// The bonus banner turns one way; the second text waits 0.75 s and turns the other way, so
		// they appear in turn.
		bonusSprite.addAction(new SequenceAction(new CompositeAction(
				new ScaleAction(0.75f, bonusSprite, 0.5f, (scaleDownBonusLabel==false ? 1f : 0.8f)),
				new RotationAction(bonusSprite, new float[][]{{0.5235988f, 0f}}, 0.5f), new FadeToAction(0.5f, bonusSprite, 1f)),
				new FadeToAction(0.5f, bonusSprite, 0f), new CommonAction.RemoveFromParentAction(bonusSprite)));
		
		pieceSprite.addAction(new SequenceAction(new WaitAction(0.75f), new CompositeAction(
				new ScaleAction(0.75f, pieceSprite, 0.5f, (scaleDownPieceLabel==false ? 1f : 0.8f)),
				new RotationAction(pieceSprite, new float[][]{{-0.5235988f, 0f}}, 0.55f), new FadeToAction(0.5f, pieceSprite, 1f)),
				new FadeToAction(0.5f, pieceSprite, 0f), new CommonAction.RemoveFromParentAction(pieceSprite)));
		
		addChild(bonusSprite);
		addChild(pieceSprite);
		
		// Position the pause button
		if (this instanceof MatchingGame || this instanceof ShootingGame) {
			// Pause button placement comes from layout data and depends on the subclass.
			pauseButton.setPosition(Layout.getDefaultProperties().getChildDictionary("app.game.MiniGame", false).getPoint("upperLeftPausePos"));
		} else {
			pauseButton.setPosition(Layout.getDefaultProperties().getChildDictionary("app.game.MiniGame", false).getPoint("underComboPausePos"));
		}
		
		// Pause/Resume and Main Menu buttons
		playButton.setPosition(Director.screenSize.width / 2 + playButton.getWidth() / 2, Director.screenSize.height / 2 + playButton.getHeight() / 2);
		// Play sits right of centre and main menu left of it; both use center anchors set just
		// below.
		mainMenuButton.setPosition(Director.screenSize.width / 2 - mainMenuButton.getWidth() * 3/2, Director.screenSize.height / 2 + playButton.getHeight() / 2);
		
		pauseButton.setAnchorPoint(0.5f, 0.5f);
		playButton.setAnchorPoint(0.5f, 0.5f);
		mainMenuButton.setAnchorPoint(0.5f, 0.5f);
		
		// Position 8 delays the pause button's entrance by 0.8 s.
		animateIn(pauseButton, true, 8);
	}
	
	public abstract void animateIn();
	protected abstract void animateOutPieces();
	
	/*
	 * There's a pause button that can be pressed to pause
	 * the game after it has started. Also puts up the resume button
	 * and main menu button.
	 */
	private Button pauseButton;
	/**
	 * Toggles between play and pause: pausing stops the scene, swaps the pause button for play and
	 * main menu, and stops updates; resuming reverses each step.
	 */
	public void pauseOrResumeMiniGame() {
		if (paused) {
			gameScene.unpauseForMiniGame();
			setInteractionEnabled(true);
			animateOut(playButton, true, 0);
			animateIn(pauseButton, true, 1);
			animateOut(mainMenuButton, true, 0);
			setNeedsUpdates(true);
		} else {
			gameScene.pauseForMiniGame();
			animateOut(pauseButton, true, 0);
			animateIn(playButton, true, 1);
			animateIn(mainMenuButton, true, 1);
			setInteractionEnabled(false);
			setNeedsUpdates(false);
		}
		
		// Flipped last because both branches decide their work from the old value.
		paused = !paused;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	/**
	 * Forces the paused state with no animation, so the buttons appear at once; does nothing if
	 * already paused.
	 */
	public void ensurePausedForResume() {
		if (!paused) {
			gameScene.pauseForMiniGame();
			setInteractionEnabled(false);
			setNeedsUpdates(false);
			paused = true;
			
			animateOut(pauseButton, false, 0);
			animateIn(playButton, false, 0);
			animateIn(mainMenuButton, false, 0);
		}
	}
	
	public void buttonClicked(Button button) {
		// The cheat flag makes every button click, main menu included, do nothing.
		if (ABPApp.cheatNoPauseButton) return;
		
		if (button == pauseButton || button == playButton) { pauseOrResumeMiniGame(); }
		else {
			// Leaving the mini game back to the main menu
			ensurePausedForResume();
			// Pausing first stops timer updates before the scene is left.
			gameScene.leaveGameScene(true);
		}
	}
	
	/**
	 * Adds the button to the scene and either scales it up from zero in three timed steps after
	 * position times 0.1 s, enabling it at the end, or shows it at full size at once.
	 */
	private void animateIn(Button button, boolean animateIn, int position) {
		if (animateIn) {
			button.setInteractionEnabled(false);
			float[] times = ABPApp.SCALE_TIME_SLOWER;
			float[] scales = ABPApp.SCALE_VALUES_TO_ONE;
			
			gameScene.addChild(button);
			button.setScale(0f,0f);
			// Input on the button stays off until the scale-up finishes, so it can't be pressed
			// mid-animation.
			button.addAction(new SequenceAction(new WaitAction(position * 0.1f),
					new ScaleAction(times[0], button, scales[0], scales[1]), new ScaleAction(times[1], button, scales[1], scales[2]), new ScaleAction(times[2], button, scales[2], scales[3]),
					new CommonAction.ChangeEnabledAction(button, true)));
		} else {
			button.setInteractionEnabled(true);
			gameScene.addChild(button);
			button.setScale(1.0f, 1.0f);
			button.visible = true;
		}
	}
	
	/**
	 * Disables the button, then either scales it to zero and removes it from its parent, or
	 * removes it from the scene at once.
	 */
	private void animateOut(Button button, boolean animateOut, int position) {
		if (animateOut) {
			button.setInteractionEnabled(false);
			float[] times = ABPApp.SCALE_TIME_FASTER;
			float[] scales = ABPApp.SCALE_VALUES_TO_ZERO;
			
			button.setScale(1f, 1f);			
			button.addAction(new SequenceAction(new WaitAction(position * 0.1f), new ScaleAction(times[0], button, scales[0], scales[1]), new ScaleAction(times[1], button, scales[1], scales[2]),
					new ScaleAction(times[2], button, scales[2], scales[3]), new CommonAction.RemoveFromParentAction(button)));
		} else {
			gameScene.removeChild(button);
		}
	}
	
	/**
	 * Maps a saved type byte to a new instance: 0 PoppingGame, 1 CatchingGame, 2 ShootingGame, any
	 * other value MatchingGame.
	 */
	public static MiniGame prepareForLoad(byte type) {
		return (type == 0 ? new PoppingGame() : (type == 1 ? new CatchingGame() : (type == 2 ? new ShootingGame() : new MatchingGame())));
	}
	
	/**
	 * Re-attaches the game to a scene in the running state. If a scene was already set, the
	 * existing buttons are detached and only the pause button is put back; otherwise the buttons
	 * are built and placed from scratch.
	 */
	public void prepareToResume(GameScene scene) {		
		if (gameScene != null) {
			gameScene = scene;
			playButton.removeFromParent();
			mainMenuButton.removeFromParent();
			pauseButton.removeFromParent();
			animateIn(pauseButton, false, 0); // Add the pause button
			paused = false;
			// Cleared so the time warning can sound again in the resumed run.
			playedTimeWarningSound = false;
			gameScene.unpauseForMiniGame();
			setInteractionEnabled(true);
			setNeedsUpdates(true);
		} else {
			// This branch follows the no-argument constructor or setGameSceneNull, when the
			// buttons may not exist.
			gameScene = scene;
			paused = false;
			playedTimeWarningSound = false;
			
			pauseButton = new Button("ui.Button.PauseMinigame", true);
			playButton = new Button("ui.Button.Play", true);
			mainMenuButton = new Button("ui.Button.MainMenu", true);
	        
	        pauseButton.setAlterImageOnDisabled(false);
	        playButton.setAlterImageOnDisabled(false);
	        mainMenuButton.setAlterImageOnDisabled(false);
	        
	        pauseButton.addListener(this);
	        playButton.addListener(this);
	        mainMenuButton.addListener(this);
	        
			// Position the pause button
			if (this instanceof MatchingGame || this instanceof ShootingGame) {
				pauseButton.setPosition(Layout.getDefaultProperties().getChildDictionary("app.game.MiniGame", false).getPoint("upperLeftPausePos"));
			} else {
				pauseButton.setPosition(Layout.getDefaultProperties().getChildDictionary("app.game.MiniGame", false).getPoint("underComboPausePos"));
			}
	        
			// Pause/Resume and Main Menu buttons
			playButton.setPosition(Director.screenSize.width / 2 + playButton.getWidth() / 2, Director.screenSize.height / 2 - playButton.getHeight() / 2);
			// Placed the same way as in animateIn(String) but with the vertical offset subtracted.
			mainMenuButton.setPosition(Director.screenSize.width / 2 - mainMenuButton.getWidth() * 3/2, Director.screenSize.height / 2 - playButton.getHeight() / 2);
			
			pauseButton.setAnchorPoint(0.5f, 0.5f);
			playButton.setAnchorPoint(0.5f, 0.5f);
			mainMenuButton.setAnchorPoint(0.5f, 0.5f);
			
	        // Shown at once, without animation, since play resumes straight away.
	        animateIn(pauseButton, false, 0);
		}
	}
	
	/**
	 * Reads fields in the order saveState writes them; changing either order breaks loading of
	 * existing saves.
	 */
	public void initWithStateLoader(OrderedStateLoader loader) throws StateSaverException {
		points = loader.readInt();
		// Stored as text and parsed back, which reproduces the float exactly.
		timerValue = Float.parseFloat(loader.readString());
		inGameOver = loader.readBoolean();
		comboLevel = loader.readInt();
        bubblesGroup = new AtlasSpriteGroup("bubbles_atlas.atlas");
        addChild(bubblesGroup);
	}
	
	/**
	 * Writes points, timer as text, game-over flag, then combo level; subclasses saving more must
	 * keep this prefix intact.
	 */
	public void saveState(OrderedStateSaver saver) {
		saver.write(points);
		saver.write(Float.toString(timerValue));
		saver.write(inGameOver);
		saver.write(comboLevel);
	}
	
	public boolean isGameOver() { return inGameOver; }
	
	/**
	 * Shows every light at once, without the staggered timing of animateIn.
	 */
	protected void showLights() {
		if (topLights != null) {
			for (int i=0; i<topLights.size(); i++) {
				Sprite light = topLights.elementAt(i);
				light.visible = true;
			}
		}
		
		if (leftLights != null) {
			for (int i=0; i<leftLights.size(); i++) {
				Sprite light = leftLights.elementAt(i);
				light.visible = true;
			}
		}
	}
	
	/**
	 * The byte saved here must match the mapping in prepareForLoad.
	 */
	public abstract byte getTypeForSaving();
	
	/**
	 * Shared scratch objects for subclasses; they are static, so every instance uses the same
	 * ones.
	 */
	protected static Point tempPoint = new Point.Int(0, 0);
	protected static Point tempPoint2 = new Point.Int(0, 0);
	protected static Rect tempRect = new Rect.Int(0, 0, 0, 0);
	/**
	 * Set once by updateTimer so timerWarning runs only once.
	 */
	private boolean changedTimerFont = false;
	protected abstract void timerWarning();
}
