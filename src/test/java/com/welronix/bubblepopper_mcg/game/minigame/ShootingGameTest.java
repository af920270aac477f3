/*
 * Reaches the shooting mini-game and taps a fixed point until a shot scores. It then fires rapidly
 * until the overheat bar stops allowing shots, and checks that a tap fires nothing while the gun
 * is locked. After the bar recovers, a tap fires again, and ToMiniGame.endByClock ends the game.
 * balls counts the ShootingBall children of the game.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class ShootingGameTest {
	private ShootingGame game;

	@Test
	public void tapsFireAtTheBubblesFiringTooFastLocksTheGunAndTheClockEndsIt() {
		Device device = Device.start(ABPApp.class);
		game = (ShootingGame) ToMiniGame.reach(device, 2);
		GameBoard board = Device.child(GameBoard.class);
		long score = board.getScore();
		for (long end = System.currentTimeMillis() + 60000; game.getPoints() == 0 && System.currentTimeMillis() < end; ) {
			// Every tap goes to the point 400, 200. Scoring shots are spaced 800 ms apart, slower
			// than the 120 ms rapid fire below.
			device.tap(400, 200);
			device.waitFor(() -> balls() > 0, 5000);
			wait(device, 800);
		}
		assertEquals(Integer.toString(game.getPoints()), game.scoreLabel.getText());

		ShootingOverHeatBar bar = ReflectionHelpers.getField(game, "overheatBar");
		// At most 20 taps, 120 ms apart, stopping as soon as the bar reports it cannot shoot.
		for (int i = 0; i < 20 && bar.canShoot(); i++) {
			device.tap(400, 200);
			wait(device, 120);
		}
		assertFalse("overheated", bar.canShoot());
		// Balls already in flight must be gone first, so the next check can show that the tap
		// fired nothing.
		device.waitFor(() -> balls() == 0, 5000);
		device.tap(400, 200);
		wait(device, 300);
		assertEquals("a locked gun does not fire", 0, balls());
		// Once the bar allows shots again, a tap must fire a ball.
		device.waitFor(() -> bar.canShoot(), 10000);
		device.tap(400, 200);
		device.waitFor(() -> balls() > 0, 5000);

		ToMiniGame.endByClock(device, game, board, score);
	}

	private int balls() {
		int n = 0;
		for (Object o : game.getChildrenNodes()) {
			n += o instanceof ShootingBall ? 1 : 0;
		}
		return n;
	}

	/**
	 * Busy-waits for the given number of milliseconds, calling device.screen on each turn instead
	 * of sleeping.
	 */
	private static void wait(Device device, long millis) {
		for (long t = System.currentTimeMillis() + millis; System.currentTimeMillis() < t; ) {
			device.screen();
		}
	}
}
