package com.welronix.highscores;

import com.welronix.ui.Director;
import com.welronix.util.IterableVector;

/**
 * A representation of a list of scores. In particular, it has a name, an
 * importance and a set of scores. It is designed to be stored along with other
 * scorelists in a ScoreTables object.
 */
public abstract class ScoreList
{
	/**
	 * Static, so one cap applies to every list, including lists that already exist.
	 */
	private static int	maximumScoresPerList	= 10;

	public static void setMaxScoreCount(int max)
	{
		maximumScoresPerList = max;
	}
	
	/**
	 * Every access to the listeners is guarded by synchronizing on this vector.
	 */
	private IterableVector listeners = new IterableVector();

	protected String		listName;
	
	protected int importance;

	protected ScoreList(String name, int importance) 
	{
		listName = name;
		this.importance = importance;
	}
	
	public void addListener(ScoreListListener listener)
	{
		synchronized (listeners)
		{
			listeners.addElement(listener);
		}
	}

	protected void fireDataRefreshed()
	{
		// Callbacks are posted to the main thread, as ScoreListListener promises.
		Director.runOnMainThread(new Runnable()
		{
			public void run()
			{
				synchronized (listeners)
				{
					IterableVector.Enumerator	enumerator	= listeners.objectEnumerator();
					while (enumerator.hasMoreElements())
					{
						// Each listener is caught on its own, so one failing callback does not
						// stop the rest.
						try
						{
							((ScoreListListener) enumerator.nextElement()).dataRefreshed(ScoreList.this);
						}
						catch (Throwable t)
						{
							t.printStackTrace();
							System.err.println("Exception (" + t + ") thrown during dataRefreshed callback. Ignoring.");
						}
					}
					enumerator.finishEnumeration();
				}
			}
		});
	}
	
	protected void fireRefreshFailed()
	{
		Director.runOnMainThread(new Runnable()
		{
			public void run()
			{
				synchronized (listeners)
				{
					IterableVector.Enumerator	enumerator	= listeners.objectEnumerator();
					while (enumerator.hasMoreElements())
					{
						try
						{
							((ScoreListListener) enumerator.nextElement()).refreshFailed(ScoreList.this);
						}
						catch (Throwable t)
						{
							t.printStackTrace();
							System.err.println("Exception (" + t + ") thrown during dataRefreshed callback. Ignoring.");
						}
					}
					enumerator.finishEnumeration();
				}
			}
		});
	}
	
	/**
	 * Returns the ordered location for a score to be placed.
	 * 
	 * @param scoreToPlace
	 * @return a 0-based index corresponding to where the score should be placed
	 *         (0 means that it should be first). This is never larger than the
	 *         number of scores. If the score should not be placed in this list,
	 *         returns -1.
	 */
	public int getPlaceForScore(Score scoreToPlace)
	{
		int index;

		// Walk up from the bottom until a different score at least as high is found
		for (index = getScoreCount() - 1; index >= 0; index--)
		{
			Score compScore = getScoreAt(index);
			if (compScore.getScore() >= scoreToPlace.getScore() && !compScore.equals(scoreToPlace))
			{
				break;
			}
		}
		index++;

		// Example: with 10 of 10 entries and a score lower than all of them, index is 10, so -1 is
		// returned.
		if (index >= getMaxScoreCount())
		{
			return -1;
		}
		return index;
	}

	/**
	 * @return the importance
	 */
	public int getImportance()
	{
		return importance;
	}

	/**
	 * Returns the name of this score list
	 */
	public String getListName()
	{
		return listName;
	}

	/**
	 * @return the max number of scores for this list
	 */
	public int getMaxScoreCount()
	{
		return maximumScoresPerList;
	}

	/**
	 * Returns the score at the given position.
	 * 
	 * @param idx
	 *            the count from the front of the list
	 * @return the score at idx
	 */
	public abstract Score getScoreAt(int idx);

	/**
	 * @return the count of scores in this list. Note that this may change as the result of an update.
	 */
	public abstract int getScoreCount();

	/**
	 * Returns the staleness of this representation of the data. This does not
	 * mean that the list is no longer accurate, but rather that a refresh
	 * will make it more up-to-date.
	 * 
	 * @return TRUE if more data is available
	 */
	public abstract boolean isStale();

	/**
	 * Saves this score to this list, and returns the place.
	 * 
	 * @param toInsert
	 * @return the place for putting the score
	 */
	protected abstract int putScore(Score toInsert);

	public void removeListener(Object listenerToRemove)
	{
		synchronized (listeners)
		{
			listeners.removeElement(listenerToRemove);
		}
	}
	
}
