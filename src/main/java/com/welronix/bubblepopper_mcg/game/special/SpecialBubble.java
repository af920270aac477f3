/*
 * Base for power-up bubbles. It builds the image name by adding "_small.png" or ".png", sets
 * bubbleColor to -1, stores row and column and positions the bubble. When the group's scene is a
 * GameScene, it adds a glow there.
 */
package com.welronix.bubblepopper_mcg.game.special;

import com.welronix.bubblepopper_mcg.game.Bubble;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.ui.node.AtlasSpriteGroup;

public class SpecialBubble extends Bubble {

	protected SpecialBubble(int row, int column, String image, boolean isSmallerBubble, AtlasSpriteGroup group){
		super(image + (isSmallerBubble ? "_small.png" : ".png"), isSmallerBubble, group);
		bubbleColor = -1;
		this.row = row;
		this.column = column;
		updatePosition();
		if(group.getScene() != null && group.getScene() instanceof GameScene){
			((GameScene)group.getScene()).newSpecialGlow(getX()-getWidth()/2, getY()-getHeight());
		}
	}
	
	protected SpecialBubble() {
		super();
	}

}
