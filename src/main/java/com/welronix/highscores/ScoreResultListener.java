/*
 * Callback for the outcome of a score check or submission: a list name, a place, and one of the
 * codes below, where zero means success.
 */
package com.welronix.highscores;

public interface ScoreResultListener
{
	public static final int	NO_ERROR	= 0;
	public static final int	NAME_UNAVAILABLE	= 1;
	public static final int	BAD_REQUEST	= 2;
	public static final int	BAD_KEY	= 3;
	public static final int	TOO_OLD	= 4;
	public static final int PARSE_ERROR = -2;
	/**
	 * ScoreTables reports this when the remote side gives no answer within the timeout, or when no
	 * positive timeout is given.
	 */
	public static final int REQUEST_TIMEOUT = -1;
	
	public void resultsReturned(String listName, int place, int error);
}
