package com.welronix.highscores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.host.LocalServers;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Results reach the game only through Director.runOnMainThread, which needs the Director loop;
// these tests look at what the client sends and at the client's lists instead.
@RunWith(RobolectricTestRunner.class)
public class HighScoresTest {
	/**
	 * 5 * 60 * 1000 = 300000 ms. A list older than this counts as stale.
	 */
	private static final long FIVE_MINUTES = 5 * 60 * 1000;

	@Before
	public void setUp() {
		// The game's activity, attached but not created: its onCreate starts the whole game
		ABPApp app = Robolectric.buildActivity(ABPApp.class).get();
		// The "key" check below hashes "android:" + this id. A different id changes the expected
		// sha1.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("123456789012345");
		LocalServers.start();
		HighScores.initialize(1, "bubblepopper"); // ABPApp's app number and salt
	}

	@Test
	public void setSendsTheSha1OfScoreDeviceDateAndSalt() throws Exception {
		// Only the score, date, device id and salt go into the expected key. The table numbers (1,
		// 2) and the 20.0 do not.
		HighScores.getInstance().get(1, 2).putScoreOnline(new Score("bob", 1234, 1700000000L), 20.0, (list, place, error) -> { });

		Map<String, String> request = LocalServers.getScoreServer().takeRequest("set.php", 10000);
		// sha1("1234" + "android:123456789012345" + "1700000000" + "bubblepopper")
		assertEquals("db34f4c4b1f2cdb795dc774530a3d7327fcc9bf6", request.get("key"));
	}

	@Test
	public void listIsStaleOnlyWhenOlderThanFiveMinutes() throws Exception {
		ScoreTables table = HighScores.getInstance().get(0, 1);
		ScoreList list = table.getScoreList(ScoreTables.SCORE_LIST_ALL_TIME);
		assertTrue(list.isStale());
		table.refresh();
		// The refresh completes on another thread. The loop polls every 10 ms for up to 10 seconds
		// instead of waiting on the Director.
		for (long end = System.currentTimeMillis() + 10000; list.isStale() && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		assertFalse(list.isStale());

		// getField finds public fields only, so lastUpdate has to stay public for this lookup.
		Field lastUpdate = list.getClass().getField("lastUpdate");
		// The Date is changed in place, one second either side of the limit: 4 min 59 s old is
		// still fresh, 5 min 1 s is stale.
		lastUpdate.setAccessible(true);
		((Date) lastUpdate.get(list)).setTime(System.currentTimeMillis() - FIVE_MINUTES + 1000);
		assertFalse(list.isStale());
		((Date) lastUpdate.get(list)).setTime(System.currentTimeMillis() - FIVE_MINUTES - 1000);
		assertTrue(list.isStale());
	}
}
