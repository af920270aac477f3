/*
 * Keeps a group of named ScoreList objects, each created on first lookup through createScoreList,
 * of which only the "personal" list is built and persisted here. Scores are checked or submitted
 * either remotely, through abstract methods a subclass implements, or against the local personal
 * list. The blocking variants wait on a ProxyListener with wait/notify for up to the timeout in
 * seconds, and the non-blocking variants run them on a new thread. The blocking paths hand results
 * to the caller's ScoreResultListener on the main thread through Director, directly when already
 * there and otherwise by posting a Runnable.
 */
package com.welronix.highscores;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;

import java.util.Vector;

/**
 * The superclass representing a group of score lists.
 */
public abstract class ScoreTables implements PLSavable
{
    /**
     * These names are compared with getListName using equals; the default createScoreList builds
     * only SCORE_LIST_PERSONAL.
     */
    public static final String  SCORE_LIST_DAILY    = "daily";
    public static final String  SCORE_LIST_WEEKLY   = "weekly";
    public static final String  SCORE_LIST_ALL_TIME = "overall";
    public static final String  SCORE_LIST_PERSONAL = "personal";

    /**
     * Lists created so far, searched by name; methods that walk or grow it lock this Vector first.
     */
    private Vector  scoreLists = new Vector();
    
    protected ScoreTables()
    {
    }
    
    /**
     * Called with a null listener to store the score locally after a remote put returned a list
     * name, or with the caller's listener when it returned none.
     */
    private void doManualPlace(Score score, ScoreResultListener listener)
    {
    	getScoreList(SCORE_LIST_PERSONAL); // instantiates a local score list
    							// if one hasn't been accessed
    	
        // Put the score into every list and keep the placement from the most important one
    	int bestPlace = 0;
    	// Stays null when every putScore returns -1; bestPlace then keeps its starting value of 0.
    	String bestList = null;
    	int bestImportance = Integer.MIN_VALUE;
    	synchronized (scoreLists)
    	{
    		int count = scoreLists.size();
    		for (int i = 0; i < count; i++)
        	{
        		ScoreList list = (ScoreList) scoreLists.elementAt(i);
        		int place = list.putScore(score);
        		if (place != -1)
        		{
        			// Strict comparison means the earlier list in the Vector wins a tie. Example:
        			// personal has importance 0, so a list of importance 1 placing the score 3rd
        			// overrides a personal place of 0.
        			if (list.getImportance() > bestImportance)
        			{
        				bestPlace = place;
        				bestImportance = list.getImportance();
        				bestList = list.getListName();
        			}
        		}
        	}
    	}
    	
    	if (listener != null)
		{
			if (Director.isMainThread())
			{
				listener.resultsReturned(bestList, bestPlace, ScoreResultListener.NO_ERROR);
			}
			else
			{
				final ScoreResultListener finalListener = listener;
				final String finalBestList = bestList;
				final int finalBestPlace = bestPlace;
				Director.runOnMainThread(new Runnable()
				{
					public void run()
					{
						finalListener.resultsReturned(finalBestList, finalBestPlace, ScoreResultListener.NO_ERROR);
					}
				});
			}
		}
	}
    
    /**
     * With a positive timeout the blocking check runs on a new thread and this returns at once;
     * otherwise it runs inline and no remote query is made.
     */
    public void checkPlaceForScore(final Score score, final double timeout, final ScoreResultListener listener)
    {
    	if (timeout > 0)
    	{
    		Thread t = new Thread(new Runnable() {
    			
				public void run() {
					checkPlaceForScoreSync(score, timeout, listener);
				}
    		});
    		t.start();
    	}
    	else
    	{
    		checkPlaceForScoreSync(score, timeout, listener);
    	}
    }
    
    public void checkPlaceForScoreSync(final Score score, final double timeout, final ScoreResultListener listener)
    {
		// One proxy per call collects the answer; taking its lock before starting the remote check
		// means a reply from another thread blocks in resultsReturned until wait releases the
		// lock, so its notify cannot be lost.
		final ProxyListener myListener = new ProxyListener();
		synchronized (myListener)
		{
			if (timeout > 0)
			{
				doRemoteCheckForScore(score, timeout, myListener);
				
				// Seconds to milliseconds, e.g. 2.5 becomes 2500; wait can return on notify, on
				// timeout or spuriously, and finished shows whether an answer arrived.
				long toWait = (long) (1000 * timeout);
				
				try
				{
					myListener.wait(toWait);
				}
				catch (InterruptedException e)
				{
				}
			}
			
			boolean didTimeOut = false;
			// Computed before the local fallback, so with no positive timeout the remote step
			// never ran and the error reported is REQUEST_TIMEOUT even though a local place
			// follows.
			if (!myListener.finished)
			{
				didTimeOut = true;
			}
			
			// ProxyListener accepts answers only while listName is null, so a remote reply without
			// a list name is replaced by this personal-list result, while a named remote reply is
			// kept.
			if (myListener.listName == null)
			{
				doLocalCheckPlaceForScore(score, myListener);
			}
			
			if (Director.isMainThread())
			{
				listener.resultsReturned(myListener.listName, myListener.place, didTimeOut ? ScoreResultListener.REQUEST_TIMEOUT : myListener.error);
			}
			else
			{
				final boolean finalDidTimeOut = didTimeOut;
				Director.runOnMainThread(new Runnable()
				{
					public void run()
					{
						listener.resultsReturned(myListener.listName, myListener.place, finalDidTimeOut ? ScoreResultListener.REQUEST_TIMEOUT : myListener.error);
					}
				});
			}
			
		}
    }
    
    /**
     * Creates the appropriate local ScoreList class instance for the category
     * and list name. Subclasses should override this call if a "personal" list is backed by something other than 
     * a simple Vector
     * @return the new list, or null if no list exists for this name
     */
    protected ScoreList createScoreList(String listName)
    {
    	if (listName.equals(SCORE_LIST_PERSONAL))
    	{
    		return new PersonalScoreList();
    	}
    	
    	return null;
    }
    
    /**
     * Reports the personal list's place without inserting, on the calling thread, always with
     * NO_ERROR; a score that would not fit gives place -1 and a null name.
     */
    public void doLocalCheckPlaceForScore(Score score, ScoreResultListener listener)
    {
    	ScoreList personalList = getScoreList(SCORE_LIST_PERSONAL);
    	
    	int personalPlace = personalList.getPlaceForScore(score);
    	
    	String listName = null;
        if (personalPlace >= 0)
        {
            listName = SCORE_LIST_PERSONAL;
        }
        
        listener.resultsReturned(listName, personalPlace, ScoreResultListener.NO_ERROR);
    }
    
    /**
     * The blocking callers wait for the implementation to call listener.resultsReturned.
     */
    protected abstract void doRemoteCheckForScore(Score score, double timeout, ScoreResultListener listener);
	/**
	 * putScoreOnlineSync passes null here when it will not wait for an answer.
	 */
	protected abstract void doRemotePutScore(Score score, ScoreResultListener listener);
    
	/**
     * Tells all the score list objects that a refresh failed
     */
    protected void fireRefreshFailed()
    {
    	// Each list posts its own notification to the main thread, so no listener code runs inside
    	// this lock.
    	synchronized (scoreLists)
    	{
    		int count = scoreLists.size();
    		for (int i = 0; i < count; i++)
    		{
    			ScoreList list = (ScoreList) scoreLists.elementAt(i);
    			list.fireRefreshFailed();
    		}
    	}
    }
    
    public abstract int getCategory();
    
	/**
	 * Returns the list with the given name. If this list does not exist yet,
	 * it is created with createScoreList and kept.
	 * 
	 * @param listName
	 *            the name of the list, e.g. ("weekly")
	 * @return a score list for this name, or null if none can be created
	 */
	public ScoreList getScoreList(String listName)
	{
		synchronized (scoreLists)
    	{
			// Searching and creating under one lock keeps two threads from adding two lists with
			// the same name.
			for (int i = 0, count = scoreLists.size(); i < count; i++)
			{
				ScoreList list = (ScoreList) scoreLists.elementAt(i);
				if (list.getListName().equals(listName))
				{
					return list;
				}
			}
			
			ScoreList list = createScoreList(listName);
			if (list != null)
			{
				scoreLists.addElement(list);
			}
			
			return list;
    	}
	}

	public abstract int getSubcategory(); 

	/* (non-Javadoc)
	 * @see com.welronix.system.saving.propertylist.PLSavable#initWithStateLoader(com.welronix.system.saving.propertylist.PLStateLoader)
	 */
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
	{
		// Adds the saved personal list so later getScoreList lookups find it instead of creating
		// an empty one; the cast expects the stored object to be a PersonalScoreList.
		scoreLists.addElement((PersonalScoreList) loader.getObject("personalScores"));
	}

	public boolean isLocalHighScore(Score score)
	{
		// True when the score would get a place in the personal list; nothing is inserted.
		return getScoreList(ScoreTables.SCORE_LIST_PERSONAL).getPlaceForScore(score) >= 0;
	}

	public boolean isStale()
    {
    	synchronized (scoreLists)
    	{
    		int num = scoreLists.size();
    		// One list or none counts as stale, e.g. only the personal list present gives true
    		// even though PersonalScoreList.isStale is false; with two or more, any stale list is
    		// enough.
    		if (num > 1)
    		{
    			for (int i = 0; i < num; i++)
    			{
    				if (((ScoreList) scoreLists.elementAt(i)).isStale())
    					return true;
    			}
    			return false;
    		}
    		else
    			return true;
    	}
    }
    
    /**
     * With a remote list name, the score is also stored locally with no listener and the remote
     * name and place are reported; with none, doManualPlace both stores it and reports the best
     * local place. A null listener skips all of this, including the local store.
     */
    protected void putScoreCompleted(final Score score, String groupName, final int place, final ScoreResultListener listener)
	{
		if (listener != null)
		{
			if (groupName != null)
			{
				// Put the score locally as well
				doManualPlace(score, null);
				
				if (Director.isMainThread())
				{
					listener.resultsReturned(groupName, place, ScoreResultListener.NO_ERROR);
				}
				else
				{
					final String localGroupName = groupName;
					Director.runOnMainThread(new Runnable()
					{
						public void run()
						{
							listener.resultsReturned(localGroupName, place, ScoreResultListener.NO_ERROR);
						}
					});
				}
				
			}
			else
			{
				doManualPlace(score, listener);
			}
		}
	}

    /**
     * Reports a null list and place -1 with the given error, on the main thread; the listener must
     * be non-null.
     */
    protected void putScoreFailed(final Score score, final ScoreResultListener listener, final int error)
	{
		if (Director.isMainThread())
		{
			listener.resultsReturned(null, -1, error);
		}
		else
		{
			Director.runOnMainThread(new Runnable()
			{
				public void run()
				{
					listener.resultsReturned(null, -1, error);
				}
			});
		}
	}
    
    /**
     * Puts a score to the personal local table
     * @param score
     */
    public void putScoreOffline(final Score score, final ScoreResultListener listener)
    {
    	int place = getScoreList(SCORE_LIST_PERSONAL).putScore(score);
    	// The listener runs synchronously on the calling thread; a -1 from putScore becomes a null
    	// list name with NO_ERROR.
    	if (place >= 0)
    	{
    		listener.resultsReturned(SCORE_LIST_PERSONAL, place, ScoreResultListener.NO_ERROR);
    	}
    	else
    	{
    		listener.resultsReturned(null, -1, ScoreResultListener.NO_ERROR);
    	}
    }
    
    /**
     * With no positive timeout this runs inline, where putScoreOnlineSync sends the score without
     * waiting and reports REQUEST_TIMEOUT.
     */
    public void putScoreOnline(final Score score, final double timeout, final ScoreResultListener listener)
    {
    	if (timeout > 0)
    	{
    		Thread t = new Thread(new Runnable() {
    			
				public void run() {
					putScoreOnlineSync(score, timeout, listener);
				}
    		});
    		t.start();
    	}
    	else
    	{
    		putScoreOnlineSync(score, timeout, listener);
    	}
    }
    
    public void putScoreOnlineSync(final Score score, final double timeout, final ScoreResultListener listener)
    {
    	if (timeout > 0)
    	{
	    	// Unlike checkPlaceForScoreSync, the request starts before the lock is taken, so a
	    	// reply may already be recorded; the finished test below skips the wait then.
	    	final ProxyListener resultListener = new ProxyListener();
	    	
			doRemotePutScore(score, resultListener);
	    	synchronized (resultListener)
			{
				try
				{
					if (!resultListener.finished)
					{
						long toWait = (long) (1000 * timeout);
						resultListener.wait(toWait);
					}
				}
				catch (InterruptedException e)
				{
				}
				
				// No answer in time: the caller gets a null list, place -1 and REQUEST_TIMEOUT
				// through putScoreFailed.
				if (!resultListener.finished)
				{
					// Didn't finish on time
					resultListener.finished = true;
					putScoreFailed(score, listener, ScoreResultListener.REQUEST_TIMEOUT);
				}
				else
				{
					if (Director.isMainThread())
					{
						listener.resultsReturned(resultListener.listName, resultListener.place, resultListener.error);
					}
					else
					{
						Director.runOnMainThread(new Runnable()
						{
							public void run()
							{
								listener.resultsReturned(resultListener.listName, resultListener.place, resultListener.error);
							}
						});
					}
				}
			}
    	}
    	else
    	{
    		// The score is still sent, with no listener, and the caller is told REQUEST_TIMEOUT at
    		// once whatever the remote side does.
    		doRemotePutScore(score, null);
    		putScoreFailed(score, listener, ScoreResultListener.REQUEST_TIMEOUT);
    	}
    }
    
	public abstract void refresh();

    /* (non-Javadoc)
     * @see com.welronix.system.saving.propertylist.PLSavable#saveState(com.welronix.system.saving.propertylist.PLStateSaver)
     */
    public void saveState(PLStateSaver saver)
    {
        // The cast expects getScoreList to hand back a PersonalScoreList; an overridden
        // createScoreList returning another type would raise ClassCastException here.
        saver.set("personalScores", (PersonalScoreList) getScoreList(SCORE_LIST_PERSONAL));
    }

    /**
     * Holds one answer for a blocked caller; the caller reads the public fields once woken or
     * timed out.
     */
    private static class ProxyListener implements ScoreResultListener
    {
    	public String listName;
    	public int place;
    	public int error;
    	public boolean finished;
    	
		public void resultsReturned(String localListName, int localPlace, int localError)
		{
			synchronized (this)
			{
				// The first answer with a non-null list name sticks; answers with a null name are
				// stored but later ones overwrite them.
				if (listName == null)
				{
					listName = localListName;
					place = localPlace;
					error = localError;
					finished = true;
					// Wakes the thread blocked in wait on this proxy.
					notify();
				}
			}
		}
    	
    }
    
    /**
     * Local list stored best first in a Vector, importance 0, never stale, and the one list
     * written by saveState.
     */
    protected static class PersonalScoreList extends ScoreList implements PLSavable
    {
    	private Vector scores = new Vector();
    	
		public PersonalScoreList()
		{
			super(SCORE_LIST_PERSONAL, 0);
		}

		public Score getScoreAt(int idx)
		{
			return (Score) scores.elementAt(idx);
		}

		public int getScoreCount()
		{
			return scores.size();
		}

		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
		{
			// The loaded Vector replaces the current one as is, with no sorting or trimming.
			scores = loader.getVector("scores");
		}

		public boolean isStale()
		{
			return false;
		}

		@Override
		protected int putScore(Score toInsert)
		{
			// Example: scores 900, 500, 100 and a new 500 by another player: the walk from the
			// bottom stops at the old 500, at least as high and not equal, giving index 2, so it
			// goes between 500 and 100.
			int index = getPlaceForScore(toInsert);

			// Don't re-insert a duplicate score
			if (index < 0 || index >= scores.size() || !scores.elementAt(index).equals(toInsert))
			{
				if (index >= 0 && index < scores.size()) { 
					scores.insertElementAt(toInsert, index);
				} else if (index >= 0) {
					scores.addElement(toInsert);
				}
			}

			if (scores.size() > getMaxScoreCount())
			{
				// setSize drops the lowest entries past the shared limit, e.g. 11 entries with a
				// maximum of 10 lose the last one.
				scores.setSize(getMaxScoreCount());
			}

			return index;
		}

		public void saveState(PLStateSaver saver)
		{
			saver.set("scores", scores);
		}
    	
    }

}
