/*
 * A sprite with a public flag for whether it has hit a bubble.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import com.welronix.ui.node.Sprite;

public class ShootingBall extends Sprite {
	public boolean hasHitBubble = false;

	public ShootingBall(String imageName) {
		super(imageName);
	}
}
