package com.welronix.bubblepopper_mcg.leaderboards;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.dialog.PromptView;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Label;
import com.welronix.util.Rect;

import java.util.function.Predicate;

import org.robolectric.util.ReflectionHelpers;

/** The taps the leaderboard tests share: on a view once it stands still, then wait for what should follow. */
final class Steps {
	/**
	 * Holds static steps only, so it is never instantiated.
	 */
	private Steps() {
	}

	/** Starts the game and waits for the title screen to settle. */
	static Device start() {
		Device device = Device.start(ABPApp.class);
		// The title screen counts as settled only once it has slid to y 0. A tap made earlier may
		// land on a moving view.
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && Director.getCurrentScene().getY() == 0, 60000);
		return device;
	}

	/** Title screen -> Play -> Timed -> Easy with the 5 s timer, through both tutorials, to the final-score prompt; "Robo" is the saved name. */
	static void playToGameOver(Device device) throws InterruptedException {
		// Set before the game starts so the 5 s timer applies to it.
		ABPApp.cheatLoseQuick = true;
		// Saved before the name prompt, so "Robo" is the name the server and the personal list
		// should receive.
		Preferences.getSharedPreferences().set("savedName", "Robo");
		tap(device, style("ui.Button.MainPlay"), "ui.Button.SetupTimed");
		tap(device, style("ui.Button.SetupTimed"), "ui.Button.SetupEasy");
		tap(device, style("ui.Button.SetupEasy"), string("BUBBLES_TUT_STR"));
		tap(device, label(string("BUBBLES_TUT_STR")), string("TIMER_TUT_STR"));
		tap(device, label(string("TIMER_TUT_STR")), string("POST_TO_LEADERBOARDS_STR"));
	}

	/** Taps the view which accepts once it stands still, then waits until the screen shows the text shown. */
	static void tap(Device device, Predicate<View> which, String shown) throws InterruptedException {
		String at = null;
		// Polls every 300 ms. The view counts as still once two reads in a row give the same rect.
		// Being absent or of zero width starts the count again. Gives up after 60 s and shows the
		// screen.
		for (long end = System.currentTimeMillis() + 60000;;) {
			Thread.sleep(300);
			String now;
			try {
				Rect r = device.find(which);
				now = r.getWidth() > 0 ? r.toString() : null; // not while it is scaled to nothing
			} catch (AssertionError e) {
				now = null;
			}
			if (now != null && now.equals(at)) {
				break;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("never still:\n" + device.screen());
			}
			at = now;
		}
		device.tap(which);
		waitShown(device, shown);
	}

	static void waitShown(Device device, String shown) {
		// Spins without sleeping until the text appears, failing after 60 s.
		for (long end = System.currentTimeMillis() + 60000; !device.screen().contains(shown);) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + shown + " on\n" + device.screen());
			}
		}
	}

	static String string(String key) {
		return Strings.getString(key);
	}

	static Predicate<View> style(String style) {
		// style is read by reflection. Comparing from the argument side means a Button with a null
		// style never matches.
		return v -> v instanceof Button && style.equals(ReflectionHelpers.getField(v, "style"));
	}

	static Predicate<View> title(String key) {
		return v -> v instanceof Button && string(key).equals(((Button) v).getTitle());
	}

	static Predicate<View> label(String text) {
		return v -> v instanceof Label && text.equals(((Label) v).getText());
	}

	static Predicate<View> prompt(int button) {
		// The grandparent check keeps other Buttons that carry the same tag number from matching.
		return v -> v instanceof Button && ((Button) v).tag == button && v.getSuperView().getSuperView() instanceof PromptView;
	}
}
