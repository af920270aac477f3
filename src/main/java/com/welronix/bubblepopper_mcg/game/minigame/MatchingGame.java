/*
 * Runs a five-row matching minigame: bubbles of a random color start at the left of that color's
 * row and slide right, and tapping the row's button pops every bubble of that color overlapping
 * it. updateTimer spawns bubbles, touchDown sends taps to buttonClicked, which either scores each
 * hit through bubblePopped or calls doMiss, and bubbleMissed handles a bubble reported as escaped,
 * counting down a miss allowance until finishMiniGame. A color index 0 to 4 is also the row index
 * into blowers, blowerBacks and buttons, and button.tag holds it. The constructor and
 * prepareToResume build the same scene, and saveState and initWithStateLoader must keep one field
 * order.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.game.Bubble;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.system.AnchorAlignment;
import com.welronix.system.ConcreteFont;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;

import java.util.Vector;

public class MatchingGame extends MiniGame{
	/**
	 * Pops since the last doMiss, which resets it to zero.
	 */
	private int bubblesInARow;
	/**
	 * currentBubbleTime counts down the gap before the next spawn; nextBubbleTime is the gap that
	 * will follow that spawn.
	 */
	private float nextBubbleTime, currentBubbleTime;
	private int bubblesSpawned;
	private int bubblesPopped;
	/**
	 * Bubbles still live, not yet popped or reported missed; buttonClicked scans it and saveState
	 * writes it.
	 */
	private Vector<MatchingBubble> bubbles;
	private Vector<Sprite> blowers, blowerBacks;
	private Vector<Sprite> buttons;
	private int yOffsetPerRow;
	private MatchingRay rays;
	private Sprite scoreboard;
	/**
	 * Misses left; it starts at 5 and the game ends on the sixth miss, when it would drop to -1.
	 */
	private int canMiss;
	
	private int smallCushion;
	private int bubbleStartX, bubbleEndOffset, missAnimXOffset;
	public float timeMult;
	
	/**
	 * Leaves every field null or zero; prepareToResume rebuilds the view whenever scoreboard is
	 * still null.
	 */
	protected MatchingGame(){
	}
	
	/**
	 * Constructs the Matching minigame and brings in all the necessary sprites
	 * @param gameParent GameScene that created the minigame
	 */
	public MatchingGame(GameScene gameParent){
		super(gameParent, true, false);
		
		// currentBubbleTime of 0 makes the first updateTimer call spawn at once, with a 1.5 s gap
		// before the second bubble.
		nextBubbleTime = 1.5f;
		currentBubbleTime = 0;
		
		bubblesSpawned = 0;
		bubblesPopped = 0;
		
		bubbles = new Vector<MatchingBubble>();
		blowers = new Vector<Sprite>();
		blowerBacks = new Vector<Sprite>();
		buttons = new Vector<Sprite>();
		
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("app.game.Match", false);
		yOffsetPerRow = dict.getInt("yOffsetPerRow");
		for (int i = 0; i < 5; i++){ //blowers and buttons
			Sprite blower = new Sprite("match_blower"+(i+1)+".ctx");
			Sprite blowerBack = new Sprite("match_blower_back"+(i+1)+".ctx");
			
			Sprite button = new Sprite("match_bubble"+(i+1)+".ctx");
			button.tag = i;
			
			// Rows stack up from the bottom with a pitch of blower height minus yOffsetPerRow, so
			// neighbours overlap; for height 100, offset 10 and screen height 600, row 0 sits at y
			// 150 and row 4 at 510.
			blower.setPosition(0, getHeight() - (5-i)*(blower.getHeight()-yOffsetPerRow));
			blowerBack.setPosition(dict.getInt("blowerBackXOffset"), blower.getY()+dict.getInt("blowerBackYOffset"));
			
			// Centers the button vertically on its row, near the right edge.
			button.setPosition(getWidth() - dict.getInt("buttonOffsetFromRight"), blower.getY() + (blower.getHeight()-button.getHeight())/2);
			// Only the backs are added inside the loop; the later additions give the stacking
			// order backs, rays, buttons, bubblesGroup, blowers, so bubbles draw over the buttons
			// and under the blower fronts.
			addChild(blowerBack);
			blowers.addElement(blower);
			blowerBacks.addElement(blowerBack);
			buttons.addElement(button);
		}
		
		rays = new MatchingRay();
		rays.setInteractionEnabled(false);
		addChild(rays);
		
		for(int i = 0; i < 5; i++){
			addChild(buttons.elementAt(i));
		}
		
		addChild(bubblesGroup);
		
		for(int i = 0; i < 5; i++){
			addChild(blowers.elementAt(i));
		}
		
		scoreboard = new Sprite("match_scoreboard.ctx");
		Sprite shine = new Sprite("match_scoreboardshine.ctx");
		scoreLabel = new Label("0");
		// timeLabel shows the remaining misses, not a time.
		canMiss = 5;
		timeLabel = new Label(Integer.toString(canMiss));
        
        ConcreteFont font = ConcreteFont.getFont(dict.getString("fontWhite", "match_white"));
		scoreLabel.setFont(font);
		timeLabel.setFont(font);
		addChild(scoreboard);
		scoreboard.addChild(scoreLabel);
		scoreboard.addChild(timeLabel);
		scoreboard.addChild(shine);
		scoreboard.setPosition(getWidth()/2-scoreboard.getWidth()/2, 0);
		shine.setPosition(dict.getPoint("shinePos"));
		
		scoreLabel.sizeToFit();
		timeLabel.sizeToFit();
		
		// The score is anchored at its right edge, so it grows leftward from scorePos, while the
		// miss count grows rightward from timePos.
		scoreLabel.setAlignment(AnchorAlignment.RIGHT | AnchorAlignment.VCENTER);
		scoreLabel.setAnchorPoint(1, 0.5f);
		scoreLabel.setPosition(dict.getPoint("scorePos"));
		
		timeLabel.setAlignment(AnchorAlignment.VCENTER);
		timeLabel.setAnchorPoint(0, 0.5f);
		timeLabel.setPosition(dict.getPoint("timePos"));
		
		smallCushion = dict.getInt("smallCushion");
		bubbleStartX = dict.getInt("bubbleStartX");
		bubbleEndOffset = dict.getInt("bubbleEndOffset");
		missAnimXOffset = dict.getInt("missAnimXOffset");
		timeMult = dict.getFloat("horizontalTimeMult");
	}
	
	/**
	 * Tells us if it has a timer
	 * @return boolean
	 */
	protected boolean hasTimer(){
		// No countdown timer; the game ends only through misses in bubbleMissed.
		return false;
	}
	
	/**
	 * counts down to the next bubble and spawns it
	 * in a random row; spawning speeds up with the score
	 * @param dt inctr of time
	 */
	public void updateTimer(float dt){
		super.updateTimer(dt);
		
		// Spawning happens only while interaction is enabled, so no bubbles appear during the
		// intro or outro animations.
		if(isInteractionEnabled()){
			currentBubbleTime-=dt;
			if(currentBubbleTime <= 0){
				// The stored gap is used before it is recomputed, so a new score changes the spawn
				// rate one bubble later.
				currentBubbleTime = nextBubbleTime;
				// The gap shrinks linearly with points: 1.4 s at 0, 0.8 s at 4500, 0.2 s at 9000,
				// and the clamp below holds 0.1 s from 9750 points upward.
				nextBubbleTime = 1.4f - (points*1.2f)/9000;
				if(nextBubbleTime < 0.1f){
					nextBubbleTime = 0.1f;
				}
				
				bubblesSpawned++;
				
				// One random value picks both the bubble's color and its row.
				int color = ABPApp.rand.nextInt(5);
				MatchingBubble newBubble = new MatchingBubble(color, bubblesGroup);
				Sprite blower = blowers.elementAt(color);
				// Centers the bubble inside its blower plus half of yOffsetPerRow; the integer
				// division drops the half for odd offsets, so 7 adds 3.
				float offset = (blower.getHeight()-newBubble.getHeight())/2f+yOffsetPerRow/2;
				float yOffset = blower.getY()+offset+newBubble.getHeight();
				newBubble.setPosition(bubbleStartX,yOffset);
				// The bubble travels from bubbleStartX to the screen width minus bubbleEndOffset,
				// paced by timeMult.
				newBubble.animate(getWidth()-bubbleEndOffset, timeMult);
				bubbles.addElement(newBubble);
			}
		}
	}
	
	/**
	 * Bubble is popped
	 * pulse the rays of its color and add up the points
	 * @param color the color of the bubble
	 */
	public void bubblePopped(int color){
		// Brightens the color's ray from 0.5 to 1.0 and back over 0.5 s in all.
		rays.addAction(new SequenceAction(new MatchingRayPulse(rays, 0.25f, 0.5f, 1.0f, color), new MatchingRayPulse(rays, 0.25f, 1.0f, 0.5f, color)));
		bubblesPopped++;
		bubblesInARow++;
		// Scored at the combo level before incrementCombo, so each pop earns 50 times the level
		// the earlier pops reached.
		int toAdd = getComboLevel()*50;
		incrementCombo();
		points += toAdd;
		updateScore();
	}
	
	/**
	 * Bubble didn't get popped
	 * game over once more misses happened than allowed
	 * 
	 * @param bubble MatchingBubble that missed
	 */
	public void bubbleMissed(MatchingBubble bubble){
		// Misses reported while interaction is disabled, as after the game has finished, change
		// nothing.
		if(isInteractionEnabled()){
			bubbles.removeElement(bubble);
			doMiss(bubble.getMatchingColor());
			Sound.getSoundNamed("miss.ogg").play();
			Sprite blower = blowers.elementAt(bubble.getMatchingColor());
			Sprite missAnim = new Sprite("match_node_miss.ctx");
			missAnim.setInteractionEnabled(false);
			// Places a miss marker near the right edge, centered on the missed bubble's row; it
			// fades over 0.5 s and then removes itself.
			missAnim.setPosition(getWidth()-missAnimXOffset, blower.getY()+(blower.getHeight()-missAnim.getHeight())/2);
			addChild(missAnim);
			missAnim.addAction(new SequenceAction( new FadeToAction(0.5f, missAnim, 0), new CommonAction.RemoveFromParentAction(missAnim)));
			
			canMiss--;
			// Trace: five misses take canMiss from 5 to 0; the sixth makes it -1, ends the game
			// and clamps it back to 0 for display.
			if(canMiss < 0){
                finishMiniGame();
                canMiss = 0;
			}
			// Runs on every miss that leaves fewer than 3, switching the count to the red font.
			if(canMiss < 3){
				timerWarning();
			}
			timeLabel.setText(Integer.toString(canMiss));
			timeLabel.sizeToFit();
		}
	}
	
	/**
	 * a miss is like a shake to the boxes 
	 * shake the aligned color
	 * get rid of combo
	 * @param color to shake
	 */
	private void doMiss(int color){
		// Any miss, escaped bubble or empty tap, clears the combo and the pop streak.
		resetCombo();
		bubblesInARow = 0;
		// Shakes the color's ray twice and dims it from 0.5 to 0.2 and back.
		rays.addAction(new SequenceAction(new MatchingRayShake(rays, color, 0.25f), new MatchingRayShake(rays, color, 0.25f)));
		rays.addAction(new SequenceAction(new MatchingRayPulse(rays, 0.25f, 0.5f, 0.2f, color), new MatchingRayPulse(rays, 0.25f, 0.2f, 0.5f, color)));
	}
	
	/**
	 * @param button sprite button that was clicked on
	 * pops every bubble of the button's color that overlaps the button
	 * animate it
	 * add points
	 * if nothing matches, it is a miss
	 */
	public void buttonClicked(Sprite button){
		int color = button.tag;
		
		// Created only on the first match, so null after the scan means nothing matched.
		Vector<MatchingBubble> tempBubbles = null;
		for(int i = 0; i < bubbles.size(); i++){
			MatchingBubble bubble = bubbles.elementAt(i);
			// Treats a bubble's x as its center: with button x 400, width 80 and bubble width 60,
			// bubbles centered from 370 to 510 count as overlapping.
			if(bubble.getMatchingColor() == color && bubble.getX()+bubble.getWidth()/2.0f >= button.getX() && bubble.getX()-bubble.getWidth()/2.0f <= button.getX()+button.getWidth()){
				if(tempBubbles == null){
					tempBubbles = new Vector<MatchingBubble>();
				}
				tempBubbles.addElement(bubble);
			}
		}
		if(tempBubbles != null){
			// Removal happens after the scan, so bubbles is not shortened while it is being
			// indexed.
			for(int i = 0; i < tempBubbles.size(); i++){
				MatchingBubble bubble = tempBubbles.elementAt(i);
				bubbles.removeElement(bubble);
				bubble.animateOut(1.0f, 0);
				// Each bubble is scored on its own, so two matches in one tap give two combo
				// steps.
				bubblePopped(bubble.getMatchingColor());
			}
			// One pop sound per color, except on Nook devices, which always use pop3z.ogg.
			if (!ABPApp.isNook()){
				Sound.getSoundNamed("pop"+(color+1)+"z.ogg").play();
			} else{
				Sound.getSoundNamed("pop3z.ogg").play();
			}
		} else{
			// A tap with no matching bubble costs the combo but not a canMiss point.
			doMiss(color);
		}
	}
	
	/**
	 * loops through the buttons and checks
	 * whether the touch location is inside one;
	 * if so, that button is clicked
	 */
	public boolean touchDown(TouchEvent.Touch touch, TouchEvent event){
		if(isInteractionEnabled()){
			// tempPoint is a shared scratch point that animateIn and animateOutPieces also
			// overwrite.
			Point location = touch.getLocationInView(this, tempPoint);
			for (int i = 0; i < buttons.size(); i++){
				Sprite button = buttons.elementAt(i);
				// Bounds are inclusive and the first button hit wins; the method returns true
				// whether or not a button was hit.
				if(location.getX() >= button.getX() && location.getX() <= button.getX()+button.getWidth()){
					if(location.getY() >= button.getY() && location.getY() <= button.getY()+button.getHeight()){
						buttonClicked(button);
						return true;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * animate in
	 * slides the scoreboard down and the blowers and buttons
	 * in from the sides, shows the rays
	 * and then starts the game
	 */
	public void animateIn(){
		super.animateIn(ABPApp.getABPApp().isEnglish ? "text_match.ctx" : Strings.getString("MATCH_NE_STR"));
		
		// The scoreboard starts above the screen, waits 1.25 s, drops smallCushion past its place
		// and settles back.
		tempPoint.set(scoreboard.getX(), scoreboard.getY()+smallCushion);
		tempPoint2.set(scoreboard.getX(), scoreboard.getY());
		scoreboard.setY(-scoreboard.getHeight());
		scoreboard.addAction(new SequenceAction(new WaitAction(1.25f),new MoveAction(0.25f, scoreboard, tempPoint), new MoveAction(0.1f, scoreboard, tempPoint2)));
		
		for(int i = 0; i < blowers.size(); i++){
			Sprite blower = blowers.elementAt(i);
			Sprite blowerBack = blowerBacks.elementAt(i);
			Sprite button = buttons.elementAt(i);
			
			tempPoint.set(blower.getX()+smallCushion, blower.getY());
			tempPoint2.set(blower.getX(), blower.getY());
			blower.setX(-blower.getWidth());
			// Rows enter one after another, row i after 0.75 + 0.15·i s, so row 4 starts at 1.35 s
			// and settles at 1.7 s.
			blower.addAction(new SequenceAction(new WaitAction(0.75f+0.15f*i), new MoveAction(0.25f, blower, tempPoint), new MoveAction(0.1f, blower, tempPoint2)));
			
			tempPoint.set(blowerBack.getX()+smallCushion, blowerBack.getY());
			tempPoint2.set(blowerBack.getX(), blowerBack.getY());
			blowerBack.setX(-blowerBack.getWidth());
			blowerBack.addAction(new SequenceAction(new WaitAction(0.75f+0.15f*i), new MoveAction(0.25f, blowerBack, tempPoint), new MoveAction(0.1f, blowerBack, tempPoint2)));
			
			// Buttons come in from the right edge and overshoot leftward before settling.
			tempPoint.set(button.getX()-smallCushion, button.getY());
			tempPoint2.set(button.getX(), button.getY());
			button.setX(getWidth());
			button.addAction(new SequenceAction(new WaitAction(0.75f+0.15f*i), new MoveAction(0.25f, button, tempPoint), new MoveAction(0.1f, button, tempPoint2)));
		}
		
		// Rays are hidden and their visibility changes after 1.5 s, as the rows are arriving.
		rays.setVisible(false);
		rays.addAction(new SequenceAction(new WaitAction(1.5f), new CommonAction.ChangeVisibilityAction(rays)));
		
		// startGame runs at 2 s, after the last row settles at 1.7 s and the scoreboard at 1.6 s.
		addAction(new SequenceAction(new WaitAction(2), new CallFunctionAction(new Runnable() {
			public void run() {
				startGame();
			}
		})));
	}
	
	/**
	 * Switches the remaining-miss label to the red font from the same layout dictionary.
	 */
	protected void timerWarning(){
		ConcreteFont font = ConcreteFont.getFont(Layout.getDefaultProperties().getChildDictionary("app.game.Match", false).getString("fontRed", "match_red"));
		timeLabel.setFont(font);
		timeLabel.sizeToFit();
	}
	
	/**
	 * shove all the boxes out of the way
	 * and let the remaining bubbles fall off the screen
	 */
	protected void animateOutPieces(){
		// Rays slide off to the left after 0.5 s.
		tempPoint.set(-rays.getWidth(),rays.getY());
		rays.addAction(new SequenceAction(new WaitAction(0.5f), new MoveAction(0.5f, rays, tempPoint)));
		
		tempPoint.set(scoreboard.getX(), -scoreboard.getHeight());
		scoreboard.addAction(new SequenceAction(new WaitAction(1.0f), new MoveAction(0.25f, scoreboard, tempPoint)));
		
		for(int i = 0; i < blowers.size(); i++){
			Sprite blower = blowers.elementAt(i);
			Sprite blowerBack = blowerBacks.elementAt(i);
			Sprite button = buttons.elementAt(i);

			// Rows leave one after another, row i after 1.25 + 0.25·i s; blowers and backs share
			// the same target point.
			int blowerX = -blower.getWidth()*2;
			tempPoint.set(blowerX,0);
			blower.addAction(new SequenceAction(new WaitAction(1.25f+i*0.25f), new MoveAction(0.25f, blower, tempPoint, true)));
			blowerBack.addAction(new SequenceAction(new WaitAction(1.25f+i*0.25f), new MoveAction(0.25f, blowerBack, tempPoint, true)));
			
			tempPoint.set(getWidth(),button.getY());
			button.addAction(new SequenceAction(new WaitAction(1.25f+0.25f*i), new MoveAction(0.25f, button, tempPoint)));
			
		}
		
		for(int i = 0; i < bubbles.size(); i++){
			MatchingBubble bubble = bubbles.elementAt(i);
			// Each live bubble stops its slide, waits a random 0 to 0.95 s in 0.05 s steps, falls
			// below the screen and removes itself.
			bubble.cancelAllActions();
			tempPoint.set(bubble.getX(), Director.screenSize.height+bubble.getHeight()*2);
			bubble.addAction(new SequenceAction(new WaitAction(0.05f*ABPApp.rand.nextInt(20)), new MoveAction(0.75f, bubble, tempPoint), new CommonAction.RemoveFromParentAction(bubble)));
		}
	}
	
	/**
	 * Type code written for this minigame in saved games.
	 */
	public byte getTypeForSaving(){
        return 3;
    }
	
	public void prepareToResume(GameScene gameParent){
		super.prepareToResume(gameParent);
		// When the view was never built, this rebuilds the constructor's scene but seeds the
		// labels with the restored points and canMiss; spawn timing is kept as restored, and the
		// miss label starts in the white font even when canMiss is below 3.
		if (scoreboard == null){
			addLights(true, false);
			showLights();
			blowers = new Vector<Sprite>();
			blowerBacks = new Vector<Sprite>();
			buttons = new Vector<Sprite>();
			
			LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("app.game.Match", false);
			yOffsetPerRow = dict.getInt("yOffsetPerRow");
			smallCushion = dict.getInt("smallCushion");
			bubbleStartX = dict.getInt("bubbleStartX");
			bubbleEndOffset = dict.getInt("bubbleEndOffset");
			missAnimXOffset = dict.getInt("missAnimXOffset");
			timeMult = dict.getFloat("horizontalTimeMult");
			
			for (int i = 0; i < 5; i++){ //blowers and buttons
				Sprite blower = new Sprite("match_blower"+(i+1)+".ctx");
				Sprite blowerBack = new Sprite("match_blower_back"+(i+1)+".ctx");
				
				Sprite button = new Sprite("match_bubble"+(i+1)+".ctx");
				button.tag = i;
				
				blower.setPosition(0, getHeight() - (5-i)*(blower.getHeight()-yOffsetPerRow));
				blowerBack.setPosition(dict.getInt("blowerBackXOffset"), blower.getY()+dict.getInt("blowerBackYOffset"));
				
				button.setPosition(getWidth() - dict.getInt("buttonOffsetFromRight"), blower.getY() + (blower.getHeight()-button.getHeight())/2);
				addChild(blowerBack);
				blowers.addElement(blower);
				blowerBacks.addElement(blowerBack);
				buttons.addElement(button);
			}
			
			rays = new MatchingRay();
			rays.setInteractionEnabled(false);
			addChild(rays);
			
			for(int i = 0; i < 5; i++){
				addChild(buttons.elementAt(i));
			}
			
			addChild(bubblesGroup);
			
			for(int i = 0; i < 5; i++){
				addChild(blowers.elementAt(i));
			}
			
			scoreboard = new Sprite("match_scoreboard.ctx");
			Sprite shine = new Sprite("match_scoreboardshine.ctx");
			scoreLabel = new Label(""+points);
			timeLabel = new Label(Integer.toString(canMiss));
			
	        ConcreteFont font = ConcreteFont.getFont(dict.getString("fontWhite", "match_white"));
			scoreLabel.setFont(font);
			timeLabel.setFont(font);
			addChild(scoreboard);
			scoreboard.addChild(scoreLabel);
			scoreboard.addChild(timeLabel);
			scoreboard.addChild(shine);
			scoreboard.setPosition(getWidth()/2-scoreboard.getWidth()/2, 0);
			shine.setPosition(dict.getPoint("shinePos"));
			
			scoreLabel.sizeToFit();
			timeLabel.sizeToFit();
			
			scoreLabel.setAlignment(AnchorAlignment.RIGHT | AnchorAlignment.VCENTER);
			scoreLabel.setAnchorPoint(1, 0.5f);
			scoreLabel.setPosition(dict.getPoint("scorePos"));
			
			timeLabel.setAlignment(AnchorAlignment.VCENTER);
			timeLabel.setAnchorPoint(0, 0.5f);
			timeLabel.setPosition(dict.getPoint("timePos"));
		}
	}
	
	public void initWithStateLoader(OrderedStateLoader loader) throws StateSaverException{
		super.initWithStateLoader(loader);
		bubbles = new Vector<MatchingBubble>();
		// Fields must be read in exactly the order saveState writes them; the two floats are
		// stored as strings.
		nextBubbleTime = Float.parseFloat(loader.readString());
		currentBubbleTime = Float.parseFloat(loader.readString());
		bubblesSpawned = loader.readInt();
		bubblesPopped = loader.readInt();
		bubblesInARow = loader.readInt();
		canMiss = loader.readInt();
        int bubblesCount = loader.readInt();
        // bubblesCount includes null slots; readObjectNotNull skips those, so fewer bubbles may
        // come back than were counted.
        for (int i = 0; i < bubblesCount; i++){
        	if (loader.readObjectNotNull()){
        		MatchingBubble bubble = (MatchingBubble) Bubble.prepareForLoad((byte) 10);
        		bubble.initWithStateLoader(loader);
        		bubblesGroup.addChild(bubble);
        		// The bubble is attached to bubblesGroup before its image name is set.
        		bubble.postLoadSetImageName();
        		bubbles.addElement(bubble);
        	}
        }
	}
	
	public void saveState(OrderedStateSaver saver){
		super.saveState(saver);
		saver.write(Float.toString(nextBubbleTime));
		saver.write(Float.toString(currentBubbleTime));
		saver.write(bubblesSpawned);
		saver.write(bubblesPopped);
		saver.write(bubblesInARow);
		saver.write(canMiss);
		// The count goes first so the loader knows how many entries follow, and each entry is
		// matched on load by readObjectNotNull.
		saver.write(bubbles.size());
        for (int i = 0; i < bubbles.size(); i++){
        	saver.write(bubbles.elementAt(i));
        }
	}
}
