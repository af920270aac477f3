/*
 * Builds the info screen: a gradient background sent behind everything, top and bottom overlay
 * sprites, a pulsing title, and three tab buttons placed from the "ui.MenuContainer.InfoContainer"
 * layout entries. The tabs carry tags 0, 1 and 2. When clicked, a tab replaces the current menu
 * with a help, stats or about menu, unless that menu is already on top. The help tab starts
 * selected.
 */
package com.welronix.bubblepopper_mcg.menuview;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.menu.AboutMenu;
import com.welronix.bubblepopper_mcg.menu.HelpMenu;
import com.welronix.bubblepopper_mcg.menu.StatsMenu;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;

public class InfoMenuContainer extends ABPMenuContainer {
	public InfoMenuContainer() {
		super("ui.MenuContainer.InfoContainer");
		// On a 480-high screen, the top band ends at y 145.
		View background = new GradientView(0.30208334f,
				MainScene.INFO_BACKGROUND_TOP_COLOR,
				MainScene.INFO_BACKGROUND_MIDDLE_COLOR,
				MainScene.INFO_BACKGROUND_BOTTOM_COLOR);
		addChild(background);
		sendChildToBack(background);

		Sprite topOverlay = new Sprite("info_top_overlay.ctx");
		Sprite bottomOverlay = new Sprite("info_bottom_overlay.ctx");
		bottomOverlay.setY(Director.screenSize.height
				- bottomOverlay.getHeight());

		// When the top overlay is narrower than the screen, both overlays are pushed against the
		// right edge; only the top overlay's width is tested.
		if (topOverlay.getWidth() < Director.screenSize.width) {
			topOverlay
					.setX(Director.screenSize.width - topOverlay.getWidth());
			bottomOverlay.setX(Director.screenSize.width
					- bottomOverlay.getWidth());
		}

		addChild(topOverlay);
		addChild(bottomOverlay);
		Sprite titleNode = new Sprite("info_title.ctx");
		addChild(titleNode);

		LayoutDictionary props = Layout.getDefaultProperties()
				.getChildDictionary("ui.MenuContainer.InfoContainer", false);

		// Centers the title horizontally, then shifts it by the layout offsets.
		titleNode.setPosition(getWidth() / 2 - titleNode.getWidth() / 2
				+ props.getInt("titleXOffset"), props.getInt("titleYOffset"));

		addPulseToTitle(titleNode);

		Point leftButtonPos = props.getPoint("leftTabPos");
		Point middleButtonPos = props.getPoint("middleTabPos");
		Point rightButtonPos = props.getPoint("rightTabPos");

		String statsString = Strings.getString("STATS_STR");
		// In French on screens 240 high or less, the tab uses the short label instead of the
		// localized string.
		if (ABPApp.getABPApp().language.equals("french")
				&& Director.screenSize.height <= 240)
			statsString = "Stats";

		addButton(Strings.getString("HELP_STR"), "ui.Button.LeftMenu",
				leftButtonPos.getX(), leftButtonPos.getY(), 0);
		addButton(statsString, "ui.Button.MiddleMenu", middleButtonPos.getX(),
				middleButtonPos.getY(), 1);
		addButton(Strings.getString("ABOUT_STR"), "ui.Button.RightMenu",
				rightButtonPos.getX(), rightButtonPos.getY(), 2);
	}

	private void addButton(String label, String stylePath, int xPos, int yPos,
			int tag) {
		Button button = new Button(label, stylePath);
		button.setPosition(xPos, yPos);
		button.addListener(this);
		button.tag = tag;
		button.setBehavior(2);
		if (tag == 0){
			button.setSelected(true);
		}
		addChild(button);
	}

	@Override
	protected void buttonClicked(int tag) {
		// The instanceof checks keep a click on the current tab from rebuilding its menu.
		if (tag == 0
				&& !(getMenuView().getTopMenu() instanceof HelpMenu)) {
			getMenuView().replaceMenu(
					new HelpMenu(getMenuView()), false);
		} else if (tag == 1
				&& !(getMenuView().getTopMenu() instanceof StatsMenu)) {
			getMenuView().replaceMenu(
					new StatsMenu(getMenuView()), false);
		} else if (tag == 2
				&& !(getMenuView().getTopMenu() instanceof AboutMenu)) {
			getMenuView().replaceMenu(
					new AboutMenu(getMenuView()), false);
		}
	}
	
	public void checkForCheats(){
		// Cheat checks reach the about menu only while it is on top; otherwise nothing happens.
		if (menuView.getTopMenu() instanceof AboutMenu){
			((AboutMenu)menuView.getTopMenu()).checkForCheats();
		}
	}
}
