package com.welronix.highscores;

/**
 * Receives refresh outcomes for a ScoreList. ScoreList posts both calls through
 * Director.runOnMainThread.
 */
public interface ScoreListListener
{
	/**
	 * Called when the data in a ScoreList is modified as a result of a refresh
	 * call. This is always called on the main thread.
	 * 
	 * @param scoreList
	 *            the list that has been updated
	 */
	public void dataRefreshed(ScoreList scoreList);

	/**
	 * Called when a refresh fails entirely. This is always called on the main
	 * thread.
	 * 
	 * @param scoreList
	 *            the list whose update failed
	 */
	public void refreshFailed(ScoreList scoreList);
}
