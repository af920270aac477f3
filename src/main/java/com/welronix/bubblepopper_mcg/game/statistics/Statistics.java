/*
 * Keeps play statistics in static buckets of this same class: one overall, three by game type,
 * three by difficulty, one for the session and one for the game in progress. Each recording method
 * bumps the same counter in the five buckets that apply, picking the type and difficulty buckets
 * by the current game's own gameType and difficulty bytes. loadStatistics or resetStats must fill
 * the buckets before any recording call, and newGame or ensureCurrentGame must set currentGame
 * before most of them. saveStatistics and loadStatistics move the buckets in a fixed order, and
 * saveState and initWithStateLoader move each bucket's fields in a fixed order.
 */
package com.welronix.bubblepopper_mcg.game.statistics;

import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.ordered.OrderedSavable;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;

import java.util.Vector;

/**
 * Instances are only created inside this class; each one is a bucket of counters tagged with the
 * game type and difficulty it was made for.
 */
public class Statistics implements OrderedSavable
{

	// Stats defined how we track them
	private byte gameType = -1; // 0 classic, 1 timed, 2 SAM; -1 when not tracked by game type
	/**
	 * On the current game this value indexes statsByDifficulty, so it must be 0 to 2 there or the
	 * recording methods throw.
	 */
	private byte difficulty = -1; // difficulty index; -1 when not tracked by difficulty

	private long points;
	private long bubblesPopped;
	/**
	 * Holds only the part of play time below one day; internalTime moves each full day into
	 * daysPlayed.
	 */
	private float secondsPlayed;
	private long daysPlayed;
	private long gamesPlayed;
	private long gamesPlayedToGameOver;
	private long levelsCompleted;
	/**
	 * Largest single amount ever passed to addBubbles for this bucket, not a running total.
	 */
	private long mostBubblesAtOnce;

	private long horizontalCollected;
	private long horizontalUsed;
	private long verticalCollected;
	private long verticalUsed;
	private long bombCollected;
	private long bombUsed;
	private long bubbleGumCollected;
	private long bubbleGumUsed;
	private long needlesCollected;
	private long needlesUsed;
	private long switchColorCollected;
	private long switchColorUsed;
	
	/**
	 * Only the overall bucket is ever incremented, through addMainScreenBubble.
	 */
	private long mainScreenBubbles;

	// Stats for all games for all time
	private static Statistics overall;
	// Stats for the current session (since last opened the program)
	private static Statistics currentSession;
	// Stats for the current game
	private static Statistics currentGame;
	// Stats for particular types of games
	private static Statistics[] statsByGameType = new Statistics[3];
	// stats for particular difficulties of games
	private static Statistics[] statsByDifficulty = new Statistics[3];

	// how many seconds in a day
	private static final float SECONDS_PER_DAY = (60 * 60 * 24);

	// Deliberately private as the access should be through the class
	private Statistics()
	{
	}

	/**
	 * Counters start at zero; only the two tags are set.
	 */
	private Statistics(byte gameType, byte difficulty)
	{
		this.gameType = gameType;
		this.difficulty = difficulty;
	}

	/**
	 * Replaces any game in progress without counting it in gamesPlayed anywhere.
	 */
	public static void newGame(byte gameType, byte difficulty)
	{
		currentGame = new Statistics(gameType, difficulty);
	}

	/**
	 * Does nothing when no game is in progress; otherwise counts the game in the overall, session,
	 * type and difficulty buckets (not in the game's own bucket) and clears it.
	 */
	public static void completeGameNotFinished()
	{
		if(currentGame == null)
			return;
		
		incrementGamePlayedForDemo();

		overall.internalGameNotFinished();
		currentSession.internalGameNotFinished();
		statsByGameType[currentGame.gameType].internalGameNotFinished();
		statsByDifficulty[currentGame.difficulty].internalGameNotFinished();
		currentGame = null;
	}

	/**
	 * Unlike completeGameNotFinished there is no null check, so this needs a game in progress; it
	 * counts the game both as played and as played to game over.
	 */
	public static void completeGameForGameOver()
	{
		incrementGamePlayedForDemo();
		
		overall.internalGameOver();
		currentSession.internalGameOver();
		statsByGameType[currentGame.gameType].internalGameOver();
		statsByDifficulty[currentGame.difficulty].internalGameOver();
		currentGame = null;
	}
	
	public static void incrementGamePlayedForDemo()
	{
	}
	
	/**
	 * A game in progress keeps its type and difficulty, but its counts restart at zero too.
	 */
	public static void resetStats()
	{
		initializeAllNew();
	}

	/**
	 * An existing game is kept even when the arguments name another type or difficulty.
	 */
	public static void ensureCurrentGame(byte gameType, byte difficulty)
	{
		if (currentGame == null)
		{
			newGame(gameType, difficulty);
		}
	}

	private void internalGameNotFinished()
	{
		this.gamesPlayed++;
	}

	private void internalGameOver()
	{
		this.gamesPlayed++;
		this.gamesPlayedToGameOver++;
	}

	/**
	 * Worked example: secondsPlayed 86399.5 plus dt 1.0 gives 86400.5, which becomes 0.5 with
	 * daysPlayed one higher. Only one day is taken per call, so a dt over a day leaves the
	 * remainder at or above a day until later calls.
	 */
	private void internalTime(float dt)
	{
		this.secondsPlayed += dt;
		if (this.secondsPlayed >= SECONDS_PER_DAY)
		{
			this.secondsPlayed -= SECONDS_PER_DAY;
			this.daysPlayed++;
		}
	}

	/**
	 * Keeps the maximum: a call with 5 and then one with 3 leaves 5.
	 */
	private void internalCheckMostBubbles(long newNumber)
	{
		if (newNumber > this.mostBubblesAtOnce)
		{
			this.mostBubblesAtOnce = newNumber;
		}
	}

	/**
	 * Adds to all five buckets; a negative amount subtracts. Needs overall, currentSession and
	 * currentGame set, with the game's type and difficulty in 0 to 2.
	 */
	public static void addPoints(long add)
	{
		overall.points += add;
		currentSession.points += add;
		currentGame.points += add;
		statsByGameType[currentGame.gameType].points += add;
		statsByDifficulty[currentGame.difficulty].points += add;
	}

	/**
	 * Each call's amount is counted as one group popped at once, so it is both added to the totals
	 * and compared against each bucket's record.
	 */
	public static void addBubbles(long add)
	{
		overall.bubblesPopped += add;
		currentSession.bubblesPopped += add;
		currentGame.bubblesPopped += add;
		statsByGameType[currentGame.gameType].bubblesPopped += add;
		statsByDifficulty[currentGame.difficulty].bubblesPopped += add;

		overall.internalCheckMostBubbles(add);
		currentSession.internalCheckMostBubbles(add);
		currentGame.internalCheckMostBubbles(add);
		statsByGameType[currentGame.gameType].internalCheckMostBubbles(add);
		statsByDifficulty[currentGame.difficulty].internalCheckMostBubbles(add);
	}

	/**
	 * The amount is in seconds, matching SECONDS_PER_DAY, and rolls into days separately in each
	 * bucket.
	 */
	public static void addTime(float add)
	{
		overall.internalTime(add);
		currentSession.internalTime(add);
		currentGame.internalTime(add);
		statsByGameType[currentGame.gameType].internalTime(add);
		statsByDifficulty[currentGame.difficulty].internalTime(add);
	}

	public static void addLevel()
	{
		overall.levelsCompleted++;
		currentSession.levelsCompleted++;
		currentGame.levelsCompleted++;
		statsByGameType[currentGame.gameType].levelsCompleted++;
		statsByDifficulty[currentGame.difficulty].levelsCompleted++;
	}

	/**
	 * This and each add/used method below follow addPoints: the collected count rises on pickup,
	 * the used count on use, in the same five buckets.
	 */
	public static void addHorizontal()
	{
		overall.horizontalCollected++;
		currentSession.horizontalCollected++;
		currentGame.horizontalCollected++;
		statsByGameType[currentGame.gameType].horizontalCollected++;
		statsByDifficulty[currentGame.difficulty].horizontalCollected++;
	}

	public static void usedHorizontal()
	{
		overall.horizontalUsed++;
		currentSession.horizontalUsed++;
		currentGame.horizontalUsed++;
		statsByGameType[currentGame.gameType].horizontalUsed++;
		statsByDifficulty[currentGame.difficulty].horizontalUsed++;
	}

	public static void addVertical()
	{
		overall.verticalCollected++;
		currentSession.verticalCollected++;
		currentGame.verticalCollected++;
		statsByGameType[currentGame.gameType].verticalCollected++;
		statsByDifficulty[currentGame.difficulty].verticalCollected++;
	}

	public static void usedVertical()
	{
		overall.verticalUsed++;
		currentSession.verticalUsed++;
		currentGame.verticalUsed++;
		statsByGameType[currentGame.gameType].verticalUsed++;
		statsByDifficulty[currentGame.difficulty].verticalUsed++;
	}

	public static void addBomb()
	{
		overall.bombCollected++;
		currentSession.bombCollected++;
		currentGame.bombCollected++;
		statsByGameType[currentGame.gameType].bombCollected++;
		statsByDifficulty[currentGame.difficulty].bombCollected++;
	}

	public static void usedBomb()
	{
		overall.bombUsed++;
		currentSession.bombUsed++;
		currentGame.bombUsed++;
		statsByGameType[currentGame.gameType].bombUsed++;
		statsByDifficulty[currentGame.difficulty].bombUsed++;
	}

	public static void addBubbleGum()
	{
		overall.bubbleGumCollected++;
		currentSession.bubbleGumCollected++;
		currentGame.bubbleGumCollected++;
		statsByGameType[currentGame.gameType].bubbleGumCollected++;
		statsByDifficulty[currentGame.difficulty].bubbleGumCollected++;
	}

	public static void usedBubbleGum()
	{
		overall.bubbleGumUsed++;
		currentSession.bubbleGumUsed++;
		currentGame.bubbleGumUsed++;
		statsByGameType[currentGame.gameType].bubbleGumUsed++;
		statsByDifficulty[currentGame.difficulty].bubbleGumUsed++;
	}

	public static void addNeedles()
	{
		overall.needlesCollected++;
		currentSession.needlesCollected++;
		currentGame.needlesCollected++;
		statsByGameType[currentGame.gameType].needlesCollected++;
		statsByDifficulty[currentGame.difficulty].needlesCollected++;
	}

	public static void usedNeedles()
	{
		overall.needlesUsed++;
		currentSession.needlesUsed++;
		currentGame.needlesUsed++;
		statsByGameType[currentGame.gameType].needlesUsed++;
		statsByDifficulty[currentGame.difficulty].needlesUsed++;
	}

	/**
	 * Switch colour counts are saved and loaded but are not among the rows internalStats builds.
	 */
	public static void addSwitchColor()
	{
		overall.switchColorCollected++;
		currentSession.switchColorCollected++;
		currentGame.switchColorCollected++;
		statsByGameType[currentGame.gameType].switchColorCollected++;
		statsByDifficulty[currentGame.difficulty].switchColorCollected++;
	}

	public static void usedSwitchColor()
	{
		overall.switchColorUsed++;
		currentSession.switchColorUsed++;
		currentGame.switchColorUsed++;
		statsByGameType[currentGame.gameType].switchColorUsed++;
		statsByDifficulty[currentGame.difficulty].switchColorUsed++;
	}

	/**
	 * Each getter builds a new list of rows from the chosen bucket at the moment of the call.
	 */
	public static Vector<String[]> getStatsForOverall()
	{
		return overall.internalStats();
	}

	public static Vector<String[]> getStatsForCurrentSession()
	{
		return currentSession.internalStats();
	}

	public static Vector<String[]> getStatsForCurrentGame()
	{
		// Returns null rather than rows when no game is in progress.
		return currentGame != null ? currentGame.internalStats() : null;
	}

	public static Vector<String[]> getStatsForGameType(byte gameType)
	{
		// gameType must be 0 to 2 or the array access throws.
		return statsByGameType[gameType].internalStats();
	}

	public static Vector<String[]> getStatsForDifficulty(byte difficulty)
	{
		// difficulty must be 0 to 2 or the array access throws.
		return statsByDifficulty[difficulty].internalStats();
	}

	/**
	 * Rows are label and value pairs; a one-element row is a heading, and the row holding only an
	 * empty string is a blank separator. Labels come from Strings by key.
	 */
	private Vector<String[]> internalStats()
	{
		Vector<String[]> strings = new Vector<String[]>();

		strings.add(new String[] {
			Strings.getString("STAT_MAIN_SCREEN_BUBBLES_STR"),
			Long.toString(this.mainScreenBubbles) });
		
		
		strings.add(new String[] {
				Strings.getString("STAT_TOTAL_POINTS_STR"),
				Long.toString(this.points) });

		strings.add(new String[] {
			Strings.getString("STAT_BUBBLES_POPPED_STR"),
			Long.toString(this.bubblesPopped) });
		strings.add(new String[] {
			Strings.getString("STAT_GAMES_PLAYED_STR"),
			Long.toString(this.gamesPlayed) });
		strings.add(new String[] {
			Strings.getString("STAT_GAME_GAMEOVER_STR"),
			Long.toString(this.gamesPlayedToGameOver) });
		strings.add(new String[] {
			Strings.getString("STAT_LEVELS_COMPLETE_STR"),
			Long.toString(this.levelsCompleted) });
		strings.add(new String[] {
			Strings.getString("STAT_MOST_COMBO_STR"),
			Long.toString(this.mostBubblesAtOnce) });
		strings.add(new String[] { "" });
		strings.add(new String[] { Strings.getString("STAT_TIME_STR") });
		// Splits the sub-day seconds: 3725.9 gives hours 1, minutes (125.9 / 60) truncated to 2,
		// and sec 5.9 truncated to 5. With secondsPlayed below a day, hours stays 0 to 23.
		int hours = (int) (this.secondsPlayed / 3600);
		int minutes = (int) ((this.secondsPlayed - hours * 3600) / 60);
		int sec = (int) (this.secondsPlayed - hours * 3600 - minutes * 60);
		strings.add(new String[] {
			Strings.getString("STAT_TIME_DAYS_STR"),
			Long.toString(this.daysPlayed) });
		strings.add(new String[] {
			Strings.getString("STAT_TIME_HOURS_STR"),
			Long.toString(hours) });
		strings.add(new String[] {
			Strings.getString("STAT_TIME_MIN_STR"),
			Long.toString(minutes) });
		strings.add(new String[] {
			Strings.getString("STAT_TIME_SEC_STR"),
			Long.toString(sec) });
		strings.add(new String[] { "" });
		strings.add(new String[] {
			Strings.getString("STAT_SPECIALS_COLLECTED_STR") });
		strings.add(new String[] {
			Strings.getString("STAT_HORIZONTAL_STR"),
			Long.toString(this.horizontalCollected) });
		strings.add(new String[] {
			Strings.getString("STAT_VERTICAL_STR"),
			Long.toString(this.verticalCollected) });
		strings.add(new String[] {
			Strings.getString("STAT_BOMB_STR"),
			Long.toString(this.bombCollected) });
		strings.add(new String[] {
			Strings.getString("STAT_BUBBLEGUM_STR"),
			Long.toString(this.bubbleGumCollected) });
		strings.add(new String[] {
			Strings.getString("STAT_NEEDLES_STR"),
			Long.toString(this.needlesCollected) });
		strings.add(new String[] { "" });
		strings.add(new String[] {
			Strings.getString("STAT_SPECIALS_USED_STR") });
		strings.add(new String[] {
			Strings.getString("STAT_HORIZONTAL_STR"),
			Long.toString(this.horizontalUsed) });
		strings.add(new String[] {
			Strings.getString("STAT_VERTICAL_STR"),
			Long.toString(this.verticalUsed) });
		strings.add(new String[] {
			Strings.getString("STAT_BOMB_STR"),
			Long.toString(this.bombUsed) });
		strings.add(new String[] {
			Strings.getString("STAT_BUBBLEGUM_STR"),
			Long.toString(this.bubbleGumUsed) });
		strings.add(new String[] {
			Strings.getString("STAT_NEEDLES_STR"),
			Long.toString(this.needlesUsed) });

		return strings;
	}

	/**
	 * Written into the saved data; loadStatistics does not check it.
	 */
	private static final int STATS_DATA_VERSION_1 = 1;

	public static void saveStatistics()
	{
		try
		{
			OrderedStateSaver saver = new OrderedStateSaver(STATS_DATA_VERSION_1, 10);

			// The order must match loadStatistics exactly: overall, game types 0 to 2,
			// difficulties 0 to 2, then the flag and the optional current game. currentSession is
			// not saved.
			saver.write(overall);
			saver.write(statsByGameType[0]);
			saver.write(statsByGameType[1]);
			saver.write(statsByGameType[2]);
			saver.write(statsByDifficulty[0]);
			saver.write(statsByDifficulty[1]);
			saver.write(statsByDifficulty[2]);
			// The flag tells the loader whether a current game bucket follows.
			if (currentGame != null)
			{
				saver.write(true);
				saver.write(currentGame);
			}
			else
			{
				saver.write(false);
			}
			byte[] outputData = saver.getData();
			// The store key must match the one loadStatistics reads; a failed write is only
			// logged.
			if (!Store.writeData("ABPStats", outputData))
			{
				System.err.println("Failed to save stats.");
			}
			else
			{
				System.out.println("Stats saved succesfully.");
			}
		}
		catch (Exception ex)
		{
			// Exceptions are logged and not rethrown, so callers cannot tell that the save failed.
			System.err.println("Error saving stats, saved stats may be corrupt. " + ex);
		}
	}

	public static void loadStatistics()
	{
		try
		{
			// A null result means nothing has been saved yet, which leads to a fresh set of
			// buckets below.
			byte[] data = Store.readData("ABPStats");

			if (data != null)
			{
				OrderedStateLoader loader = new OrderedStateLoader(data);
				// the version is not checked here; if any error occurs all
				// stats are thrown away

				if (loader.readObjectNotNull())
				{
					// A bucket is made only when the loader reports an object; otherwise the field
					// keeps its earlier value, which the null check further down catches when that
					// value is null.
					overall = new Statistics();
					overall.initWithStateLoader(loader);
				}
				if (loader.readObjectNotNull())
				{
					statsByGameType[0] = new Statistics();
					statsByGameType[0].initWithStateLoader(loader);
				}
				if (loader.readObjectNotNull())
				{
					statsByGameType[1] = new Statistics();
					statsByGameType[1].initWithStateLoader(loader);
				}
				if (loader.readObjectNotNull())
				{
					statsByGameType[2] = new Statistics();
					statsByGameType[2].initWithStateLoader(loader);
				}
				if (loader.readObjectNotNull())
				{
					statsByDifficulty[0] = new Statistics();
					statsByDifficulty[0].initWithStateLoader(loader);
				}
				if (loader.readObjectNotNull())
				{
					statsByDifficulty[1] = new Statistics();
					statsByDifficulty[1].initWithStateLoader(loader);
				}
				if (loader.readObjectNotNull())
				{
					statsByDifficulty[2] = new Statistics();
					statsByDifficulty[2].initWithStateLoader(loader);
				}
				boolean hasCurrentGame = false;
				// A false flag leaves currentGame as it was before loading.
				if (loader.readBoolean())
				{
					hasCurrentGame = true;
					if (loader.readObjectNotNull())
					{
						currentGame = new Statistics();
						currentGame.initWithStateLoader(loader);
					}
				}
				// Any missing bucket, or a game flagged but not read, throws away everything
				// loaded and starts fresh.
				if (overall == null || statsByGameType[0] == null
				// can't load saved stats, reset
				// or statistics are null but we thought we had them
					|| statsByGameType[1] == null
					|| statsByGameType[2] == null
					|| statsByDifficulty[0] == null
					|| statsByDifficulty[1] == null
					|| statsByDifficulty[2] == null
					|| (hasCurrentGame && currentGame == null))
				{
					System.err.println("Saved stats did not load all stats correctly. Probably a corrupt saved file. Resetting.");
					initializeAllNew();
				}
				else
				{
					System.out.println("Saved stats loaded.");
					// The session bucket is never stored, so each successful load starts it at
					// zero.
					currentSession = new Statistics((byte) -1,(byte) -1);
				}

			}
			else
			{
				System.out.println("No saved stats found.");
				initializeAllNew(); 
			}
		}
		catch (Exception ex)
		{
			// Any exception while reading, such as a StateSaverException or a number that
			// Float.parseFloat rejects, resets all buckets.
			System.err.println("Exception while loading stats, throwing away all stats. " + ex);
			initializeAllNew();
		}

	}

	/**
	 * Overall and session buckets carry -1 for both tags; each array slot is tagged with its own
	 * index for the value it tracks.
	 */
	private static void initializeAllNew()
	{
		overall = new Statistics((byte) -1, (byte) -1);
		currentSession = new Statistics((byte) -1, (byte) -1);
		if (currentGame != null)
		{
			// The new game bucket keeps the old tags so later recording calls still index the
			// arrays correctly.
			currentGame = new Statistics(currentGame.gameType, currentGame.difficulty);
		}
		statsByGameType[0] = new Statistics((byte) 0,(byte) -1);
		statsByGameType[1] = new Statistics((byte) 1,(byte) -1);
		statsByGameType[2] = new Statistics((byte) 2,(byte) -1);
		statsByDifficulty[0] = new Statistics((byte) -1, (byte) 0);
		statsByDifficulty[1] = new Statistics((byte) -1, (byte) 1);
		statsByDifficulty[2] = new Statistics((byte) -1, (byte) 2);
	}

	/**
	 * Reads fields in exactly the order saveState writes them; a new field has to be added at the
	 * same position on both sides, or every field after it is misread.
	 */
	@Override
	public void initWithStateLoader(OrderedStateLoader loader) throws StateSaverException
	{
		this.gameType = loader.readByte();
		this.difficulty = loader.readByte();
		// The seconds in between are kept as text, so a bad value surfaces as a parse exception
		// during loading.
		this.points = loader.readLong();
		this.bubblesPopped = loader.readLong();
		// stored as a string
		this.secondsPlayed = Float.parseFloat(loader.readString());
		this.daysPlayed = loader.readLong();
		this.gamesPlayed = loader.readLong();
		this.gamesPlayedToGameOver = loader.readLong();
		this.levelsCompleted = loader.readLong();
		this.mostBubblesAtOnce = loader.readLong();
		this.horizontalCollected = loader.readLong();
		this.horizontalUsed = loader.readLong();
		this.verticalCollected = loader.readLong();
		this.verticalUsed = loader.readLong();
		this.bombCollected = loader.readLong();
		this.bombUsed = loader.readLong();
		this.bubbleGumCollected = loader.readLong();
		this.bubbleGumUsed = loader.readLong();
		this.needlesCollected = loader.readLong();
		this.needlesUsed = loader.readLong();
		this.switchColorCollected = loader.readLong();
		this.switchColorUsed = loader.readLong();
		
		this.mainScreenBubbles = loader.readLong();
	}

	/**
	 * Writes the fields in the order initWithStateLoader reads them, with the seconds as text and
	 * mainScreenBubbles last.
	 */
	@Override
	public void saveState(OrderedStateSaver saver)
	{
		saver.write(this.gameType);
		saver.write(this.difficulty);
		saver.write(this.points);
		saver.write(this.bubblesPopped);
		// stored as a string
		saver.write(Float.toString(this.secondsPlayed));
		saver.write(this.daysPlayed);
		saver.write(this.gamesPlayed);
		saver.write(this.gamesPlayedToGameOver);
		saver.write(this.levelsCompleted);
		saver.write(this.mostBubblesAtOnce);
		saver.write(this.horizontalCollected);
		saver.write(this.horizontalUsed);
		saver.write(this.verticalCollected);
		saver.write(this.verticalUsed);
		saver.write(this.bombCollected);
		saver.write(this.bombUsed);
		saver.write(this.bubbleGumCollected);
		saver.write(this.bubbleGumUsed);
		saver.write(this.needlesCollected);
		saver.write(this.needlesUsed);
		saver.write(this.switchColorCollected);
		saver.write(this.switchColorUsed);
		saver.write(this.mainScreenBubbles);
	}
	
	/**
	 * Touches only the overall bucket, so it works with no game in progress but needs the buckets
	 * loaded first.
	 */
	public static void addMainScreenBubble()
	{
		overall.mainScreenBubbles++;
	}
	
	/**
	 * Returns games played of game type 2; any exception, such as the bucket not being loaded yet,
	 * yields 0.
	 */
	public static long getSAMPlayed() {
		long returnVal = 0;
		try{
			returnVal = statsByGameType[2].gamesPlayed;
		}catch(Exception e){}
		return returnVal;
	}
	
	/**
	 * Returns games played of game type 0, or 0 if reading it throws.
	 */
	public static long getClassicPlayed() {
		long returnVal = 0;
		try{
			returnVal = statsByGameType[0].gamesPlayed;
		}catch(Exception e){}
		return returnVal;
	}
	
	/**
	 * Returns games played of game type 1, or 0 if reading it throws.
	 */
	public static long getTimedPlayed() {
		long returnVal = 0;
		try{
			returnVal = statsByGameType[1].gamesPlayed;
		}catch(Exception e){}
		return returnVal;
	}
}
