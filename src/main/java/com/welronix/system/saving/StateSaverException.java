/*
 * Checked exception; the Throwable constructor puts the cause into the message text instead of
 * chaining it.
 */
package com.welronix.system.saving;

public class StateSaverException extends Exception
{
	public StateSaverException()
	{
		super();
	}
	
	public StateSaverException(String msg)
	{
		super(msg);
	}
	
	public StateSaverException(Throwable e)
	{
		super("Caused by: " + e);
	}
}
