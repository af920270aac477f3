package com.welronix.bubblepopper_mcg.title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.dialog.PromptView;
import com.welronix.bubblepopper_mcg.game.statistics.Statistics;
import com.welronix.bubblepopper_mcg.menu.StatsMenu;
import com.welronix.bubblepopper_mcg.scene.DarkenButton;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Menu;
import com.welronix.ui.node.AtlasSprite;
import com.welronix.ui.node.AtlasSpriteGroup;
import com.welronix.ui.node.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Pops a floating bubble on the title screen, then finds it, with a game's figures, on Info -> Stats and resets them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class TitleBubblesAndStatsTest {
	@Test
	public void poppedBubblesAndGameFiguresShowInStatsUntilAConfirmedReset() {
		Device device = Device.start(ABPApp.class);
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && ReflectionHelpers.getStaticField(Director.class, "currentTransition") == null, 60000);
		String[] atPop = new String[2];
		AtlasSprite bubble = popRisingBubble(device, b -> {
			// Read in the frame after the pop: where the bubble was, and which sound is playing.
			atPop[0] = b.getX() + "," + b.getY();
			atPop[1] = String.valueOf(Sound.getCurrentlyPlayingSound());
		});
		// String.valueOf turns no sound into "null", so the check fails with a message instead of
		// throwing.
		assertTrue(atPop[1], atPop[1].startsWith("pop"));
		String[] atEnd = new String[1];
		// The position is re-read on every pass, so atEnd holds where the bubble was when it left
		// its parent.
		device.waitFor(() -> (atEnd[0] = bubble.getX() + "," + bubble.getY()) != null && bubble.getParentNode() == null, 5000);
		assertEquals("the popped bubble stays where it was hit", atPop[0], atEnd[0]);
		// Runs on the Director thread, as one finished game worth 1234 points over 3725 s.
		device.waitFor(() -> {
			Statistics.newGame((byte) 0, (byte) 0);
			Statistics.addPoints(1234);
			Statistics.addTime(3725);
			Statistics.completeGameForGameOver();
			return true;
		}, 5000);

		device.tap(v -> v instanceof DarkenButton && ((Button) v).tag == MainScene.INFO_TAG);
		device.waitFor(() -> ((MainScene) Director.getCurrentScene()).getMenuContainer() != null && Director.getCurrentScene().isInteractionEnabled(), 5000);
		device.tap(v -> v instanceof Button && Strings.getString("STATS_STR").equals(((Button) v).getTitle()));
		List<String> shown = statsShown(device);
		for (String[] row : new String[][] { { "STAT_MAIN_SCREEN_BUBBLES_STR", "1" }, { "STAT_TOTAL_POINTS_STR", "1234" },
				{ "STAT_GAMES_PLAYED_STR", "1" }, { "STAT_TIME_HOURS_STR", "1" }, { "STAT_TIME_MIN_STR", "2" }, { "STAT_TIME_SEC_STR", "5" } }) {
			// indexOfSubList needs the value label to follow its name label directly.
			assertNotEquals(row[0] + " in " + shown, -1, Collections.indexOfSubList(shown, List.of(Strings.getString(row[0]), row[1])));
		}

		// The reset button is the last item of the Stats menu.
		Button reset = (Button) menu().getItem(menu().getItemCount() - 1);
		// Drags of 250 px upward until reset fits on screen, at most 10 of them.
		for (int i = 0; i < 10 && device.find(v -> v == reset).getY() + 44 > Device.HEIGHT; i++) {
			device.drag(400, 400, 400, 150);
		}
		tapAtRest(device, v -> v == reset);
		shows(device, Strings.getString("CONFIRM_RESET_STATS_STR"), true);
		tapAtRest(device, v -> promptButton(v, PromptView.CANCEL_BUTTON));
		shows(device, Strings.getString("CONFIRM_RESET_STATS_STR"), false);
		// Cancel leaves every figure as it was.
		assertEquals(shown, statsShown(device));
		tapAtRest(device, v -> v == reset);
		shows(device, Strings.getString("CONFIRM_RESET_STATS_STR"), true);
		tapAtRest(device, v -> promptButton(v, PromptView.OK_BUTTON));
		// OK rebuilds the menu, so a new last item shows that the reset ran.
		device.waitFor(() -> menu() != null && menu().getItem(menu().getItemCount() - 1) != reset, 10000);
		// The title bubble count is back to 0.
		assertNotEquals(-1, Collections.indexOfSubList(statsShown(device), List.of(Strings.getString("STAT_MAIN_SCREEN_BUBBLES_STR"), "0")));
	}

	/** Taps the view once it has stopped moving (a list scrolling, a dialog coming in). */
	private static void tapAtRest(Device device, Predicate<View> which) {
		device.tapWhenReady(which);
	}

	/**
	 * Spins until the text's presence equals shown, failing after 10 s with the screen.
	 */
	private static void shows(Device device, String text, boolean shown) {
		for (long end = System.currentTimeMillis() + 10000; device.screen().contains(text) != shown;) {
			assertTrue(text + (shown ? " missing" : " still") + " on\n" + device.screen(), System.currentTimeMillis() < end);
		}
	}

	/**
	 * Same check as Steps.prompt: the button's grandparent is the dialog.
	 */
	private static boolean promptButton(View v, int tag) {
		return v instanceof Button && ((Button) v).tag == tag && v.getSuperView().getSuperView() instanceof PromptView;
	}

	/**
	 * Pops a title screen bubble as a player would: aims at the centre of a bubble where no control and no other
	 * bubble would take the tap, worked out on the Director thread, and while the tap misses it (it rises on while
	 * the tap travels) aims again from its new place, a few times at most. Fails unless a tap popped that bubble and
	 * no other. atPop runs on the Director thread in the frame after the pop.
	 */
	static AtlasSprite popRisingBubble(Device device, Consumer<AtlasSprite> atPop) {
		AtlasSprite[] bubble = new AtlasSprite[1];
		int[] aim = new int[2];
		long[] popped = new long[2]; // the title screen bubbles popped, before and after
		boolean[] hit = new boolean[1];
		// The >= 0 test only makes the read run on the Director thread, since the count is never
		// negative.
		device.waitFor(() -> (popped[0] = bubblesPopped()) >= 0, 5000);
		for (int tries = 0; !hit[0]; tries++) {
			// Fails on the fifth miss.
			assertTrue("the tap missed the bubble " + tries + " times", tries < 5);
			// Passing the last target lets it be tried first while it is still a valid target.
			device.waitFor(() -> (bubble[0] = aim(bubble[0], aim)) != null, 60000);
			device.tap(aim[0], aim[1]);
			device.waitFor(() -> true, 5000); // the tap is handled by the end of the frame that runs this
			device.waitFor(() -> {
				// A popped bubble stops taking interaction. That is what marks the hit.
				if (hit[0] = !bubble[0].isInteractionEnabled()) {
					popped[1] = bubblesPopped();
					atPop.accept(bubble[0]);
				}
				return true;
			}, 5000);
		}
		// Exactly one more pop, so a tap that popped two bubbles fails.
		assertEquals("title screen bubbles popped", popped[0] + 1, popped[1]);
		return bubble[0];
	}

	/**
	 * The bubble to aim at, last while it still can be, and its centre in aim: a tap there reaches the bubbles
	 * and meets no other bubble (MainScene.touchEvent's reach: a size round it). Or null.
	 */
	private static AtlasSprite aim(AtlasSprite last, int[] aim) {
		Scene scene = Director.getCurrentScene();
		List<AtlasSprite> bubbles = new ArrayList<>();
		for (Object node : scene.getChildrenNodes()) {
			if (node instanceof AtlasSpriteGroup) {
				((Node) node).getChildrenNodes().forEach(b -> bubbles.add((AtlasSprite) b));
			}
		}
		// The last target goes first, so the aim follows the same rising bubble.
		if (bubbles.remove(last)) {
			bubbles.add(0, last);
		}
		for (AtlasSprite b : bubbles) {
			// The width is cast to int before halving: a width of 37.6 gives 37 / 2 = 18.
			int x = b.getX() + (int) b.getWidth() / 2, y = b.getY() + (int) b.getHeight() / 2;
			// Another live bubble counts if the point lies within its box widened by its own size
			// on each side. A bubble at x 100 with width 40 covers x 60 to 180.
			if (b.isInteractionEnabled() && reachesBubbles(scene, x, y) && bubbles.stream().noneMatch(o -> o != b && o.isInteractionEnabled()
					&& x >= o.getX() - o.getWidth() && x <= o.getX() + 2 * o.getWidth() && y >= o.getY() - o.getHeight() && y <= o.getY() + 2 * o.getHeight())) {
				aim[0] = x;
				aim[1] = y;
				return b;
			}
		}
		return null;
	}

	/** Whether a tap at x, y falls to the scene's bubbles: it is on screen and no control (a Button) takes it. */
	private static boolean reachesBubbles(Scene scene, int x, int y) {
		// Climbs from the hit view to the scene. A Button on the way takes the tap, and a null hit
		// (off screen) gives false.
		for (View to = scene.hitTest(x, y); to != null && !(to instanceof Button); to = to.getSuperView()) {
			if (to == scene) {
				return true;
			}
		}
		return false;
	}

	private static long bubblesPopped() {
		// Relies on the first overall row's value being the title screen bubbles popped.
		return Long.parseLong(Statistics.getStatsForOverall().get(0)[1]);
	}

	private static Menu menu() {
		MainScene scene = (MainScene) Director.getCurrentScene();
		// Null unless Stats is the top menu; statsShown waits on that.
		return scene.getMenuContainer() != null && scene.getMenuContainer().getTopMenu() instanceof StatsMenu ? scene.getMenuContainer().getTopMenu() : null;
	}

	/** The Stats rows' texts, in order. */
	private static List<String> statsShown(Device device) {
		List<String> texts = new ArrayList<>();
		device.waitFor(() -> {
			// Cleared on every pass so that a repeated pass does not add the texts twice.
			texts.clear();
			Menu menu = menu();
			for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
				labels(menu.getItem(i), texts);
			}
			return menu != null;
		}, 10000);
		return texts;
	}

	/**
	 * Depth-first with a Label before its children, keeping the on-screen order that
	 * indexOfSubList relies on.
	 */
	private static void labels(View view, List<String> out) {
		if (view instanceof Label) {
			out.add(((Label) view).getText());
		}
		for (Object child : view.getChildrenNodes()) {
			if (child instanceof View) {
				labels((View) child, out);
			}
		}
	}
}
