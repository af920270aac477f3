/*
 * Spawns decorative bubble sprites and particle actions on an atlas sprite group. Powerup
 * particles and the level-end effect are handed to spawn actions. The level-start effect creates
 * its own sprites, each moving past the screen height and then removing itself.
 */
package com.welronix.bubblepopper_mcg.game;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.action.SpawnBubbleAction;
import com.welronix.bubblepopper_mcg.game.action.SpawnLevelEndBubblesAction;
import com.welronix.ui.Director;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.node.AtlasSprite;
import com.welronix.ui.node.AtlasSpriteGroup;
import com.welronix.util.Point;

public class BubbleSpriteGroup extends AtlasSpriteGroup
{

	public static final int BUBBLES_TO_SPAWN_FOR_START_ANIM = 50;
	/**
	 * One shared point that each addBubble call rewrites to hold that sprite's target.
	 */
	private static Point tempPoint = new Point.Int(0, 0);

	public BubbleSpriteGroup(String name)
	{
		super(name);
	}

	public void beginBubbleParticlesForPowerup(float centerX, float centerY,
			float width, float height, boolean vertical)
	{
		addAction(new SpawnBubbleAction(this, .5f, centerX, centerY, width, height, vertical));
	}

	public void beginLevelEndAnimation(float duration)
	{
		addAction(new SpawnLevelEndBubblesAction(this, duration));
	}

	/**
	 * Spreads 50 bubbles at evenly spaced heights from 0 to 49/50 of the screen height, each at a
	 * random x, with scale 0.5 plus or minus up to about 0.22 (0.5/2.25).
	 */
	public void beginLevelStartAnimation(float duration)
	{
		for (int i = 0; i < BUBBLES_TO_SPAWN_FOR_START_ANIM; i++)
		{
			float percent = i / (float) BUBBLES_TO_SPAWN_FOR_START_ANIM;
			float scale = .5f + (ABPApp.rand.nextFloat() - .5f) / 2.25f;
			addBubble(ABPApp.rand.nextInt(Director.screenSize.width),
					(int) (Director.screenSize.height * percent), scale,
					duration);
		}
	}

	private void addBubble(int x, int y, float scale, float duration)
	{
		AtlasSprite bubble = new AtlasSprite("levelend_bubble.png", this);
		bubble.setAnchorPoint(.5f, .5f);
		bubble.setPosition(x, y);
		bubble.setScale(scale, scale);

		// The target keeps x and is one screen height plus the sprite height beyond the start y,
		// so every sprite travels the same distance.
		tempPoint.set(bubble.getX(), Director.screenSize.height + bubble.getHeight() + bubble.getY());
		
		// Each move lasts the duration minus a random amount under 0.25, so sprites finish at
		// staggered times; then the sprite is removed from its parent.
		bubble.addAction(new SequenceAction(new MoveAction(duration
				- (ABPApp.rand.nextFloat() / 4f), bubble, tempPoint),
				new CommonAction.RemoveFromParentAction(bubble)));

	}

}
