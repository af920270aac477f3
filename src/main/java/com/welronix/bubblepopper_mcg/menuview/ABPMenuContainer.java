/*
 * Hosts a MenuView inset inside this container and forwards the menu stack calls to it. Button
 * clicks arrive through the listener interface and are passed on by their tag to a protected hook.
 * Subclasses override that hook; here it does nothing.
 */
package com.welronix.bubblepopper_mcg.menuview;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;

public class ABPMenuContainer extends View implements Button.Listener {
	protected MenuView menuView;

	ABPMenuContainer(String stylePath) {
		LayoutDictionary props = Layout.getDefaultProperties().getChildDictionary(
				stylePath, false);
		Insets insets = props.getInsets("insets");
		menuView = new MenuView();
		// The menu view takes the container's width and height at construction minus the insets;
		// for example, a width of 480 with left and right insets of 10 gives 460.
		menuView.setRect(insets.getLeft(), insets.getTop(), getWidth()
				- insets.getLeft() - insets.getRight(), getHeight()
				- insets.getTop() - insets.getBottom());
		addChild(menuView);
	}

	public int getMenuStackSize() {
		return menuView.getMenuStackSize();
	}

	public void popMenu(boolean animated) {
		menuView.popMenu(animated);
	}

	public void pushMenu(Menu menu, boolean animated) {
		menuView.pushMenu(menu, animated);
	}

	public Menu getTopMenu() {
		return menuView.getTopMenu();
	}

	public MenuView getMenuView() {
		return menuView;
	}

	@Override
	public void buttonClicked(Button button) {
		buttonClicked(button.tag);
	}

	protected void buttonClicked(int buttonTag) {

	}
	
	protected void addPulseToTitle(Sprite titleNode) {
		titleNode.setAnchorPoint(0.5f, 0.5f);
		// With the anchor at the center, the sprite scales in place from 1.0 up to 1.03, down to
		// 0.97 and back to 1.0, each step lasting 0.5, and the sequence loops forever.
		titleNode.addAction(new RepeatForeverAction(new SequenceAction(
				new ScaleAction(0.5f, titleNode, 1.0f, 1.03f),
				new ScaleAction(0.5f, titleNode, 1.03f, 0.97f),
				new ScaleAction(0.5f, titleNode, 0.97f, 1.0f))));
	}
}
