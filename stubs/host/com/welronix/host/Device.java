package com.welronix.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Label;
import com.welronix.util.Rect;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Stands in for the phone around the game: it starts the activity under Robolectric with the
 * stand-ins, then does what Android's window system would: gives the window focus, hands the GLView
 * its surface, delivers touches and keys, and pauses and resumes the activity. Screen coordinates
 * are the layout's (the display is the layout's size, see QUALIFIERS).
 * A test class that uses it: @RunWith(RobolectricTestRunner.class)
 * and @Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class); one start per test class.
 */
public class Device {
	public static final int WIDTH = 800;
	public static final int HEIGHT = 480;
	/** A landscape display of WIDTH x HEIGHT pixels. */
	public static final String QUALIFIERS = "w" + WIDTH + "dp-h" + HEIGHT + "dp-land-mdpi";
	/** Milliseconds the start may take. */
	private static final long START_TIMEOUT = 30000;
	/** Milliseconds within which a running Director reaches its next frame. */
	private static final long FRAME_TIMEOUT = 5000;
	/** Milliseconds a view may take to come on screen and stand still. */
	private static final long READY_TIMEOUT = 30000;
	/** Milliseconds a view keeps its rect before it counts as standing still. */
	private static final long STILL_MILLIS = 500;

	private final ActivityController<? extends ConcreteApplication> controller;
	private final SurfaceView glView;

	private Device(ActivityController<? extends ConcreteApplication> controller, SurfaceView glView) {
		this.controller = controller;
		this.glView = glView;
	}

	/**
	 * Creates and resumes the activity, gives it focus and a surface, and returns once the
	 * Director has run a frame.
	 */
	public static Device start(Class<? extends ConcreteApplication> activity) {
		LocalServers.start();
		ShadowMediaPlayer.setMediaInfoProvider(SoundStandIn::mediaInfo);
		ActivityController<? extends ConcreteApplication> controller = Robolectric.buildActivity(activity).setup();
		Device device = new Device(controller, ReflectionHelpers.getStaticField(Director.class, "glView"));

		// The surface callbacks need the renderer, which Director.start() makes on its own thread.
		long end = System.currentTimeMillis() + START_TIMEOUT;
		while (ReflectionHelpers.getField(device.glView, "renderer") == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the Director made no renderer (was Director.start() called?)");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		controller.windowFocusChanged(true);
		SurfaceHolder holder = device.glView.getHolder();
		((SurfaceHolder.Callback)device.glView).surfaceCreated(holder);
		((SurfaceHolder.Callback)device.glView).surfaceChanged(holder, PixelFormat.RGB_565, WIDTH, HEIGHT);
		device.waitFor(() -> true, START_TIMEOUT);
		return device;
	}

	/** A finger down and up at (x, y). */
	public void tap(int x, int y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y);
		touch(MotionEvent.ACTION_UP, down, x, y);
	}

	/** A tap at the centre of the first visible view on screen (scene, then overlay) that which accepts. */
	public void tap(Predicate<View> which) {
		Rect r = find(which);
		tap(r.getX() + r.getWidth() / 2, r.getY() + r.getHeight() / 2);
	}

	/**
	 * A tap at the centre of the first visible view on screen (scene, then overlay) that which accepts,
	 * once it takes taps and stands still (see ready).
	 */
	public void tapWhenReady(Predicate<View> which) {
		Rect r = ready(which);
		tap(r.getX() + r.getWidth() / 2, r.getY() + r.getHeight() / 2);
	}

	/**
	 * Waits until the first visible view on screen (scene, then overlay) that which accepts and that takes
	 * taps (it and the views around it) has kept the same, not empty, screen rect for STILL_MILLIS (a slow slide keeps
	 * its rect for a few frames), and returns that rect; fails after READY_TIMEOUT.
	 */
	public Rect ready(Predicate<View> which) {
		Predicate<View> ready = which.and(Device::takesTaps);
		Rect[] r = new Rect[1];
		String[] at = new String[2];
		long[] since = new long[1];
		waitFor(() -> {
			Scene scene = Director.getCurrentScene();
			at[0] = at[1];
			r[0] = find(ready, scene);
			at[1] = r[0] == null ? null : r[0] + " in " + scene.getX() + "," + scene.getY();
			if (at[1] == null || !at[1].equals(at[0])) {
				since[0] = System.currentTimeMillis();
			}
			return at[1] != null && r[0].getWidth() > 0 && System.currentTimeMillis() - since[0] >= STILL_MILLIS;
		}, READY_TIMEOUT);
		return r[0];
	}

	private static boolean takesTaps(View view) {
		for (View v = view; v != null; v = v.getSuperView()) {
			if (!v.isInteractionEnabled()) {
				return false;
			}
		}
		return true;
	}

	/** A Button of that layout style. */
	public static Predicate<View> button(String style) {
		return v -> v instanceof Button && style.equals(ReflectionHelpers.getField(v, "style"));
	}

	/** The current scene's first child of that type, or null; call it on the Director thread (in waitFor). */
	public static <T> T child(Class<T> type) {
		for (Object o : Director.getCurrentScene().getChildrenNodes()) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		return null;
	}

	/** The screen rect of the first visible view on screen (scene, then overlay) that which accepts; fails if none. */
	public Rect find(Predicate<View> which) {
		Rect found = onDirector(() -> find(which, Director.getCurrentScene()), FRAME_TIMEOUT);
		if (found == null) {
			throw new AssertionError("no such view on screen:\n" + screen());
		}
		return found;
	}

	private static Rect find(Predicate<View> which, Scene scene) {
		Scene overlay = ReflectionHelpers.getStaticField(Director.class, "overlayScene");
		Rect r = scene == null ? null : find(scene, scene, which);
		return r != null || overlay == null ? r : find(overlay, overlay, which);
	}

	private static Rect find(Scene scene, View view, Predicate<View> which) {
		for (Object node : view.getChildrenNodes()) {
			if (node instanceof View && ((View)node).isVisible()) {
				View child = (View)node;
				// where it shows: a view scaling in or out takes taps only where it is drawn
				Rect r = which.test(child) ? View.convertRect(child, scene, new Rect.Int(0, 0, child.getWidth(), child.getHeight()), new Rect.Int()) : find(scene, child, which);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** A finger down at (x0, y0), moved in steps to (x1, y1) and lifted there. */
	public void drag(int x0, int y0, int x1, int y1) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x0, y0);
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, down, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		}
		touch(MotionEvent.ACTION_UP, down, x1, y1);
	}

	private void touch(int action, long downTime, int x, int y) {
		glView.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
				x - Director.touchOffsetX(), y - Director.touchOffsetY(), 0));
	}

	/** The Back key, pressed and released, through the activity's window. */
	public void back() {
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * The activity goes to the background, as when another window covers it. The window loses focus
	 * first: a surface lost while the window still has focus holds the GLView's surface recreation
	 * back for five seconds (GLView.waitToRestoreContext), which would freeze the game after resume().
	 */
	public void pause() {
		controller.windowFocusChanged(false);
		controller.pause();
	}

	/** The activity comes back; the game draws again once its surface is rebuilt. */
	public void resume() {
		controller.resume();
		controller.windowFocusChanged(true);
	}

	/** The activity goes out of sight (stopped), as when the user goes to the home screen. */
	public void stop() {
		pause();
		controller.stop();
	}

	/**
	 * Returns once condition, checked on the Director thread between two frames (once a frame), holds;
	 * fails after timeoutMillis. The main looper runs meanwhile, so what the game posts to the UI thread happens.
	 */
	public void waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!onDirector(condition::getAsBoolean, Math.max(end - System.currentTimeMillis(), FRAME_TIMEOUT))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition still false after " + timeoutMillis + " ms; on screen:\n" + screen());
			}
		}
	}

	/**
	 * What is on screen: the current scene's class, then each visible Button (its style, title and
	 * rect) and Label (its text and rect) in it and in the overlay (dialogs).
	 */
	public String screen() {
		return onDirector(() -> {
			StringBuilder out = new StringBuilder();
			Scene scene = Director.getCurrentScene();
			if (scene == null) {
				return "no scene";
			}
			out.append(scene.getClass().getName()).append('\n');
			describe(scene, scene, out);
			Scene overlay = ReflectionHelpers.getStaticField(Director.class, "overlayScene");
			if (overlay != null) {
				out.append("overlay:\n");
				describe(overlay, overlay, out);
			}
			return out.toString();
		}, FRAME_TIMEOUT);
	}

	private static void describe(Scene scene, View view, StringBuilder out) {
		for (Object node : view.getChildrenNodes()) {
			if (!(node instanceof View) || !((View)node).isVisible()) {
				continue;
			}
			View child = (View)node;
			Rect r = View.convertRect(view, scene, child.getRect(), child.getRect());
			String at = r == null ? "" : " at " + r.getX() + "," + r.getY() + " " + r.getWidth() + "x" + r.getHeight();
			if (child instanceof Button) {
				String style = ReflectionHelpers.getField(child, "style");
				String title = ((Button)child).getTitle();
				out.append("  Button ").append(style).append(title == null ? "" : " \"" + title + '"').append(at).append('\n');
			} else if (child instanceof Label) {
				out.append("  Label \"").append(((Label)child).getText()).append('"').append(at).append('\n');
			} else {
				describe(scene, child, out);
			}
		}
	}

	/** Runs what on the Director thread between two frames and returns its result; fails after timeoutMillis. */
	private static <T> T onDirector(Supplier<T> what, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		Object[] result = new Object[1];
		CountDownLatch done = new CountDownLatch(1);
		Director.runOnMainThread(() -> {
			try {
				result[0] = what.get();
			} catch (Throwable t) {
				result[0] = t;
			}
			done.countDown();
		});
		try {
			while (!done.await(10, TimeUnit.MILLISECONDS)) {
				shadowOf(Looper.getMainLooper()).idle();
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("the Director thread ran no frame (paused, or stuck)");
				}
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (result[0] instanceof Throwable) {
			throw new AssertionError("failed on the Director thread", (Throwable)result[0]);
		}
		@SuppressWarnings("unchecked")
		T value = (T)result[0];
		return value;
	}
}
