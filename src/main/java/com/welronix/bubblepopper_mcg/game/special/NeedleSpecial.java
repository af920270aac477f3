/*
 * A power-up bubble with four corner needle sprites that it fires diagonally off screen when
 * popped. The game constructor, or postLoadSetImageName after a save-state load, creates the
 * needles in the bubble's sprite group, reads pixel offsets from the "app.game.NeedlePowerup"
 * layout dictionary and places the needles around the bubble. setRect places them again whenever
 * the bubble's rectangle changes. animateOut waits for the bubble's turn, plays a scale pulse and
 * launches the needles at its peak through setupNeedles, then removes the bubble.
 */
package com.welronix.bubblepopper_mcg.game.special;

import com.welronix.bubblepopper_mcg.game.action.ABPScaleAction;
import com.welronix.bubblepopper_mcg.game.statistics.Statistics;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.AtlasSprite;
import com.welronix.ui.node.AtlasSpriteGroup;

public class NeedleSpecial extends SpecialBubble {
	/**
	 * The four needles are null until the game constructor or postLoadSetImageName creates them;
	 * setNeedlePosition tests only upLeftNeedle, so all four must be created together.
	 */
	private AtlasSprite upLeftNeedle;
	private AtlasSprite upRightNeedle;
	private AtlasSprite downRightNeedle;
	private AtlasSprite downLeftNeedle;
	
	/**
	 * Pixel offsets subtracted from the computed corner points in setNeedlePosition; the small*
	 * set is used instead when isSmallerBubble is true.
	 */
	private int leftXOffset;
	private int rightXOffset;
	private int topYOffset;
	private int bottomYOffset;
	private int smallLeftXOffset;
	private int smallRightXOffset;
	private int smallTopYOffset;
	private int smallBottomYOffset;
	
	public NeedleSpecial(int row, int column, boolean isSmallerBubble, AtlasSpriteGroup group, boolean forGame){
		super(row, column, "powerup_needles_main", isSmallerBubble, group);
		// Only bubbles built with forGame true are counted in Statistics; the four-argument
		// constructor passes true.
		if(forGame){
			Statistics.addNeedles();
		}
		
		if(isSmallerBubble){
			upLeftNeedle = new AtlasSprite("powerup_needle_up_left_small.png", group);
			upRightNeedle = new AtlasSprite("powerup_needle_up_right_small.png", group);
			downRightNeedle = new AtlasSprite("powerup_needle_down_right_small.png", group);
			downLeftNeedle = new AtlasSprite("powerup_needle_down_left_small.png", group);
		}else{
			upLeftNeedle = new AtlasSprite("powerup_needle_up_left.png", group);
			upRightNeedle = new AtlasSprite("powerup_needle_up_right.png", group);
			downRightNeedle = new AtlasSprite("powerup_needle_down_right.png", group);
			downLeftNeedle = new AtlasSprite("powerup_needle_down_left.png", group);
		}
		
		// Called after the needles are created in the same group, so the bubble body sits in front
		// of them.
		group.bringChildToFront(this);
		
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("app.game.NeedlePowerup", false);
		leftXOffset = dict.getInt("leftXOffset");
		rightXOffset = dict.getInt("rightXOffset");
		topYOffset = dict.getInt("topYOffset");
		bottomYOffset = dict.getInt("bottomYOffset");
		smallLeftXOffset = dict.getInt("smallLeftXOffset");
		smallRightXOffset = dict.getInt("smallRightXOffset");
		smallTopYOffset = dict.getInt("smallTopYOffset");
		smallBottomYOffset = dict.getInt("smallBottomYOffset");
		
		// The needles did not exist yet when the super constructor positioned the bubble, so they
		// are placed here.
		setNeedlePosition();
	}
	
	public NeedleSpecial(int row, int column, boolean isSmallerBubble, AtlasSpriteGroup group){
		this(row, column, isSmallerBubble, group, true);
	}

	//for save states
	public NeedleSpecial() {
		super();
	}
	
	@Override
	public int getPoppingType() {
		return 5;
	}

	@Override
	public void animateOut(float waitFactor, float previousWait) {
		Statistics.usedNeedles();
		
		// Total time before the bubble is removed: its staggered start plus 0.4 s. With popping
		// index 2, waitFactor 1 and previousWait 0 this is 0.15 + 0.4 = 0.55 s, later than the
		// scale pulse, which ends at 0.15 + 0.1 + 0.2 = 0.45 s.
		float popFrameTimes = .4f + getPoppingIndex() * .075f * waitFactor + previousWait;
		
		// Centre anchor so the 1.2 scale pulse grows and shrinks around the bubble's middle.
		setAnchorPoint(.5f, .5f);

		// The start is staggered by popping index times 0.075 s times waitFactor, plus
		// previousWait; the sound plays and the needles launch between the scale-up and the
		// scale-back.
		addAction(new SequenceAction(new WaitAction(getPoppingIndex() * .075f * waitFactor + previousWait), new ABPScaleAction(.1f, this, 1.2f), new CallFunctionAction(new Runnable() { public void run() {
			Sound.getSoundNamed("needlesz.ogg").play();
			setupNeedles();
		}}), new ABPScaleAction(.2f, this, 1f)));
		
		// Runs in parallel with the pulse. The needles are separate children of the group, so
		// removing the bubble does not stop their flight.
		addAction(new SequenceAction(new WaitAction(popFrameTimes), new CommonAction.RemoveFromParentAction(this)));
	}

	private void setupNeedles(){
		// timeToHUD divides the needle centre's x by half the screen width, the horizontal
		// distance per second of a one-screen-width move over 2 s. Example: screen width 800 and
		// centre x 200 give 200 / 400 = 0.5 s.
		float xToHUD = upLeftNeedle.getX() + upLeftNeedle.getWidth()/2;
		float timeToHUD = xToHUD/((float)Director.screenSize.width/2f);
		// When under 2 s, the two left needles are removed early: clearing their actions cancels
		// the 2 s move and its RemoveFromParentAction. The right needles always run the full move.
		if(timeToHUD < 2){
			upLeftNeedle.addAction(new SequenceAction(new WaitAction(timeToHUD), new CallFunctionAction(new Runnable(){ public void run() {
				upLeftNeedle.removeAllActions();
				upLeftNeedle.removeFromParent();
			}})));
			
			downLeftNeedle.addAction(new SequenceAction(new WaitAction(timeToHUD), new CallFunctionAction(new Runnable(){ public void run() {
				downLeftNeedle.removeAllActions();
				downLeftNeedle.removeFromParent();
			}})));
		}
		// Each needle gets a diagonal target of one screen width on both axes, signed by its
		// corner: up-left (-w, -w), up-right (w, -w), down-right (w, w), down-left (-w, w).
		tempPoint.set(-Director.screenSize.width, -Director.screenSize.width);
		upLeftNeedle.addAction(new SequenceAction(new MoveAction(2f, upLeftNeedle, tempPoint, true), new CommonAction.RemoveFromParentAction(upLeftNeedle)));
		
		tempPoint.set(Director.screenSize.width, -Director.screenSize.width);
		upRightNeedle.addAction(new SequenceAction(new MoveAction(2f, upRightNeedle, tempPoint, true), new CommonAction.RemoveFromParentAction(upRightNeedle)));
		
		tempPoint.set(Director.screenSize.width, Director.screenSize.width);
		downRightNeedle.addAction(new SequenceAction(new MoveAction(2f, downRightNeedle, tempPoint, true), new CommonAction.RemoveFromParentAction(downRightNeedle)));
		
		tempPoint.set(-Director.screenSize.width, Director.screenSize.width);
		downLeftNeedle.addAction(new SequenceAction(new MoveAction(2f, downLeftNeedle, tempPoint, true), new CommonAction.RemoveFromParentAction(downLeftNeedle)));
		
	}
	
	@Override
	public byte getTypeForSaving() {
		return 5;
	}

	@Override
	public void postLoadSetImageName() {
		// Rebuilds what the no-argument constructor skipped: the image chosen by isSmallerBubble,
		// the unscaled size taken from that image, then the needles, offsets and draw order as in
		// the game constructor.
		setImage(isSmallerBubble ? "powerup_needles_main_small.png" : "powerup_needles_main.png");
		unscaledWidth = (int) getWidth();
		unscaledHeight = (int) getHeight();
		
		// The cast requires the bubble to already be attached to an AtlasSpriteGroup before this
		// runs.
		AtlasSpriteGroup group = (AtlasSpriteGroup) getParentNode();
		if(isSmallerBubble){
			upLeftNeedle = new AtlasSprite("powerup_needle_up_left_small.png", group);
			upRightNeedle = new AtlasSprite("powerup_needle_up_right_small.png", group);
			downRightNeedle = new AtlasSprite("powerup_needle_down_right_small.png", group);
			downLeftNeedle = new AtlasSprite("powerup_needle_down_left_small.png", group);
		}else{
			upLeftNeedle = new AtlasSprite("powerup_needle_up_left.png", group);
			upRightNeedle = new AtlasSprite("powerup_needle_up_right.png", group);
			downRightNeedle = new AtlasSprite("powerup_needle_down_right.png", group);
			downLeftNeedle = new AtlasSprite("powerup_needle_down_left.png", group);
		}
		
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("app.game.NeedlePowerup", false);
		leftXOffset = dict.getInt("leftXOffset");
		rightXOffset = dict.getInt("rightXOffset");
		topYOffset = dict.getInt("topYOffset");
		bottomYOffset = dict.getInt("bottomYOffset");
		smallLeftXOffset = dict.getInt("smallLeftXOffset");
		smallRightXOffset = dict.getInt("smallRightXOffset");
		smallTopYOffset = dict.getInt("smallTopYOffset");
		smallBottomYOffset = dict.getInt("smallBottomYOffset");
		
		group.bringChildToFront(this);
		setNeedlePosition();
	}

	@Override
	public void setRect(float x, float y, float width, float height) {
		// The superclass updates the rectangle first, so the needles are placed from the new x, y,
		// width and height.
		super.setRect(x, y, width, height);
		setNeedlePosition();
	}

	private void setNeedlePosition() {
		if(upLeftNeedle != null){
			if(isSmallerBubble){
				// Left needles use x - width*ax and right needles x + width*ax; top needles use y
				// - height*ay and bottom needles y + height*(1 - ay), each minus its offset and
				// truncated to int. Example: x 100, width 40, ax 0.5, smallLeftXOffset 10 gives
				// 100 - 20 - 10 = 70.
				upLeftNeedle.setPosition((int) (getX() - getWidth() * ax - smallLeftXOffset), (int) (getY() - getHeight() * ay - smallTopYOffset));
				upRightNeedle.setPosition((int) (getX() + getWidth() * ax - smallRightXOffset), (int) (getY() - getHeight() * ay - smallTopYOffset));
				downRightNeedle.setPosition((int) (getX() + getWidth() * ax - smallRightXOffset), (int) (getY() + getHeight() * (1f - ay) - smallBottomYOffset));
				downLeftNeedle.setPosition((int) (getX() - getWidth() * ax - smallLeftXOffset), (int) (getY() + getHeight() * (1f - ay) - smallBottomYOffset));
			}else{
				upLeftNeedle.setPosition((int) (getX() - getWidth() * ax - leftXOffset), (int) (getY() - getHeight() * ay - topYOffset));
				upRightNeedle.setPosition((int) (getX() + getWidth() * ax - rightXOffset), (int) (getY() - getHeight() * ay - topYOffset));
				downRightNeedle.setPosition((int) (getX() + getWidth() * ax - rightXOffset), (int) (getY() + getHeight() * (1f - ay) - bottomYOffset));
				downLeftNeedle.setPosition((int) (getX() - getWidth() * ax - leftXOffset), (int) (getY() + getHeight() * (1f - ay) - bottomYOffset));
			}
		}
	}
}
