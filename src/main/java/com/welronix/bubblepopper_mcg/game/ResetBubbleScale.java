/*
 * Runnable that restores a bubble's scale to 1 on both axes.
 */
package com.welronix.bubblepopper_mcg.game;

class ResetBubbleScale implements Runnable
{
	final Bubble bubble;
	
	ResetBubbleScale(Bubble bubble)
	{
		this.bubble = bubble;
	}
	
	public void run()
	{
		bubble.setScale(1, 1);
	}
}
