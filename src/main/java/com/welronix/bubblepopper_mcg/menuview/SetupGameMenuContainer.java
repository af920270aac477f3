/*
 * Builds the game-setup screen: a gradient background, a mode selector highlight, a title bar
 * right-aligned when narrower than the screen and a centered pulsing title, then frees unused
 * textures. The highlight is handed out through getHighlightSprite.
 */
package com.welronix.bubblepopper_mcg.menuview;

import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View;
import com.welronix.ui.node.Sprite;

public class SetupGameMenuContainer extends ABPMenuContainer {
	private Sprite highlight;
	
	public SetupGameMenuContainer() {
		super("ui.MenuContainer.TopOnlyContainer");

		View background = new GradientView(1.0f, MainScene.SETUP_BACKGROUND_TOP_COLOR, MainScene.SETUP_BACKGROUND_MIDDLE_COLOR, MainScene.SETUP_BACKGROUND_BOTTOM_COLOR);
		addChild(background);

		highlight = new Sprite("mode_selector.ctx");
		sendChildToBack(highlight);
		// Sent back after the highlight so the background ends up behind it.
		sendChildToBack(background);
		Sprite overlay = new Sprite("mode_titlebar.ctx");		
		
	    //this if allows for context apps that dont have widescreen content to still display properly
		
		if (overlay.getWidth() < Director.screenSize.width) {
			overlay.setX(Director.screenSize.width - overlay.getWidth());
		}		
		addChild(overlay);
		
		Sprite titleNode = new Sprite("mode_title.ctx");
		addChild(titleNode);

		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("ui.MenuContainer.TopOnlyContainer", false);

		// Centered as on the leaderboard screen, shifted by the TopOnlyContainer layout offsets.
		titleNode.setPosition((this.getWidth()/2 - titleNode.getWidth()/2) + dict.getInt("titleXOffset"), dict.getInt("titleYOffset"));
		addPulseToTitle(titleNode);

		
		Texture2D.deleteUnusedTextures();
	}
	
	public Sprite getHighlightSprite() {
		return highlight;
	}
}
