/*
 * Sets up the engine, saved state and scenes, and holds what the scenes share. onCreate clears the
 * statics, picks the language, fixes the screen to landscape, starts the Director, then loads
 * statistics, high scores, marketing and any saved game. It registers the lifecycle runnables and
 * finally shows a splash scene that gives way to MainScene and an ad request. The one saved game
 * is stored under a single key as game type byte, difficulty byte, then the board, so saveGame and
 * loadGame must keep that order. The static currentGame and currentDifficulty are shared by every
 * scene; null currentGame means no game is in progress.
 */
package com.welronix.bubblepopper_mcg;

import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.bubblepopper_mcg.game.statistics.Statistics;
import com.welronix.bubblepopper_mcg.scene.ABPTransition;
import com.welronix.bubblepopper_mcg.scene.DemoScene;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.bubblepopper_mcg.scene.GameSplashScene;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.highscores.HighScores;
import com.welronix.highscores.ScoreTables;
import com.welronix.marketing.AdDelegate;
import com.welronix.marketing.AdView;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.FlurryInterface;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.Texture2D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Control;
import com.welronix.util.Random;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

/**
 * The game's activity: sets up the engine, the saved state and the scenes, and holds what the
 * scenes share (the current game, the random source, the build flavour and the cheats).
 */
public class ABPApp extends ConcreteApplication
{
	/**
	 * One random source shared across the game; Bubble uses it to pick special bubbles and pop
	 * sounds.
	 */
	public static Random rand = new Random();

	/**
	 * initStatics clears all of these cheat flags.
	 */
	public static boolean cheatMiniGames;
	public static boolean cheatEasyLevels;
	public static boolean cheatLoseQuick;
	public static boolean cheatTimeQuick;
	public static boolean cheatNoPauseButton;

	public static boolean gotNameFromServer;

	public static final float[] SCALE_TIME_SLOWER = { 0.2f, 0.1f, 0.1f };
	public static final float[] SCALE_TIME_FASTER = { 0.1f, 0.05f, 0.05f };
	/**
	 * Scale keyframes that overshoot before settling, e.g. 0 to 1.2 to 0.85 and then 1.
	 */
	public static final float[] SCALE_VALUES_TO_ONE = { 0, 1.2f, 0.85f, 1 };
	public static final float[] SCALE_VALUES_TO_ZERO = { 1, 1.2f, 0.85f, 0 };
	public static final float[] SCALE_VALUES_TO_ONE_LESS_BOUNCE = { 0, 1.1f, 1 };

	private static final int HIGH_SCORES_APP = 1;
	private static final String HIGH_SCORES_SALT = "bubblepopper";
	private static final String FLURRY_KEY = "bubblepopper_mcg";
	private static final String MCG_URL = "http://www.studio.example/redir/more_games.html";

	private static final String SAVED_GAME_STORE = "ABPGame";
	private static final int SAVED_GAME_VERSION_1 = 1;

	/**
	 * preloadGameResources loads every sound in this list, and the splash's progress total counts
	 * one step per entry.
	 */
	private static final String[] SOUND_NAMES = { "mainz.ogg", "pop1z.ogg", "pop2z.ogg", "pop3z.ogg", "pop4z.ogg",
			"pop5z.ogg", "lvl_endz.ogg", "lvl_beginz.ogg", "levelcompleteandclear.ogg", "points_countz.ogg",
			"powerup_appear.ogg", "failz.ogg", "directionalz.ogg", "needlesz.ogg", "bubblegumz.ogg", "swapz.ogg",
			"hit_highz.ogg", "miss.ogg", "time_upz.ogg", "bubblegunz.ogg" };

	/**
	 * Null when no game is in progress; saveGame then clears the stored save.
	 */
	private static GameBoard currentGame;
	private static byte currentDifficulty;
	/**
	 * Boxed so that null can mean not yet checked; isNook fills it on the first call.
	 */
	private static Boolean nook;

	public boolean demoMode = false;
	public boolean demoBuyNowMode = false;
	public String buyNowURL = null;
	public boolean mcg = true;

	public boolean isEnglish;
	public String language;

	public View adView;
	public View glView;

	private Image splashImage;

	public static ABPApp getABPApp()
	{
		return (ABPApp) getConcreteApplication();
	}

	protected void initStatics()
	{
		cheatMiniGames = cheatEasyLevels = cheatLoseQuick = cheatTimeQuick = cheatNoPauseButton = false;
		gotNameFromServer = false;
		currentGame = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initAllStatics();

		// Buy-now mode needs both demo mode and a URL to send the player to.
		demoBuyNowMode = demoMode && buyNowURL != null;
		// A Spanish locale gives Spanish text; every other locale gives English.
		language = "es".equals(Locale.getDefault().getLanguage()) ? "spanish" : "english";
		isEnglish = language.equals("english");

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The Director must be set up before the GL view can be looked up.
		Director.initializeWithApplication(this, R.layout.admob, R.id.glview);
		Layout.getDefaultLayout().selectLayoutForScreenSize(Director.screenSize);
		glView = findViewById(R.id.glview);
		// The ad view stays hidden outside demo mode until findAdViewForFirstTime shows it.
		if (!demoMode)
			findViewById(R.id.ad).setVisibility(View.GONE);

		Statistics.loadStatistics();
		HighScores.initialize(HIGH_SCORES_APP, HIGH_SCORES_SALT);
		AdView.InitializeMarketingService(getApplicationInfo().loadLabel(getPackageManager()).toString(), getVersionName());
		// Restores currentGame and currentDifficulty before the first scene is shown.
		loadGame();

		// On pause, a game in its scene is saved and the statistics are written, so both survive
		// the app being killed.
		runBeforePause(new Runnable() {
			public void run()
			{
				Scene scene = Director.getCurrentScene();
				if (scene instanceof GameScene)
					((GameScene) scene).ensureGameSaved();
				Statistics.saveStatistics();
			}
		});
		runBeforeResume(new Runnable() {
			public void run()
			{
				// Posted to the Director's main thread, because scenes are only touched there.
				Director.runOnMainThread(new Runnable() {
					public void run()
					{
						Scene scene = Director.getCurrentScene();
						if (scene instanceof GameScene)
							((GameScene) scene).ensureGamePausedForResume();
					}
				});
			}
		});
		runBeforeStart(new Runnable() {
			public void run()
			{
				FlurryInterface.startFlurry(FLURRY_KEY);
			}
		});
		runBeforeStop(new Runnable() {
			public void run()
			{
				FlurryInterface.destroyFlurry();
			}
		});

		// The progress total is the sound count plus one: one step for the atlas and one per
		// sound, matching preloadGameResources.
		GameSplashScene splash = new GameSplashScene(new Runnable() {
			public void run()
			{
				final MainScene mainScene = new MainScene();
				Director.replaceScene(mainScene, new ABPTransition(0.4f, ABPTransition.DOWN));
				new AdView(new AdDelegate() {
					public void receivedAd(final AdView ad)
					{
						Director.runOnMainThread(new Runnable() {
							public void run()
							{
								mainScene.setNewAdView(ad);
							}
						});
					}

					public void failedToReceiveAd(AdView ad)
					{
					}

					public boolean shouldOpenAd(AdView ad)
					{
						return true;
					}
				}, "MainScene").requestAd();
			}
		}, SOUND_NAMES.length + 1);
		splashImage = Image.getImage("bpsplash0.ctx");
		splash.addMainSprite(splashImage);
		Director.replaceScene(splash);
		splash.startFullScreenAnimation();
		Director.setMaxFrameRate(30);
		Director.start();
	}

	public static void setGame(GameBoard game)
	{
		currentGame = game;
	}

	public static GameBoard getGameBoard()
	{
		return currentGame;
	}

	public static void saveGame()
	{
		// With no game in progress, storing null wipes any earlier save.
		if (currentGame == null)
		{
			Store.writeData(SAVED_GAME_STORE, null);
			return;
		}
		try
		{
			// Writes type, difficulty, then the board; loadGame reads them back in exactly this
			// order.
			OrderedStateSaver saver = new OrderedStateSaver(SAVED_GAME_VERSION_1, 4096);
			saver.write(currentGame.getGameType());
			saver.write(currentDifficulty);
			saver.write(currentGame);
			Store.writeData(SAVED_GAME_STORE, saver.getData());
		}
		catch (Exception ex)
		{
			// If saving fails, the error is only logged and nothing is written to the store.
			System.err.println("Error saving the game: " + ex);
		}
	}

	private static void loadGame()
	{
		byte[] data = Store.readData(SAVED_GAME_STORE);
		// Nothing stored means there is no game to resume.
		if (data == null)
			return;
		try
		{
			OrderedStateLoader loader = new OrderedStateLoader(data);
			byte gameType = loader.readByte();
			currentDifficulty = loader.readByte();
			// The board was written as an object, so this flag tells whether a non-null board
			// follows.
			if (loader.readObjectNotNull())
			{
				// The game type picks the board class, which then reads its own state from the
				// loader.
				GameBoard board = GameBoard.prepareToLoadGame(gameType);
				board.initWithStateLoader(loader);
				currentGame = board;
			}
		}
		catch (Exception ex)
		{
			// Any failure drops the save from memory and from the store, so the next launch does
			// not try to load it again.
			System.err.println("Throwing away a saved game that can't be loaded: " + ex);
			currentGame = null;
			Store.writeData(SAVED_GAME_STORE, null);
		}
	}

	public static void gotoGameScene(byte gameType, byte difficulty)
	{
		// An unfinished game is counted as abandoned, then cleared, and the store wiped, before
		// the new one starts.
		if (currentGame != null)
		{
			Statistics.completeGameNotFinished();
			setGame(null);
			saveGame();
		}
		currentDifficulty = difficulty;
		Statistics.newGame(gameType, difficulty);
		Director.pushScene(new GameScene(gameType, difficulty), new ABPTransition(0.4f, ABPTransition.UP));
	}

	public static void resumeGameInNewGameScene()
	{
		// Needs a current game; it is called to resume the game that loadGame or an earlier scene
		// left.
		Statistics.ensureCurrentGame(currentGame.getGameType(), currentDifficulty);
		Director.pushScene(new GameScene(currentGame), new ABPTransition(0.4f, ABPTransition.UP));
	}

	public static void gotoHighScores(byte gameType, byte difficulty, String listName, int place, long score)
	{
		// A score that placed on no list comes with no list name: show it against the all-time list
		((MainScene) Director.getCurrentScene()).gotoHighScores(gameType, difficulty, listName != null ? listName : ScoreTables.SCORE_LIST_ALL_TIME, place, score);
	}

	public static boolean isNook()
	{
		if (nook == null)
			nook = Boolean.valueOf("BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER) || Build.MODEL.startsWith("BNRV"));
		return nook.booleanValue();
	}

	public static void nonEnglishDarkenButton(Button button)
	{
		// Gives the clicked state the normal background, so the button shows no press effect in
		// non-English builds.
		if (!getABPApp().isEnglish)
			button.setBackgroundForState(Control.STATE_CLICKED, button.getBackgroundForState(Control.STATE_NORMAL));
	}

	public void gotoDemoScene(boolean gotoMainMenuWhenDone, boolean quitWhenDone, boolean endOfGame, int leaderBoardPos, String leaderboardName)
	{
		DemoScene demo = new DemoScene(gotoMainMenuWhenDone, quitWhenDone, endOfGame, leaderBoardPos, leaderboardName);
		// When the demo ends by quitting, it replaces the current scene; otherwise it is pushed so
		// the player can return.
		if (quitWhenDone)
			Director.replaceScene(demo, new ABPTransition(0.4f, ABPTransition.UP));
		else
			Director.pushScene(demo, new ABPTransition(0.4f, ABPTransition.UP));
	}

	public void gotoMainScene()
	{
		Director.replaceScene(new MainScene(), new ABPTransition(0.4f, ABPTransition.DOWN));
	}

	public void gotoBuyNow()
	{
		gotoURL(buyNowURL);
	}

	public void gotoMCG()
	{
		gotoURL(MCG_URL);
	}

	public void findAdViewForFirstTime()
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				adView = findViewById(R.id.ad);
				adView.setVisibility(View.VISIBLE);
				adView.setFocusable(true);
				adView.setFocusableInTouchMode(true);
				adView.bringToFront();
			}
		});
	}

	public void throwAwaySplashAnimations()
	{
		// Dropping this reference lets deleteUnusedTextures free the splash texture.
		splashImage = null;
		Texture2D.deleteUnusedTextures();
	}

	public void preloadGameResources(GameSplashScene splash)
	{
		TextureAtlas.getAtlasNamed("bubbles_atlas.atlas");
		splash.increaseProgress();
		// A sound that is not found is skipped, but progress still advances so the total is
		// reached.
		for (int i = 0; i < SOUND_NAMES.length; i++)
		{
			Sound sound = Sound.getSoundNamed(SOUND_NAMES[i]);
			if (sound != null)
				sound.load();
			splash.increaseProgress();
		}
		// Reached after all SOUND_NAMES.length + 1 steps.
		splash.finish();
	}

	public String getVersionName()
	{
		try
		{
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			// If the version lookup fails, an empty name is returned and no exception reaches the
			// caller.
			return "";
		}
	}
}
