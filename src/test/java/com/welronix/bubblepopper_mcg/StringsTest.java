/*
 * Checks that Strings gives the English text for a known key and hands an unknown key back
 * unchanged.
 */
package com.welronix.bubblepopper_mcg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringsTest
{
	@Test
	public void answersFromFamEnAndFallsBackToTheKey()
	{
		TestApplication.start();
		assertEquals("Loading...", Strings.getString("LOADING_STR"));
		assertEquals("NO_SUCH_STR", Strings.getInstructionsString("NO_SUCH_STR"));
	}
}
