/*
 * Builds a prompt dialog body with a label and a single text field, plus OK/Cancel buttons
 * inherited from PromptView. The inner view arranges the label above or beside the field depending
 * on the width available. The outer class moves focus into the field once the dialog has shown,
 * and puts back the earlier focus before it hides. input() runs the whole modal exchange and
 * returns the text only when OK is chosen.
 */
package com.welronix.bubblepopper_mcg.dialog;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.control.TextField;
import com.welronix.ui.node.Label;

public class InputView extends PromptView {
	private static final int labelFieldHorizontalPadding;

	static {
		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("InputView");
		labelFieldHorizontalPadding = dict.getInt("labelFieldHorizontalPadding");
	}

	protected static class InputPromptView extends View {
		protected Label label;
		protected TextField field;
		protected int lastLayoutWidth;
		protected int singleLineWidth;
		protected int textFieldOffset;

		public InputPromptView(String title, int maxLength) {
			label = new Label(title);
			label.sizeToFit();

			singleLineWidth = label.getWidth();

			addChild(label);

			field = new TextField();

			if (maxLength > 0) {
				field.setMaxLength(maxLength);
			}

			addChild(field);

			setupNode();
		}

		private void setupNode() {
			LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary(
					"ui.TextField.states.normal.background", true);
			textFieldOffset = dict.getInsets("insets").getTop();
		}

		public void sizeToFit() {
			layoutView();
			super.sizeToFit();
		}

		public void setRect(float x, float y, float width, float height) {
			super.setRect(x, y, width, height);
			layoutView();
		}

		/**
		 * Skips work when the width has not changed. Take singleLineWidth = 80: a width of 60
		 * wraps the label above the field; 120 keeps it on one line above the field; 200 places
		 * them side by side. In the side-by-side case the label drops by textFieldOffset to line
		 * up with the field's text, and the field gets 200 − 80 − padding.
		 */
		protected void layoutView() {
			int width = getWidth();
			if (lastLayoutWidth == width) {
				return;
			}
			if (width < singleLineWidth) {
				label.setY(0);
				label.setWraps(true);
				label.setWidth(width);
				label.sizeToFit();
				field.setWidth(width);
				field.setPosition(0, label.getHeight());
			} else if (width < singleLineWidth * 2) {
				label.setY(0);
				label.setWraps(false);
				label.setWidth(width);
				field.setWidth(width);
				field.setPosition(0, label.getHeight());
			} else {
				label.setY(textFieldOffset);
				label.setWraps(false);
				label.setWidth(singleLineWidth);
				field.setWidth(width - singleLineWidth - labelFieldHorizontalPadding);
				field.setPosition(singleLineWidth + labelFieldHorizontalPadding, 0);
			}
			lastLayoutWidth = width;
		}

	}

	private View originalFocus;

	public InputView(String title, int style) {
		super(title, style, null);
	}

	protected InputView(Object promptData, int style) {
		super(promptData, style, null);
	}

	/**
	 * Records the previous focus only once, so a repeat show does not capture the field itself.
	 * This replaces PromptView's button focus.
	 */
	public void dialogDidShow(DialogView dialog, boolean animated) {
		if (originalFocus == null) {
			originalFocus = getScene().getFocusedView();
		}
		getScene().setFocusedView(((InputPromptView) prompt).field);
	}

	public void dialogWillHide(DialogView dialog, boolean animated) {
		getScene().setFocusedView(originalFocus);
	}

	protected View createPrompt(Object promptData) {
		return new InputPromptView((String) promptData, -1);
	}

	/**
	 * Minimum equals maximum, so both searches in layoutPrompt exit at once and the prompt is laid
	 * out at the full maximum content width.
	 */
	protected int getMinWidth() {
		return getMaxWidth();
	}

	public String getInput() {
		return ((InputPromptView) prompt).field.getText();
	}

	public void setInput(String input) {
		if (input != null) {
			((InputPromptView) prompt).field.setText(input);
			((InputPromptView) prompt).field.setCursorPosition(input.length());
		} else {
			((InputPromptView) prompt).field.setText("");
		}
	}

	/**
	 * The prompt is created with no length limit (−1), so the limit is applied here. The result is
	 * null for Cancel, Escape or dismissal.
	 */
	public static String input(String title, String initialValue, int maxLength) {
		InputView inputView = new InputView(title, STYLE_OK_CANCEL);
		inputView.setInput(initialValue);
		((InputPromptView) inputView.prompt).field.setMaxLength(maxLength);
		int choice = prompt(inputView);
		return (choice == OK_BUTTON ? inputView.getInput() : null);
	}

}
