package com.welronix.bubblepopper_mcg.game;

class BubbleClosure4 implements Runnable
{
	final Bubble bubble;
	
	BubbleClosure4(Bubble bubble)
	{
		this.bubble = bubble;
	}
	
	public void run()
	{
		bubble.setScale(1, 1);
	}
}
