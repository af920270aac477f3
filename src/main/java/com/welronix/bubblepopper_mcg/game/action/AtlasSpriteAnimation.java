package com.welronix.bubblepopper_mcg.game.action;

import com.welronix.ui.action.Action;
import com.welronix.ui.node.AtlasSprite;

import java.util.Vector;

/**
 * Steps an AtlasSprite through named frames at a fixed rate and finishes on the last frame.
 */
public class AtlasSpriteAnimation extends Action {
	private Vector<String> frames; // frames to loop through
	private AtlasSprite sprite; // sprite we will modify
	private float secondsBetweenFrames; // time in between frames
	
	private float duration; // how long the whole animation takes
	private float elapsed; // how long we've played so far
	private int lastFrameNumber; // the # of the last frame we set the sprite to
	
	public AtlasSpriteAnimation (float timePerFrame, AtlasSprite spriteToAnimate, Vector<String> frameList) {
		super();
		
		frames = frameList;
		sprite = spriteToAnimate;
		secondsBetweenFrames = timePerFrame;
		// e.g. 4 frames at 0.1 s gives 0.4 s.
		duration = frames.size() * secondsBetweenFrames;
		lastFrameNumber = -1;
		
		if(frames == null || frames.size() < 1) {
			throw new RuntimeException("Atlas Sprite animation must have at least one frame");
		}
	}
	
	@Override
	public void update(float dt) {
		elapsed += dt;
		if(elapsed>duration)
			elapsed = duration;
		
		if (!isDone) {
			// Frame index is elapsed/secondsBetweenFrames, clamped to the last frame, e.g. 0.25 s
			// at 0.1 s per frame shows frame 2.
			int frameNumber = Math.min((int)(elapsed/secondsBetweenFrames), frames.size() - 1);
		
			if (frameNumber != lastFrameNumber && frameNumber < frames.size()) { // don't overflow the array!
				String frame = frames.elementAt(frameNumber);
				// A sprite with no parent is not redrawn, but the frame still counts as shown, so
				// the animation keeps advancing and can finish.
				if (sprite.getParentNode() != null) {
					sprite.setImage(frame);
				}
			
				lastFrameNumber = frameNumber;
				if(frameNumber == frames.size() - 1) 
					isDone = true;
			
			} else {
				if (frameNumber >= frames.size() - 1)
					isDone = true;
			}
		}
	}

	@Override
	public void cancel() {
		isDone = true;
		
	}

	@Override
	public void finish() {
		if (!isDone) {
			String frame = frames.elementAt(frames.size() - 1); // last frame in the list
			sprite.setImage(frame);
			isDone = true;
		}		
	}

	@Override
	public Action deepCopy() {	
		// make a copy of our frames array
		Vector<String> newVector = new Vector<String>();
		
		int i, size = frames.size();
		
		for (i=0;i<size;i++) {
			newVector.addElement(frames.elementAt(i));
		}
		
		return new AtlasSpriteAnimation(secondsBetweenFrames, sprite, newVector);
	}

	@Override
	public void rewind() {
		elapsed = 0;
		lastFrameNumber = -1;
		isDone = false;
	}
	
	@Override
	public float getDuration() {
		return duration;
	}
	
	@Override
	public float getElapsed() {
		return elapsed;
	}

	@Override
	public void stop() {
		super.stop();
	}

}
