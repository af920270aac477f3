/*
 * Builds a dialog body made of a prompt view with a centred row of OK and/or Cancel buttons below
 * it. The size is chosen by searching widths against the maximum content area. A shared listener
 * stores the tag of the clicked button. The static prompt helper wraps the view in a DialogView,
 * closes it on any click, and returns the stored choice after showModal returns.
 */
package com.welronix.bubblepopper_mcg.dialog;

import com.welronix.system.AnchorAlignment;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Label;

public class PromptView extends View implements DialogView.DialogListener {
	public static final int OK_BUTTON = 0;
	public static final int CANCEL_BUTTON = 1;

	public static final int STYLE_OK = 0;
	public static final int STYLE_OK_CANCEL = 1;
	public static final int STYLE_CANCEL = 2;

	public static final int RESPONSE_ESCAPE = -1;
	public static final int RESPONSE_DISMISSED = -2;

	private static int buttonSpacing, buttonTextSpacing;

	static {
		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("PromptView");
		buttonSpacing = dict.getInt("buttonSpacing");
		buttonTextSpacing = dict.getInt("buttonTextSpacing");
	}

	/**
	 * Stays −1 (RESPONSE_ESCAPE) if the dialog closes by Escape, because no button records a tag
	 * then.
	 */
	private int selectedButton = -1;

	protected View prompt;
	protected Button[] buttons;
	private View buttonView;

	public PromptView(String promptString, int style, Button.Listener listener) {
		this((Object) promptString, style, listener);
	}

	protected PromptView(Object promptData, int style, Button.Listener listener) {
		prompt = createPrompt(promptData);
		addChild(prompt);

		switch (style) {
		case STYLE_OK:
			buttons = new Button[1];
			buttons[0] = new Button("PromptView.okButton", false);
			break;
		case STYLE_OK_CANCEL:
			buttons = new Button[2];
			buttons[0] = new Button("PromptView.okButton", false);
			buttons[1] = new Button("PromptView.cancelButton", false);
			// Only Cancel buttons get a tag here; the OK button keeps the tag it was constructed
			// with.
			buttons[1].tag = CANCEL_BUTTON;
			break;
		case STYLE_CANCEL:
			buttons = new Button[1];
			buttons[0] = new Button("PromptView.cancelButton", false);
			buttons[0].tag = CANCEL_BUTTON;
			break;
		}

		Button.Listener choiceRecorder = new Button.Listener() {
			public void buttonClicked(Button button) {
				selectedButton = button.tag;
			}
		};

		buttonView = new View();

		for (int i = 0; i < buttons.length; i++) {
			buttonView.addChild(buttons[i]);
			buttons[i].addListener(choiceRecorder);

			if (listener != null) {
				buttons[i].addListener(listener);
			}

			// Set up focus overrides between neighboring buttons
			if (i > 0) {
				// In the (−1, 0) direction focus goes to the previous button, and the first button
				// points to itself. In (1, 0) it goes to the next, and the last points to itself.
				// (0, 1) always stays put.
				buttons[i].setNextFocusOverride(-1, 0, buttons[i - 1]);
			} else {
				buttons[i].setNextFocusOverride(-1, 0, buttons[0]);
			}

			if (i + 1 < buttons.length) {
				buttons[i].setNextFocusOverride(1, 0, buttons[i + 1]);
			} else {
				buttons[i].setNextFocusOverride(1, 0, buttons[i]);
			}
			buttons[i].setNextFocusOverride(0, 1, buttons[i]);
		}

		addChild(buttonView);
		layoutPrompt();
	}

	public void addListener(Button.Listener listener) {
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].addListener(listener);
		}
	}

	public int getSelectedButton() {
		return selectedButton;
	}

	protected View createPrompt(Object promptData) {
		Label p = new Label((String) promptData);
		p.setWraps(true);
		p.setAlignment(AnchorAlignment.CENTER);
		return p;
	}

	protected int getMaxWidth() {
		return DialogView.getMaxContentWidth();
	}

	protected int getMaxHeight() {
		return DialogView.getMaxContentHeight();
	}

	protected int getMinWidth() {
		return buttonView.getWidth();
	}

	// Find the narrowest width that fits the height limit, then the width whose aspect ratio best matches the maximum area's
	private void layoutPrompt() {
		layoutButtons();

		int maxWidth = getMaxWidth();
		int maxHeight = getMaxHeight();

		float idealRatio = (maxWidth) / (float) maxHeight;

		int minWidth = getMinWidth();
		int size = (minWidth + maxWidth) / 2;
		while (minWidth < maxWidth) {
			prompt.setWidth(size);
			prompt.sizeToFit();
			int totalHeight = prompt.getHeight() + buttonView.getHeight();
			if (totalHeight > maxHeight) {
				minWidth = size + 1;
			} else {
				maxWidth = size;
			}
			size = (minWidth + maxWidth) / 2;
		}

		minWidth = maxWidth;
		maxWidth = DialogView.getMaxContentWidth();

		size = (minWidth + maxWidth) / 2;
		while (minWidth + 1 < maxWidth) {
			int height = computeHeightForWidth(size);
			float ratio = size / (float) height;
			if (ratio < idealRatio) {
				minWidth = size;
			} else {
				maxWidth = size;
			}
			size = (minWidth + maxWidth) / 2;
		}

		int wideHeight = computeHeightForWidth(maxWidth);
		int narrowHeight = computeHeightForWidth(minWidth);

		float wideRatio = maxWidth / (float) wideHeight;
		float narrowRatio = minWidth / (float) narrowHeight;

		float wideDiff = (1 - wideRatio / idealRatio);
		float narrowDiff = (1 - narrowRatio / idealRatio);

		if (wideDiff < narrowDiff) {
			setSize(maxWidth, wideHeight);
		} else {
			setSize(minWidth, narrowHeight);
		}
	}

	/**
	 * Re-applies the final width to the prompt, because the height probes left it at the last
	 * trial width. The buttons are then centred below the prompt: a width of 200 with 120-wide
	 * buttons gives x = 40.
	 */
	public void setSize(int width, int height) {
		super.setSize(width, height);
		prompt.setWidth(width);
		prompt.sizeToFit();

		buttonView.setPosition((width - buttonView.getWidth()) / 2, prompt.getY() + prompt.getHeight() + buttonTextSpacing);
	}

	/**
	 * Has the side effect of resizing the prompt to the trial width.
	 */
	private int computeHeightForWidth(int width) {
		prompt.setWidth(width);
		prompt.sizeToFit();

		return prompt.getHeight() + buttonView.getHeight() + buttonTextSpacing;
	}

	/**
	 * Places buttons left to right. For example, widths 80 and 60 with a spacing of 10 give x = 0
	 * and x = 90; the row is then shrunk to fit.
	 */
	private void layoutButtons() {
		int x = 0;
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setX(x);
			x += (buttons[i].getWidth() + buttonSpacing);
		}
		buttonView.sizeToFit();
	}

	public void dialogDidHide(DialogView dialog, boolean animated) {
	}

	public void dialogDidShow(DialogView dialog, boolean animated) {
		setInitialFocus();
	}

	public void setResponseAsDismissed() {
		this.selectedButton = RESPONSE_DISMISSED;
	}

	public void setInitialFocus() {
		if (!Director.isTouchScreen()) {
			getScene().setFocusedView(buttons[0]);
		}
	}

	public void dialogWillHide(DialogView dialog, boolean animated) {
	}

	public void dialogWillShow(DialogView dialog, boolean animated) {
	}

	public static int prompt(String title, int style) {
		return prompt(new PromptView(title, style, null));
	}

	/**
	 * choiceRecorder was registered in the constructor, before this closing listener, and the
	 * selected button is read only after showModal returns.
	 */
	protected static int prompt(PromptView promptView) {
		final DialogView dialog = new DialogView();
		Button.Listener buttonListener = new Button.Listener() {
			public void buttonClicked(Button button) {
				dialog.endModal();
			}
		};
		promptView.addListener(buttonListener);
		dialog.setContentView(promptView);
		dialog.showModal();
		return promptView.getSelectedButton();
	}
}
