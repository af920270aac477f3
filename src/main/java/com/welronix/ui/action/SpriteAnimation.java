/*
 * Plays frame-by-frame animation by pushing each entry of a Vector onto a Sprite, as an image name
 * when the first frame is a String or as an Image otherwise. update adds time, clamps it to the
 * total duration, turns it into a frame index and applies that frame only when it moves past the
 * last one shown. finish jumps to the final frame, and rewind clears time and frame tracking so
 * the animation can replay.
 */
package com.welronix.ui.action;

import com.welronix.system.Image;
import com.welronix.ui.node.Sprite;

import java.util.Vector;

/**
 * A SpriteAnimation flips between images in a Sprite to display frame by frame animation.
 */
public class SpriteAnimation extends Action {
	private float secondsBetweenFrames;
	private float elapsed;
	private float duration;
	
	/**
	 * -1 means no frame has been shown yet, so frame 0 counts as new on the first update.
	 */
	private int lastFrameNumber;
	
	private Vector frames;
	private boolean framesAreStrings;
	private boolean framesAreImages;
	
	private Sprite sprite;
	
	public SpriteAnimation(float secondsBetweenFrames, Sprite s, Vector frames) {
		this.frames = frames;
		this.sprite = s;
		this.secondsBetweenFrames = secondsBetweenFrames;
		duration = frames.size() * secondsBetweenFrames;
		lastFrameNumber = -1;
		if (frames == null || frames.size() < 1) {
			throw new RuntimeException("Sprite animation must have at least one frame");
		}
		Object firstFrame = frames.elementAt(0);
		// Only the first frame's type is checked; update and finish cast every later frame to that
		// same type.
		if (firstFrame instanceof String) {
			framesAreStrings = true;
		} else if (firstFrame instanceof Image) {
			framesAreImages = true;
		} else {
			throw new RuntimeException("Sprite animation frames must be an image name, a rect, or an image rect.");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.action.Action#cancel()
	 */
	public void cancel() {
		isDone = true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.action.Action#deepCopy()
	 */
	public Action deepCopy() {
		Vector newFrames = new Vector();
		int numFrames = frames.size();
		for (int i = 0; i < numFrames; i++) {
			newFrames.addElement(frames.elementAt(i));
		}
		// The copy gets its own Vector but shares the frame objects and the sprite.
		return new SpriteAnimation(secondsBetweenFrames, sprite, newFrames);
	}

	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.action.Action#finish()
	 */
	public void finish() {
		if (!isDone) {
			Object lastFrame = frames.elementAt(frames.size() - 1);
			if (framesAreStrings) {
				sprite.setImageName((String) lastFrame);
			} else if (framesAreImages) {
				sprite.setImage((Image) lastFrame);
			}
			isDone = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.action.Action#getDuration()
	 */
	public float getDuration() {
		return duration;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.action.Action#getElapsed()
	 */
	public float getElapsed() {
		return elapsed;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.action.Action#rewind()
	 */
	public void rewind() {
		elapsed = 0;
		lastFrameNumber = -1;
		isDone = false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.action.Action#stop()
	 */
	public void stop() {
		super.stop();
	}

	/*
	 * (non-Javadoc)
	 * @see com.welronix.ui.action.Action#update(float)
	 */
	public void update(float secondsElapsed) {
		// Elapsed keeps accumulating after completion but never exceeds duration.
		elapsed += secondsElapsed;
		if (elapsed > duration) {
			elapsed = duration;
		}
		
		if (!isDone) {
			// With 0.1 seconds per frame and 4 frames (duration 0.4), elapsed 0.25 gives frame 2;
			// elapsed 0.4 gives 4, which min caps at 3, the last frame.
			int currentFrameNumber = Math.min((int) (elapsed / secondsBetweenFrames), frames.size() - 1);
			// The sprite is set only when the index advances, so a large time step jumps straight
			// to the later frame and skips those in between.
			if (currentFrameNumber > lastFrameNumber && currentFrameNumber < frames.size()) {
				Object nextFrame = frames.elementAt(currentFrameNumber);
				if (framesAreStrings) {
					sprite.setImageName((String) nextFrame);
				} else if (framesAreImages) {
					sprite.setImage((Image) nextFrame);
				}
				lastFrameNumber = currentFrameNumber;
				if (currentFrameNumber == frames.size() - 1) {
					isDone = true;
				}
			} else if (currentFrameNumber >= frames.size() - 1) {
				isDone = true;
			}
		}
	}

}
