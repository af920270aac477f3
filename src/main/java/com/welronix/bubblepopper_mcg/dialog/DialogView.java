/*
 * Shows a content view as a centred modal overlay over a dimmed screen, and animates it in and
 * out. showModal raises static counters, switches event routing to the overlay for the first open
 * dialog and starts Director's input handler thread. It restores routing when the last one closes.
 * animateOutDialog's final callback removes the overlay and stops that thread. The scene, the
 * content view and registered listeners receive will/did show/hide notifications, in that order.
 * setFocusedNode slides the panel up while a text field has focus on devices without a physical
 * keyboard.
 */
package com.welronix.bubblepopper_mcg.dialog;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.TextField;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.scene.SceneDelegateAdapter;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.Vector;

public class DialogView extends View {
	private static interface NotificationDispatcher {
		public void notify(DialogListener listener);
	}

	public static interface DialogListener {
		public void dialogWillShow(DialogView dialog, boolean animated);

		public void dialogWillHide(DialogView dialog, boolean animated);

		public void dialogDidShow(DialogView dialog, boolean animated);

		public void dialogDidHide(DialogView dialog, boolean animated);
	}

	public static final float ANIMATION_TIME = 0.5f;

	/**
	 * Shared by every instance: the count of nested showModal calls and how many of them hold an
	 * InputView.
	 */
	private static int dialogDisplayedCount, inputViewsDisplayed;
	private static final Insets.Int contentInsets, screenEdgeInsets;
	private static final int keyboardHeight;

	static {
		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("DialogView");
		contentInsets = Insets.toInt(dict.getInsets("contentInsets"));
		screenEdgeInsets = Insets.toInt(dict.getInsets("screenEdgeInsets"));
		keyboardHeight = dict.getInt("keyboardHeight");
	}

	private Vector<DialogListener> listeners = new Vector<DialogListener>();

	private View dimView;
	private ExpandingImageView backgroundView;

	private View contentView;
	private boolean shown;
	/**
	 * Non-null while a show or hide animation runs; each runnable clears it when its sequence
	 * ends.
	 */
	private Action currentAnimation;

	/**
	 * Registered on the scene only while shown, so Escape starts the hide animation.
	 */
	private SceneDelegateAdapter escapeCatcher = new SceneDelegateAdapter() {
		public boolean escapePressed(Scene scene, KeyEvent event) {
			animateOutDialog();
			return true;
		}
	};

	private Scene myScene;
	private boolean movedForKeyboard;

	public DialogView() {
		dimView = new View();
		dimView.setBackgroundColor(new RGBAColor(0, 0, 0, 0.5f));
		backgroundView = new ExpandingImageView() {
			public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
				this.getScene().setFocusedView(this);
				return true;
			}
		};
		backgroundView.setFocusable(true);
		backgroundView.setAnchorPoint(0.5f, 0.5f);
		backgroundView.setInteractionEnabled(true);
		addChild(dimView);
		addChild(backgroundView);
		setupNode();
	}

	private void setupNode() {
		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("DialogView");
		backgroundView.setImage(dict.getImage("backgroundImage"));
		backgroundView.setStaticEdgeInsets(dict.getInsets("backgroundExpandInsets"));
	}

	private static final Point.Float temp1 = new Point.Float(0, 0), temp2 = new Point.Float(0, 0);

	/**
	 * Work out the old position, then the new one, then put the view back at the old one. The move
	 * action then animates the 0.25 s slide between them. Position only changes when the keyboard
	 * state flips, so focus moving between two text fields does not re-trigger it.
	 */
	protected void setFocusedNode(Node newFocus, boolean focused) {
		// If we're on a non-keyboard system and a text field gains focus.
		boolean nowMovedForKeyboard = (newFocus instanceof TextField && focused && !Director.hasPhysicalKeyboard());

		if (nowMovedForKeyboard != movedForKeyboard) {
			positionBackgroundView();
			temp1.set(backgroundView.getXf(), backgroundView.getYf());

			movedForKeyboard = nowMovedForKeyboard;
			positionBackgroundView();
			temp2.set(backgroundView.getXf(), backgroundView.getYf());

			backgroundView.setPosition(temp1);

			// Start from the old position and animate to the new one.
			addAction(new MoveAction(0.25f, backgroundView, temp2));
		}
	}

	public void setContentView(View theContentView) {
		if (contentView != null) {
			backgroundView.removeChild(contentView);
		}
		contentView = theContentView;
		if (theContentView != null) {
			backgroundView.addChild(theContentView);
		}

		theContentView.setPosition(contentInsets.left, contentInsets.top);

		int width = contentView.getWidth() + contentInsets.left + contentInsets.right;
		int height = contentView.getHeight() + contentInsets.top + contentInsets.bottom;
		backgroundView.setSize(width, height);

		// With a 0.5 anchor, an odd size puts the centre on a half pixel. For example, a width of
		// 201 gives an offset of 0.5, so the left edge lands at screen/2 + 0.5 − 100.5, a whole
		// pixel.
		float xOffset = (width & 1) == 1 ? 0.5f : 0;
		float yOffset = (height & 1) == 1 ? 0.5f : 0;

		backgroundView.setPosition(Director.screenSize.width / 2 + xOffset, Director.screenSize.height / 2 + yOffset);
	}

	/**
	 * Same sizing as setContentView, but the vertical centre is taken inside the visible area. For
	 * example, a screen height of 480, keyboardHeight 200 with the keyboard up, and insets top 10
	 * and bottom 20 give (280 + 10) / 2 = 145 plus the odd-height offset.
	 */
	private void positionBackgroundView() {
		int width = contentView.getWidth() + contentInsets.left + contentInsets.right;
		int height = contentView.getHeight() + contentInsets.top + contentInsets.bottom;
		backgroundView.setSize(width, height);

		float xOffset = (width & 1) == 1 ? 0.5f : 0;
		float yOffset = (height & 1) == 1 ? 0.5f : 0;

		// Center within the area above the keyboard when it is up.
		int viewHeight = Director.screenSize.height - (movedForKeyboard ? keyboardHeight : 0);

		int verticalMargin = contentInsets.bottom - contentInsets.top; // This may be negative, but that's ok

		backgroundView.setPosition(Director.screenSize.width / 2 + xOffset, (viewHeight + verticalMargin) / 2 + yOffset);
	}

	public View getContentView() {
		return contentView;
	}

	/**
	 * Stays true through the hide animation, until its callback clears currentAnimation.
	 */
	public boolean isShown() {
		return shown || currentAnimation != null;
	}

	public boolean escapePressed(KeyEvent event) {
		animateOutDialog();
		return true;
	}

	/**
	 * Any running animation, including an unfinished hide, is removed first, so its completion
	 * callback never runs.
	 */
	private void animateInDialog() {
		if (!shown) {
			shown = true;

			if (currentAnimation != null) {
				removeAction(currentAnimation);
			}

			// The view must be added as an overlay before getScene() can return the scene that
			// gets the Escape delegate.
			Director.addOverlayView(this);
			myScene = getScene();
			myScene.addDelegate(escapeCatcher);
			doNotifyDialogWillShow(true);

			shown = true;

			backgroundView.setScale(0);
			backgroundView.setOpacity(0);
			dimView.setOpacity(0);

			// The dim layer fades over the whole 0.5 s and the panel becomes opaque in the first
			// quarter. Only the scale sequence ends with the callback, so didShow fires when
			// scaling finishes.
			currentAnimation = new CompositeAction(new FadeToAction(ANIMATION_TIME, dimView, 1),
					new FadeToAction(ANIMATION_TIME / 4, backgroundView, 1),
					new SequenceAction(new ScaleAction(ANIMATION_TIME, backgroundView, 0.0f, 1.0f, 1.5f, 1.0f),
							new CallFunctionAction(new Runnable() {
								public void run() {
									doNotifyDialogDidShow(true);
									currentAnimation = null;
								}
							})));

			addAction(currentAnimation);
		}
	}

	private void animateOutDialog() {
		if (shown) {
			shown = false;

			if (currentAnimation != null) {
				removeAction(currentAnimation);
			}

			doNotifyDialogWillHide(true);

			// The panel fades only in the last quarter (after a 0.375 s wait), so it vanishes as
			// the scale reaches 0. The callback then tears down in order: the delegate, the
			// overlay, the animation marker, the didHide notification and the input thread.
			currentAnimation = new CompositeAction(new FadeToAction(ANIMATION_TIME, dimView, 0), new ScaleAction(
					ANIMATION_TIME, backgroundView, 1.0f, 1.5f, 1.0f, 0.0f), new SequenceAction(new WaitAction(
					ANIMATION_TIME * 3 / 4), new FadeToAction(ANIMATION_TIME / 4, backgroundView, 0),
					new CallFunctionAction(new Runnable() {
						public void run() {
							myScene.removeDelegate(escapeCatcher);
							Director.removeOverlayView(DialogView.this);
							currentAnimation = null;
							doNotifyDialogDidHide(true);
							Director.stopRunningInputHandlerThread();
						}
					})));

			addAction(currentAnimation);
		}
	}

	/**
	 * The counters go up before the dialog animates in and come back down after
	 * startRunningInputHandlerThead returns. Only the outermost dialog (count 1 → 0) switches
	 * event and update routing.
	 */
	public DialogView showModal() {
		dialogDisplayedCount++;

		if (contentView instanceof InputView) {
			inputViewsDisplayed++;
		}

		animateInDialog();

		if (dialogDisplayedCount == 1) {
			Director.setOverlaySceneReceivesEvents(true);
			Director.setOverlaySceneReceivesUpdates(true);
			Director.setMainSceneReceivesEvents(false);
		}

		Director.startRunningInputHandlerThead();

		dialogDisplayedCount--;

		if (contentView instanceof InputView) {
			inputViewsDisplayed--;
		}
		if (dialogDisplayedCount == 0) {
			Director.setOverlaySceneReceivesEvents(false);
			Director.setOverlaySceneReceivesUpdates(false);
			Director.setMainSceneReceivesEvents(true);
		}

		return this;
	}

	/**
	 * Shows the on-screen keyboard when at least one open dialog holds an InputView and the device
	 * has no physical keyboard.
	 */
	public static void ensureKeyboardUpForInputView() {
		if (inputViewsDisplayed > 0 && !Director.hasPhysicalKeyboard()) {
			Director.showKeyboard();
		}
	}

	public void endModal() {
		animateOutDialog();
	}

	private void doNotifyDialogWillShow(final boolean animated) {
		doNotify(new NotificationDispatcher() {
			public void notify(DialogListener listener) {
				listener.dialogWillShow(DialogView.this, animated);
			}
		});
	}

	private void doNotifyDialogWillHide(final boolean animated) {
		doNotify(new NotificationDispatcher() {
			public void notify(DialogListener listener) {
				listener.dialogWillHide(DialogView.this, animated);
			}
		});
	}

	private void doNotifyDialogDidShow(final boolean animated) {
		doNotify(new NotificationDispatcher() {
			public void notify(DialogListener listener) {
				listener.dialogDidShow(DialogView.this, animated);
			}
		});
	}

	private void doNotifyDialogDidHide(final boolean animated) {
		doNotify(new NotificationDispatcher() {
			public void notify(DialogListener listener) {
				listener.dialogDidHide(DialogView.this, animated);
			}
		});
	}

	/**
	 * The listener count is read once, so listeners added during a notification are not called in
	 * this pass.
	 */
	private void doNotify(NotificationDispatcher notifier) {
		if (myScene instanceof DialogListener) {
			notifier.notify((DialogListener) myScene);
		}
		if (contentView instanceof DialogListener) {
			notifier.notify((DialogListener) contentView);
		}
		int count = listeners.size();
		for (int i = 0; i < count; i++) {
			notifier.notify(listeners.elementAt(i));
		}
	}

	public void addListener(DialogListener listener) {
		listeners.addElement(listener);
	}

	public void removeListener(Object listener) {
		listeners.removeElement(listener);
	}

	public float getAnimationTime() {
		return ANIMATION_TIME;
	}

	/**
	 * Width left for content. For example, a screen width of 320 minus content insets of 10 + 10
	 * and screen edge insets of 8 + 8 gives 284.
	 */
	public static int getMaxContentWidth() {
		return Director.screenSize.width - contentInsets.right - contentInsets.left - screenEdgeInsets.left
				- screenEdgeInsets.right;
	}

	public static int getMaxContentHeight() {
		return Director.screenSize.height - contentInsets.bottom - contentInsets.top - screenEdgeInsets.top
				- screenEdgeInsets.bottom;
	}
}
