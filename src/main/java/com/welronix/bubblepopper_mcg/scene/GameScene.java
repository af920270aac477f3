/*
 * Runs one play session: it hosts a GameBoard, builds its background, HUD, pause overlay and
 * buttons, and passes the board's score, level, timer and bubble updates on to the HUD. Pausing
 * shows a darkened overlay and swaps the pause button for animated play and main-menu buttons. At
 * most one mini-game is held in miniGame; spawnMiniGame hides and pauses the board, and
 * miniGameDone restores it and adds the mini-game's points. When the scene goes away, the board,
 * with any running mini-game attached, is stored and saved through ABPApp, or cleared once the
 * game is over. A shown tutorial popup has first claim on touches and on the escape and menu keys,
 * and the ad view is hidden whenever a mini-game is up.
 */
package com.welronix.bubblepopper_mcg.scene;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.bubblepopper_mcg.game.HUD;
import com.welronix.bubblepopper_mcg.game.minigame.CatchingGame;
import com.welronix.bubblepopper_mcg.game.minigame.MatchingGame;
import com.welronix.bubblepopper_mcg.game.minigame.MiniGame;
import com.welronix.bubblepopper_mcg.game.minigame.PoppingGame;
import com.welronix.bubblepopper_mcg.game.minigame.ShootingGame;
import com.welronix.bubblepopper_mcg.game.statistics.Statistics;
import com.welronix.bubblepopper_mcg.game.tutorial.PopupMessage;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.AtlasSprite;
import com.welronix.ui.node.AtlasSpriteGroup;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.Vector;

/**
 * Implements Button.Listener so that buttonClicked receives clicks from the pause, play and
 * main-menu buttons.
 */
public class GameScene extends Scene implements Button.Listener
{
	/**
	 * Non-null only while a mini-game is on screen; update, the key handlers and the appear
	 * callbacks branch on it.
	 */
	private MiniGame miniGame;
	private GameBoard game;
	/**
	 * True when built from an existing GameBoard; it is passed to beginGame and lets
	 * sceneDidAppear re-enable a loaded mini-game.
	 */
	private boolean fromResume;
	
	private HUD hud;
	private Button pauseButton, playButton, mainMenuButton;
	private Sprite pauseMenuText;
	/**
	 * Besides dimming the screen, its visible flag is read by sceneDidAppear: while it is set, the
	 * board is not begun.
	 */
	private View darkenBackground;
	
	/**
	 * Non-null while a tutorial popup is up; resumeForTutorial clears it.
	 */
	private PopupMessage tutorial;
	
	private AtlasSpriteGroup classicLevelClearGroup;
	
	/**
	 * Shared scratch point, set to each bubble's target just before its MoveAction is built.
	 */
	private static Point tempPoint = new Point.Int(0, 0);
	
	private static final float FLASH_WAIT_TIME = .5f, FLASH_MOVE_TIME = .5f;
	/**
	 * Bubbles in the classic clear burst, spread evenly around a circle: 20 gives one every 18
	 * degrees before jitter.
	 */
	private static final int BUBBLES_FOR_LEVEL_COMPLETE = 20;
	
	public GameScene(byte gameType, byte difficulty)
	{
		// Creates a new game and then sets up the node
		game = GameBoard.createNewGame(gameType, difficulty, this);
		setupNode();
		fromResume = false;
	}
	
	/**
	 * Used for a resumed game; the board is attached to this scene only after setupNode has added
	 * it as a child.
	 */
	public GameScene(GameBoard currentGame)
	{
		game = currentGame;
		setupNode();
		game.setGameScene(this);
		fromResume = true;
	}

	@Override
	public void update(float dt) {
		super.update(dt);
		game.updateTimer(dt);
		if(miniGame != null) miniGame.updateTimer(dt);
	}
	
	/**
	 * Children are added in back-to-front order: background, board, HUD, overlay, pause text,
	 * pause button. The play and main-menu buttons are created but only added later by animateIn
	 * or ensureGamePausedForResume.
	 */
	private void setupNode()
	{
		LayoutDictionary gameDict = Layout.getDefaultProperties().getChildDictionary("app.game.Scene", false);
		
		View bg = new View();
		bg.setSize(getSize());
		// Any game type other than classic or timed falls through to the third colour.
		if(game.getGameType() == GameBoard.CLASSIC_TYPE) bg.setBackgroundColor(new RGBAColor(0x0f435a));
		else if(game.getGameType() == GameBoard.TIMED_TYPE) bg.setBackgroundColor(new RGBAColor(0x4e1f54));
		else bg.setBackgroundColor(new RGBAColor(0x3166));
		addChild(bg);
		
		addChild(game);
		// Boards using smaller bubbles take their own layout position.
		if(game.getSmallerBubbles())
			game.setPosition(gameDict.getPoint("boardPositionHard"));
		else game.setPosition(gameDict.getPoint("boardPosition"));
		
		hud = new HUD(game.getGameType());
		Point pauseButtonPosition = gameDict.getPoint("pauseButtonPosition");
		
		darkenBackground = new View();
		darkenBackground.setSize(getSize());
		darkenBackground.setBackgroundColor(new RGBAColor(0f, 0f, 0f, .8f));
		pauseMenuText = new Sprite("text_pause.ctx");
		darkenBackground.visible = false;
		pauseMenuText.visible = false;
		
		pauseButton = new Button("ui.Button.Pause", true);
		pauseButton.setPosition(pauseButtonPosition);
		playButton = new Button("ui.Button.Play", true);
		// Once the anchor is centred, play sits just right of centre and main menu one button
		// width left of centre. With a 480-wide screen and 100-wide buttons, play spans 240..340
		// and main menu spans 40..140.
		playButton.setPosition(Director.screenSize.width/2+playButton.getWidth()/2, Director.screenSize.height/2+playButton.getHeight()/2);
		mainMenuButton = new Button("ui.Button.MainMenu", true);
		mainMenuButton.setPosition(Director.screenSize.width/2-(mainMenuButton.getWidth()*3/2), Director.screenSize.height/2+playButton.getHeight()/2);
		
		pauseButton.setAlterImageOnDisabled(false);
		playButton.setAlterImageOnDisabled(false);
		mainMenuButton.setAlterImageOnDisabled(false);
		
		pauseButton.addListener(this);
		playButton.addListener(this);
		mainMenuButton.addListener(this);
		
		addChild(hud);
		addChild(darkenBackground);
		addChild(pauseMenuText);
		addChild(pauseButton);
		
		pauseButton.setAnchorPoint(.5f, .5f);
		playButton.setAnchorPoint(.5f, .5f);
		mainMenuButton.setAnchorPoint(.5f, .5f);
		
		// Prime the HUD with the board's current values, so a resumed game shows its saved state
		// at once.
		updateLevel(game.getHumanReadableLevel());
		updateScore(game.getScore());
		// The timer is only shown for timed boards.
		if(game.isTimed()) updateTime(game.getTimePercentDone());
		updateBubbles(game.getBubblesLeft());
	}
	
	@Override
	public void pause()
	{
	}

	@Override
	public void resume()
	{
	}
	
	@Override
	public void sceneWillAppear(boolean isTransition)
	{
		// The board is held paused until sceneDidAppear decides whether to begin it.
		game.pauseGame();
	}
	
	@Override
	public void sceneDidAppear(boolean isTransition)
	{
		// Only a mini-game restored by a resume needs its input switched back on here.
		if(miniGame != null && fromResume) miniGame.setInteractionEnabled(true);
		// A visible overlay means either a loaded mini-game or a pause is showing, so the board is
		// not started.
		if(!darkenBackground.visible) game.beginGame(fromResume);
		if(miniGame == null) makeAdVisible();
	}
	
	@Override
	public void sceneWillDisappear(boolean isTransition)
	{
		makeAdDisappear();
	}
	
	public void buttonClicked(Button which)
	{
		// The pause button does nothing while a tutorial is shown or while
		// ABPApp.cheatNoPauseButton is set.
		if(which == pauseButton && !ABPApp.cheatNoPauseButton)
		{
			if(tutorial == null)
			{
				game.pauseGame();
				game.setInteractionEnabled(false);
				darkenBackground.visible = true;
				// Centred horizontally, with y offset from the play button's y by the button's
				// height plus the text's own height.
				pauseMenuText.setPosition(Director.screenSize.width/2 - pauseMenuText.getWidth()/2, playButton.getY()-playButton.getHeight()-pauseMenuText.getHeight());
				pauseMenuText.visible = true;
				
				// Play and main menu scale in after 0.3 s while the pause button scales out at
				// once.
				animateButtons(true, 0.3f, 0.3f, 0);
			}
		}
		else if(which == playButton)
		{
			// The overlay is cleared after 0.3 s, matching the pause button's delayed scale-in
			// below, while play and main menu scale out at once.
			addAction(new SequenceAction(
					new WaitAction(0.3f),
					new CallFunctionAction(new Runnable() {
						public void run() {
							game.resumeGame();
							game.setInteractionEnabled(true);
							darkenBackground.visible = false;
							pauseMenuText.visible = false;
						}
					})
			));
			
			animateButtons(false, 0, 0, .3f);
		}
		else if(which == mainMenuButton) leaveGameScene(true);
	}

	public boolean escapePressed(KeyEvent e)
	{
		// Priority order: dismiss the tutorial, unpause a paused mini-game, resume a paused board,
		// otherwise leave the scene. The key is always consumed.
		if(tutorial != null) tutorial.hide();
		else if(miniGame != null && miniGame.isPaused()) miniGame.pauseOrResumeMiniGame();
		else if(miniGame == null && game.isPaused()) buttonClicked(playButton);
		else leaveGameScene(true);
		return true;
	}
	
	public void leaveGameScene(boolean animated)
	{
		// The scene underneath must be a MainScene, or the cast below throws ClassCastException.
		if(animated) Director.popScene(new ABPTransition(0.4f, 1));
		else Director.popScene();
		
		((MainScene) Director.getCurrentScene()).revertToMainScreen(false);
		// Restart the main music track in place of the game music.
		Sound.stopMusic();
		Sound.setMusic("mainz.ogg");
		Sound.playMusic();
	}
	
	@Override
	public void sceneDidDisappear(boolean isTransition)
	{
		// A finished game is cleared and counted in statistics; an unfinished one is kept so it
		// can be resumed.
		if(game.isGameOver())
		{
			ABPApp.setGame(null);
			Statistics.completeGameForGameOver();
		}
		else ABPApp.setGame(game);
		// Attaching the mini-game lets a later resume restore it through setMiniGameFromLoaded.
		game.setMiniGame(miniGame);
		ABPApp.saveGame();
		// Board and mini-game are detached so a new GameScene built from this board can add them
		// as children again.
		game.removeFromParent();
		if(miniGame != null)
		{
			miniGame.removeFromParent();
			miniGame.setGameSceneNull();
		}
	}
	
	/**
	 * Same storing and saving as sceneDidDisappear, but without detaching nodes or recording
	 * statistics; it does nothing when there is no board.
	 */
	public void ensureGameSaved()
	{
		if(game != null)
		{
			game.setMiniGame(miniGame);
			if(game.isGameOver()) ABPApp.setGame(null);
			else ABPApp.setGame(game);
			ABPApp.saveGame();
		}
	}
	
	/**
	 * true shows play and main menu and hides pause; false does the reverse, each button with its
	 * own delay.
	 */
	private void animateButtons(boolean playMainMenuAppear, float playDelay, float mainMenuDelay, float pauseDelay)
	{
		if(playMainMenuAppear)
		{
			animateIn(playButton, playDelay);
			animateIn(mainMenuButton, mainMenuDelay);
			animateOut(pauseButton, pauseDelay);
		}
		else
		{
			animateOut(playButton, playDelay);
			animateOut(mainMenuButton, mainMenuDelay);
			animateIn(pauseButton, pauseDelay);
		}
	}
	
	/**
	 * The button stays disabled until the final action re-enables it, so it can't be clicked
	 * mid-scale. removeAllActions cancels a pending animateOut that would otherwise remove it
	 * afterwards.
	 */
	private void animateIn(Button button, float delayTime)
	{
		button.setInteractionEnabled(false);
		float[] times = ABPApp.SCALE_TIME_SLOWER;
		float[] values = ABPApp.SCALE_VALUES_TO_ONE;
		
		button.removeAllActions();
		addChild(button);
		button.setScale(0, 0);
		
		button.addAction(new SequenceAction(
				new WaitAction(delayTime),
				new ScaleAction(times[0], button, values[0], values[1]),
				new ScaleAction(times[1], button, values[1], values[2]),
				new ScaleAction(times[2], button, values[2], values[3]),
				
				new CommonAction.ChangeEnabledAction(button, true)
		));
	}
	
	/**
	 * Starting from full scale, the button shrinks with the faster timings and then removes
	 * itself; clearing actions first stops a pending animateIn from re-enabling it.
	 */
	private void animateOut(Button button, float delayTime)
	{
		button.setInteractionEnabled(false);
		
		float[] times = ABPApp.SCALE_TIME_FASTER;
		float[] values = ABPApp.SCALE_VALUES_TO_ZERO;
		
		button.removeAllActions();
		button.setScale(1, 1);
		button.addAction(new SequenceAction(
				new WaitAction(delayTime),
				new ScaleAction(times[0], button, values[0], values[1]),
				new ScaleAction(times[1], button, values[1], values[2]),
				new ScaleAction(times[2], button, values[2], values[3]),
				
				new CommonAction.RemoveFromParentAction(button)
		));
	}
	
	public boolean menuPressed(KeyEvent k)
	{
		// A mini-game toggles its own pause. The board is toggled only when neither game nor level
		// is over, and only through an enabled button, so a press during a button animation is
		// ignored.
		if(tutorial != null) tutorial.hide();
		else if(miniGame != null) miniGame.pauseOrResumeMiniGame();
		else if(!game.isGameOver() && !game.isLevelOver())
		{
			if(!game.isPaused() && pauseButton.isInteractionEnabled()) buttonClicked(pauseButton);
			else if(playButton.isInteractionEnabled()) buttonClicked(playButton);
		}
		return true;
	}
	
	public void updateLevel(int level)
	{
		hud.updateLevel(level);
	}
	
	public void updateScore(long newScore)
	{
		hud.updateScore(newScore);
	}
	
	public void updateTime(float percentHasGone)
	{
		hud.updateTime(percentHasGone);
	}
	
	public void updateBubbles(int bubblesLeft)
	{
		hud.updateBubbles(bubblesLeft);
	}
	
	/**
	 * The view drifts by an eighth of its height toward smaller y over 0.5 s. Its fade-out starts
	 * after a 0.5 s wait and lasts 0.5 s, so it is removed about 1 s after being added.
	 */
	public void flashView(View v)
	{
		addChild(v);
		flashAndMove(v);
	}
	
	private void flashAndMove(View v)
	{
		v.addAction(new MoveAction(FLASH_MOVE_TIME, v, new Point.Int(v.getX(), v.getY()-v.getHeight()/8)));
		v.addAction(new SequenceAction(
				new WaitAction(FLASH_WAIT_TIME),
				new FadeToAction(FLASH_MOVE_TIME, v, 0),
				new CommonAction.RemoveFromParentAction(v)
		));
	}
	
	/**
	 * The level-end sound plays alongside the HUD animation; levelEndAnimationFinished relays
	 * completion to the board.
	 */
	public void animateLevelEnd()
	{
		hud.animateLevelEnd(true);
		Sound.getSoundNamed("lvl_endz.ogg").play();
	}
	
	public void levelEndAnimationFinished()
	{
		game.levelEndAnimationFinished(true);
	}
	
	public void animateLevelStart(boolean beginningGame)
	{
		hud.aniamteLevelStart(beginningGame);
		Sound.getSoundNamed("lvl_beginz.ogg").play();
	}
	
	public void levelStartAnimationFinished()
	{
		game.levelStartAnimationFinished();
	}
	
	/**
	 * The board is paused, hidden and made non-interactive while this scene takes input for the
	 * mini-game.
	 */
	public void spawnMiniGame()
	{
		game.pauseGame();
		game.setInteractionEnabled(false);
		game.setVisible(false);
		setInteractionEnabled(true);
		darkenBackground.visible = true;
		darkenBackground.setOpacity(0);
		// The overlay fades in from 0 to full over 0.5 s and is brought above the HUD and pause
		// button. The mini-game is added above it afterwards.
		darkenBackground.addAction(new FadeToAction(0.5f, darkenBackground, 1));
		
		bringChildToFront(darkenBackground);
		
		Vector<Integer> possibleMiniGames = new Vector<Integer>();
		
		// A mini-game is a candidate only if it hasn't been shown in the current round and wasn't
		// the last one played.
		if (game.shownMiniGame0 == false && game.lastMiniGame != 0)
		{
			possibleMiniGames.addElement(new Integer(0));
		}
		
		if (game.shownMiniGame1 == false && game.lastMiniGame != 1)
		{
			possibleMiniGames.addElement(new Integer(1));
		}
		
		if (game.shownMiniGame2 == false && game.lastMiniGame != 2)
		{
			possibleMiniGames.addElement(new Integer(2));
		}
		
		if (game.shownMiniGame3 == false && game.lastMiniGame != 3)
		{
			possibleMiniGames.addElement(new Integer(3));
		}
		
		// at least one of the above if statements should be true, so the list shouldn't be empty here
		int choiceInt = possibleMiniGames.elementAt(ABPApp.rand.nextInt(possibleMiniGames.size())).intValue();
		
		if(choiceInt == 0)
		{
			miniGame = new PoppingGame(this);
			game.lastMiniGame = 0;
			game.shownMiniGame0 = true;
		}
		else if(choiceInt == 1)
		{
			miniGame = new CatchingGame(this);
			game.lastMiniGame = 1;
			game.shownMiniGame1 = true;
		}
		else if(choiceInt == 2)
		{
			miniGame = new ShootingGame(this);
			game.lastMiniGame = 2;
			game.shownMiniGame2 = true;
		}
		else
		{
			miniGame = new MatchingGame(this);
			game.lastMiniGame = 3;
			game.shownMiniGame3 = true;
		}
		
		// Once all four have been shown, a new round starts. lastMiniGame still blocks an
		// immediate repeat: with 0, 1 and 2 shown and last = 2, only 3 qualifies, and after the
		// reset the next call chooses from 0, 1 and 2.
		if((game.shownMiniGame0 == true) && (game.shownMiniGame1 == true) && (game.shownMiniGame2 == true) && (game.shownMiniGame3 == true))
		{
			game.shownMiniGame3 = game.shownMiniGame2 = game.shownMiniGame1 = game.shownMiniGame0 = false;
		}
		
		addChild(miniGame);
		miniGame.animateIn();
		
		makeAdDisappear();
	}
	
	/**
	 * Restores the z order from setupNode, with HUD, overlay, pause text and pause button above
	 * the board. The points are banked before miniGame is cleared, and the board is told
	 * afterwards.
	 */
	public void miniGameDone()
	{
		game.resumeGame();
		game.setVisible(true);
		game.setInteractionEnabled(true);
		setInteractionEnabled(false);
		darkenBackground.visible = false;
		bringChildToFront(hud);
		bringChildToFront(darkenBackground);
		bringChildToFront(pauseMenuText);
		bringChildToFront(pauseButton);
		
		game.addScore(miniGame.getPoints());
		updateScore(game.getScore());
		removeChild(miniGame);
		miniGame = null;
		game.miniGameFinished();
		
		makeAdVisible();
	}

	public void setHUDInteractionDisabled()
	{
		hud.setInteractionEnabled(false);
	}
	
	public boolean touchUp(TouchEvent.Touch t, TouchEvent e)
	{
		// A child handled the touch; any tutorial is hidden here as well.
		if(super.touchUp(t, e))
		{
			if(tutorial != null) tutorial.hide();
			// I'm doing it here, too, so that the code won't return true and then reset the combo
			return true;
		}
		else
		{
			if(tutorial != null)
			{
				tutorial.hide();
				return true;
			}
			else
			{
				// if they clicked inside the board, we reset the combo but still return false
				// so it gets popped, if necessary
				int x = t.getLocation().getX();
				int y = t.getLocation().getY();
				// Bounds are inclusive: a board at x 20 with width 300 covers x 20 through 320.
				if(x >= game.getX() && x <= game.getX()+game.widthOfBoard() && y >= game.getY() && y <= game.getY()+game.heightOfBoard())
				{
					game.resetCombo();
				}
			}
		}
		return false;
	}
	
	/**
	 * Raises the mini-game above the overlay; pauseForMiniGame does the reverse and shows the
	 * pause text above it.
	 */
	public void unpauseForMiniGame()
	{
		bringChildToFront(miniGame);
		pauseMenuText.visible = false;
	}
	
	public void pauseForMiniGame()
	{
		pauseMenuText.setPosition(Director.screenSize.width/2 - pauseMenuText.getWidth()/2, playButton.getY()-playButton.getHeight()-pauseMenuText.getHeight());
		pauseMenuText.visible = true;
		bringChildToFront(darkenBackground);
		bringChildToFront(pauseMenuText);
	}
	
	/**
	 * Pauses without animation: the buttons are set to full scale, added directly and enabled at
	 * once. A mini-game handles its own pause, and a board whose game or level is over is left
	 * alone.
	 */
	public void ensureGamePausedForResume()
	{
		if(miniGame != null) miniGame.ensurePausedForResume();
		else if(!game.isPaused() && !game.isGameOver() && !game.isLevelOver())
		{
			game.pauseGame();
			game.setInteractionEnabled(false);
			darkenBackground.visible = true;
			pauseMenuText.setPosition(Director.screenSize.width/2 - pauseMenuText.getWidth()/2, playButton.getY()-playButton.getHeight()-pauseMenuText.getHeight());
			pauseMenuText.visible = true;
			
			playButton.setScale(1,1);
			mainMenuButton.setScale(1, 1);
			removeChild(pauseButton);
			addChild(playButton);
			addChild(mainMenuButton);
			playButton.setInteractionEnabled(true);
			mainMenuButton.setInteractionEnabled(true);
		}
	}
	
	public void timerWarning()
	{
		hud.timerWarning();
	}
	
	/**
	 * The pause button is moved into the HUD so it stays above the HUD's darkening. The returned
	 * action is centred on the board's middle, and removeLevelComplete moves the button back.
	 */
	public SequenceAction getDarkenAndShowLevelCompleteAction()
	{
		removeChild(pauseButton);
		hud.addChild(pauseButton);
		bringChildToFront(hud);
		// the level complete sound
		Sound.getSoundNamed("levelcompleteandclear.ogg").play();
		return hud.getDarkenAndShowLevelCompleteAction(game.getX()+game.widthOfBoard()/2, game.getY()+game.heightOfBoard()/2);
	}
	
	public void removeLevelComplete()
	{
		hud.removeChild(pauseButton);
		hud.removeLevelComplete();
		
		bringChildToFront(hud);
		bringChildToFront(darkenBackground);
		bringChildToFront(pauseMenuText);
		addChild(pauseButton);
	}
	
	public void yellowTimeFill()
	{
		hud.yellowTimeFill();
	}
	
	// sends bubbles flying outward from the board's center; each removes itself once its move is done
	public void spawnBubblesForClassicClearAnim()
	{
		if(classicLevelClearGroup == null)
		{
			classicLevelClearGroup = new AtlasSpriteGroup("bubbles_atlas.atlas");
			addChild(classicLevelClearGroup);
		}
		
		for(int i = 0; i < BUBBLES_FOR_LEVEL_COMPLETE; i++)
		{
			// Base angle i·2π/20 plus up to ±0.5 rad of jitter; scale falls in [0.5, 1.5).
			double rad = (double) i * (Math.PI*2) / (double) BUBBLES_FOR_LEVEL_COMPLETE;
			rad += (ABPApp.rand.nextFloat()-.5f)/1.0f;
			float size = ABPApp.rand.nextFloat()+0.5f;
			AtlasSprite bubble = new AtlasSprite("basic_bubble.png", classicLevelClearGroup);
			bubble.setAnchorPoint(0.5f, 0.5f);
			bubble.setScale(size, size);
			bubble.setPosition(game.getX()+game.widthOfBoard()/2, game.getY()+game.heightOfBoard()/2);
			// The target is one screen width and height away along the angle; with unjittered i =
			// 5, rad = π/2 gives an offset of (+width, 0).
			int x = (int) (Math.sin(rad) * Director.screenSize.width + bubble.getX());
			int y = (int) (-Math.cos(rad) * Director.screenSize.height + bubble.getY());
			tempPoint.set(x, y);
			// Each bubble moves for 1 to 1.5 s and then removes itself.
			bubble.addAction(new SequenceAction(
					new MoveAction(1 + (ABPApp.rand.nextFloat()/2), bubble, tempPoint),
					new CommonAction.RemoveFromParentAction(bubble)
			));
		}
	}
	
	/**
	 * Unlike spawnMiniGame, the overlay appears at full opacity at once. The visible overlay then
	 * keeps sceneDidAppear from beginning the board.
	 */
	public void setMiniGameFromLoaded(MiniGame loaded)
	{
		miniGame = loaded;
		game.pauseGame();
		game.setInteractionEnabled(false);
		game.setVisible(false);
		setInteractionEnabled(true);
		darkenBackground.visible = true;
		darkenBackground.setOpacity(1);
		bringChildToFront(darkenBackground);
		hud.animateLevelEnd(false);
		addChild(miniGame);
		miniGame.prepareToResume(this);
		
		makeAdDisappear();
	}
	
	public void resumeForTutorial()
	{
		// tutorial is cleared before the board resumes, so touch and key handling return to
		// normal.
		tutorial = null;
		game.resumeForTutorial();
	}
	
	public View getTimerSprite()
	{
		return hud.getTimerSprite();
	}
	
	public View getBubblesLeftLabel()
	{
		return hud.getBubbleLeftLabel();
	}
	
	public void setTutorial(PopupMessage newTutorial)
	{
		tutorial = newTutorial;
	}
	
	public boolean touchEvent(TouchEvent.Touch[] t, TouchEvent e)
	{
		if(tutorial == null) return super.touchEvent(t, e);
		else
		{
			// a touch-up outside the tutorial popup dismisses it
			if(e.getType() == 1 && (e.getTouchesForNode(tutorial) == null || e.getTouchesForNode(tutorial).length == 0)) tutorial.hide();
			// The event is still passed on after the popup is hidden.
			return super.touchEvent(t, e);
		}
	}
	
	public boolean trackballEvent(TrackballEvent e)
	{
		// Trackball input is ignored and never consumed.
		return false;
	}
	
	/**
	 * The glow is added to the board, so x and y are board coordinates. There are four 0.1 s steps
	 * before removal, so it lives 0.4 s.
	 */
	public void newSpecialGlow(float x, float y)
	{
		Sprite glow = new Sprite("play_powerup_glow.ctx");
		game.addChild(glow);
		
		glow.setPosition(x, y);
		glow.setOpacity(0);
		glow.setAnchorPoint(0.5f, 0.5f);
		
		glow.addAction(new SequenceAction(
				new FadeToAction(0.1f, glow, 1),
				new ScaleAction(0.1f, glow, 1, 4),
				new ScaleAction(0.1f, glow, 2, 1),
				new FadeToAction(0.1f, glow, 0),
				new CommonAction.RemoveFromParentAction(glow)
		));
	}
	
	private void makeAdVisible()
	{
		// Ads are shown only in demo mode; without an ad view, findAdViewForFirstTime is called
		// instead.
		if (ABPApp.getABPApp().demoMode)
		{
			if (ABPApp.getABPApp().adView != null)
			{
				// Android views may only be changed on the UI thread, so the change is posted with
				// runOnUiThread.
				ABPApp.getABPApp().runOnUiThread(new Runnable()
					{
						public void run() {
							// 0 == android.view.View.VISIBLE
							ABPApp.getABPApp().adView.setVisibility(0);
							ABPApp.getABPApp().adView.setFocusable(true);
							ABPApp.getABPApp().adView.setFocusableInTouchMode(true);
							ABPApp.getABPApp().adView.bringToFront();
						}
					});
			}
			else ABPApp.getABPApp().findAdViewForFirstTime();
		}
	}
	
	private void makeAdDisappear()
	{
		// There is no demo-mode check here. The ad is hidden and made unfocusable, and the GL view
		// is brought back to front.
		if (ABPApp.getABPApp().adView != null)
		{
			ABPApp.getABPApp().runOnUiThread(new Runnable()
				{
					public void run() {
						// 4 == android.view.View.INVISIBLE
						ABPApp.getABPApp().adView.setVisibility(4);
						ABPApp.getABPApp().adView.setFocusable(false);
						ABPApp.getABPApp().adView.setFocusableInTouchMode(false);
						ABPApp.getABPApp().glView.bringToFront();
					}
				});
		}
	}
}
