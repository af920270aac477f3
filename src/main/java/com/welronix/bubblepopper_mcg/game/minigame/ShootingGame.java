/*
 * Runs the shooting minigame, in which bubbles cross the screen sideways and the player taps to
 * fire balls upward from a gun that may patrol along a rail. updateTimer spawns bubbles on a
 * countdown and tests every live ball against every live bubble, popping hits and playing a pop
 * sound. Taps reach buttonClicked(null) through touchUp, and each ball removes itself at the top
 * and resets the combo if it hit nothing. A fresh game builds its scene in the constructor and
 * animates it in. A loaded game is restored by initWithStateLoader before prepareToResume rebuilds
 * the visuals, reading fields in the exact order saveState writes them.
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
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;

import java.util.Vector;

public class ShootingGame extends MiniGame implements Button.Listener {

	/**
	 * Gun x read from a save and applied in setupShooterMovementForResume.
	 */
	private int loadedShooterPos;

	/**
	 * nextBubbleTime is the spawn interval in seconds; currentBubbleTime counts down to the next
	 * spawn and starts at 0, so the first bubble appears on the first enabled tick.
	 */
	private float nextBubbleTime, currentBubbleTime;
	private int bubblesSpawned, bubblesPopped;
	
	private Sprite rail;
	private ShootingGun shooter;
	private ShootingOverHeatBar overheatBar;
	private Sprite scoreboard;
	private Vector<ShootingBubble> bubbles;
	private Vector<ShootingBall> balls;
	
	/**
	 * Layout values for overshoot distances and scoreboard rest offsets, read from the
	 * "app.game.Shoot" dictionary.
	 */
	private int smallCushion, scoreBoardAnimate1Offset, scoreBoardAnimate2Offset;
	
	/**
	 * Scales both the bubble crossing animation and the ball flight time.
	 */
	private float timeMult;
	
	protected ShootingGame() {}
	public ShootingGame(final GameScene gameParent){
		super(gameParent, true, false);
		timerValue = 60;
		nextBubbleTime = 0.625f;
		currentBubbleTime = 0f;
		bubblesSpawned = 0;
		bubblesPopped = 0;
		
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("app.game.Shoot", false);
		
		// The background is shared with the gun, which receives it in its constructor.
		ShootingGunBackground background = new ShootingGunBackground(dict.getInt("gunBackgroundY"));
		addChild(background);
		
		rail = new Sprite("shoot_rail.ctx");
		rail.setY(getHeight() - (int)rail.getHeight());
		addChild(rail);
		
		shooter = new ShootingGun(background, dict.getInt("gunMinX"), dict.getInt("gunMaxX"));
		shooter.setInteractionEnabled(false);
		shooter.setY(dict.getInt("gunY"));
		addChild(shooter);
		
		overheatBar = new ShootingOverHeatBar();
	
		shooter.setOverHeater(overheatBar);
		
		scoreboard = new Sprite("shoot_scoreboard.ctx");
		Sprite shine = new Sprite("shoot_scoreboardshine.ctx");
		
		scoreLabel = new Label("0");
		timeLabel = new Label(":60");
		scoreLabel.setFont(ConcreteFont.getFont("minigame_white"));
		timeLabel.setFont(ConcreteFont.getFont("minigame_white"));
		
		addChild(scoreboard);
		// The overheat bar is a child of the scoreboard here, so its offsets are relative to the
		// scoreboard and it moves with it.
		scoreboard.addChild(overheatBar);
		scoreboard.addChild(scoreLabel);
		scoreboard.addChild(timeLabel);
		scoreboard.addChild(shine);

		scoreboard.setPosition(getWidth() - scoreBoardAnimate2Offset, getHeight() - scoreboard.getHeight() + dict.getInt("scoreboardYOffset"));
		overheatBar.setPosition(dict.getInt("overheatXOffset"), dict.getInt("overheatYOffset"));
		shine.setPosition(dict.getPoint("shinePos"));
		
		scoreLabel.sizeToFit();
		timeLabel.sizeToFit();
		
		scoreLabel.setAlignment(AnchorAlignment.CENTER);
		scoreLabel.setAnchorPoint(.5f, .5f);
		scoreLabel.setPosition(dict.getPoint("scorePos"));
		
		timeLabel.setAlignment(AnchorAlignment.CENTER);
		timeLabel.setAnchorPoint(.5f, .5f);
		timeLabel.setPosition(dict.getPoint("timePos"));
		
		bubbles = new Vector<ShootingBubble>();
		balls = new Vector<ShootingBall>();
	
		addChild(bubblesGroup);
		
		setupShooterMovement();
		smallCushion = dict.getInt("smallCushion");
		scoreBoardAnimate1Offset = dict.getInt("scoreBoardAnimate1Offset");
		scoreBoardAnimate2Offset = dict.getInt("scoreBoardAnimate2Offset");
		timeMult = dict.getFloat("horizontalTimeMult");
	}
	
	@Override
	public void updateTimer(float dt) {
		super.updateTimer(dt);
		if(isInteractionEnabled()){
			// Spawning and collision checks run only while interaction is enabled, so nothing
			// spawns during the intro or outro animations.
			currentBubbleTime -= dt;
			if(currentBubbleTime <= 0){
				currentBubbleTime = nextBubbleTime;
				bubblesSpawned ++;
				
				ShootingBubble newBubble = new ShootingBubble(ABPApp.rand.nextInt(3), bubblesGroup);
				boolean animateToLeft = ABPApp.rand.nextInt(2) == 0;
				// A bubble that animates left starts at the right edge (x = width), otherwise at x
				// = 0.
				int i = animateToLeft ? getWidth() : 0;
				// Picks y from the bubble's height up to just above the scoreboard top. With
				// scoreboard y 400 and bubble height 50, nextInt(350) + 50 gives 50..399, keeping
				// bubbles above the scoreboard.
				int y = (int) (ABPApp.rand.nextInt((int)(scoreboard.getY() - newBubble.getHeight())) + newBubble.getHeight());
				newBubble.setPosition(i, y);
				newBubble.animate(animateToLeft, timeMult);
				
				bubbles.addElement(newBubble);
			}
			
			// Created only when the first hit occurs, so frames without hits allocate nothing.
			Vector<ShootingBubble> tempBubbles = null;
			// Check if balls are in bubbles, if they are, get rid of them
			for(int j = 0; j < balls.size(); j ++){
				ShootingBall ball = balls.elementAt(j);
				tempPoint.set(ball.getX(), ball.getY());
				for(int i = 0; i < bubbles.size(); i ++){
					ShootingBubble bubble = bubbles.elementAt(i);
					// The rectangle treats the bubble position as its bottom centre: it spans from
					// x - width/2 and from y - height.
					tempRect.set(bubble.getX() - bubble.getWidth()/2f, bubble.getY() - bubble.getHeight(), bubble.getWidth(), bubble.getHeight());
					// Tests the ball's left point and the point one ball-width to its right, both
					// at the ball's y.
					if(tempRect.contains(tempPoint) || tempRect.contains(tempPoint.getX() + ball.getWidth(), ball.getY())){
						if(tempBubbles == null){
							tempBubbles = new Vector<ShootingBubble>();
						}
						tempBubbles.addElement(bubble);
						// Marks the ball so its end-of-flight callback does not reset the combo.
						ball.hasHitBubble = true;
					}
				}
			}
			// Pop the hit bubbles
			
			if(tempBubbles != null){
				for(int i = 0; i < tempBubbles.size(); i ++){
					ShootingBubble bubble = tempBubbles.elementAt(i);
					// Hit bubbles are removed from the live list before popping, so later frames
					// no longer test them.
					bubbles.removeElement(bubble);
					bubble.pop();
				}
				
				// One sound plays per frame with hits, not per bubble: pop1z to pop5z chosen at
				// random, or always pop3z when ABPApp.isNook() is true.
				if(!ABPApp.isNook()){
					int randomSoundIndex = ABPApp.rand.nextInt(5) + 1;
					Sound.getSoundNamed("pop" + randomSoundIndex + "z.ogg").play();
				}else{
					Sound.getSoundNamed("pop3z.ogg").play();
				}
			}
		}
		
	}
	
	/**
	 * Adds the given points, counts the pop, bumps the combo and refreshes the score label.
	 */
	public void bubblePopped(int add){
		bubblesPopped ++;
		points += add;
		incrementCombo();
		updateScore();
	}
	
	/**
	 * Drops a bubble from collision testing without scoring or touching the combo.
	 */
	public void bubbleMissed(ShootingBubble bubble){
		bubbles.removeElement(bubble);
	}

	@Override
	public void buttonClicked(Button button) {
		// A null button is the fire signal sent by touchUp; real buttons go to the superclass.
		if(button == null){
			final ShootingBall newBall = shooter.fire();
			// No ball is fired when the gun returns null.
			if(newBall == null){
				return;
			}
			else{
				addChild(newBall);
				// Centres the ball on the gun's x and flies it straight up to y = 0 in 0.75 *
				// timeMult seconds.
				newBall.setPosition(shooter.getX() - newBall.getWidth()/2, shooter.getY());
				tempPoint.set(newBall.getX(),  0);
				newBall.addAction(new SequenceAction(
									new MoveAction(0.75f*timeMult, newBall, tempPoint), 
									new CallFunctionAction(new Runnable() {
										public void run() {
											newBall.removeFromParent();
											balls.removeElement(newBall);
											// A ball that reaches the top without hitting anything
											// breaks the combo.
											if(!newBall.hasHitBubble){
												resetCombo();
											}
										}
									})));
				balls.addElement(newBall);
			}
		}else{
			super.buttonClicked(button);
		}
	}

	@Override
	public void animateIn() {
		// English builds pass an image name; other languages pass a localized string.
		super.animateIn(ABPApp.getABPApp().isEnglish ? "text_shoot.ctx" : Strings.getString("SHOOT_NE_STR"));

		// animate Scoreboard
		tempPoint.set(getWidth() - scoreBoardAnimate1Offset, scoreboard.getY());
		tempPoint2.set(getWidth() - scoreBoardAnimate2Offset, scoreboard.getY());
		scoreboard.setX(getWidth());
		scoreboard.addAction(new SequenceAction(
						new WaitAction(1.25f),
						new MoveAction(0.25f, scoreboard, tempPoint),
						new MoveAction(0.1f, scoreboard, tempPoint2)
					));
		
		//animate rail
		tempPoint.set((int)(rail.getX() + smallCushion*1.5), rail.getY());
		tempPoint2.set(rail.getX(), rail.getY());
		rail.setX(-rail.getWidth());
		// Entrances are staggered: rail at 0.75 s, gun at 1.0 s, bar at 1.15 s, scoreboard at 1.25
		// s, each sliding 0.25 s to the overshoot point and 0.1 s back.
		rail.addAction(new SequenceAction(
						new WaitAction(0.75f),
						new MoveAction(0.25f, rail, tempPoint),
						new MoveAction(0.1f, rail, tempPoint2)
					));
		
		// animate gun
		tempPoint.set(shooter.getX() + 2*smallCushion, shooter.getY());
		tempPoint2.set(shooter.getX(), shooter.getY());
		shooter.setX(-shooter.getWidth());
		shooter.addAction(new SequenceAction(
						new WaitAction(1f),
						new MoveAction(0.25f, shooter, tempPoint),
						new MoveAction(0.1f, shooter, tempPoint2)
					));
		
		// animate bar
		tempPoint.set(overheatBar.getX() - smallCushion, overheatBar.getY());
		tempPoint2.set(overheatBar.getX(), overheatBar.getY());
		overheatBar.setX(getWidth());
		overheatBar.addAction(new SequenceAction(
						new WaitAction(1.15f),
						new MoveAction(0.25f, overheatBar, tempPoint),
						new MoveAction(0.1f, overheatBar, tempPoint2)
					));
		
		// Starts the game at 2 s, after the last entrance (1.25 + 0.35 = 1.6 s) has finished.
		this.addAction(new SequenceAction(new WaitAction(2f), new CallFunctionAction(new Runnable() {
			public void run() {
				startGame();
			}
		})));
	}

	@Override
	protected void timerWarning() {
		// Turns the timer text red when the superclass signals the warning.
		timeLabel.setFont(ConcreteFont.getFont("minigame_red"));
	}

	@Override
  	public boolean touchUp(TouchEvent.Touch touch, TouchEvent event) {
		// Fires only if no superclass handler took the touch and play is enabled. The touch is
		// always reported as consumed.
		if(!super.touchUp(touch, event)){
			if(isInteractionEnabled()){
				buttonClicked(null);
			}
		}
		return true;
	}
	
	private void setupShooterMovement(){
		
		// After 15 s the gun starts patrolling between its min and max x, 5 s per leg. One branch
		// heads straight to max. The other goes to min first, then loops max/min.
		if(ABPApp.rand.nextInt(2) == 1){
			shooter.addAction(new SequenceAction(
					new WaitAction(15f),
					new RepeatForeverAction(
						new SequenceAction(
							new MoveAction(5f, shooter, new Point.Int(shooter.getMaxX(), shooter.getY())),
							new MoveAction(5f, shooter, new Point.Int(shooter.getMinX(), shooter.getY()))
						)
					)));
		}else{
			shooter.addAction(new SequenceAction(
					new WaitAction(15f),
					new MoveAction(5f, shooter, new Point.Int(shooter.getMinX(), shooter.getY())),
					new RepeatForeverAction(
						new SequenceAction(
							new MoveAction(5f, shooter, new Point.Int(shooter.getMaxX(), shooter.getY())),
							new MoveAction(5f, shooter, new Point.Int(shooter.getMinX(), shooter.getY()))
						)
					)));
		}
	}
	
	@Override
	protected void animateOutPieces() {
		// Cancels the patrol loop so it cannot fight the exit move.
		shooter.cancelAllActions();
		tempPoint.set(getWidth(), scoreboard.getY());
		// Exits are staggered: scoreboard and bar at 2 s, gun at 2.1 s, rail at 2.4 s, each
		// sliding off-screen in 0.25 s.
		scoreboard.addAction(new SequenceAction(
							new WaitAction(2f),
							new MoveAction(0.25f,scoreboard, tempPoint)
						));
		
		tempPoint.set(-rail.getWidth(), rail.getY());
		rail.addAction(new SequenceAction(
							new WaitAction(2.4f),
							new MoveAction(0.25f, rail, tempPoint)
						));
		
		tempPoint.set(-shooter.getWidth(), shooter.getY());
		shooter.addAction(new SequenceAction(
							new WaitAction(2.1f),
							new MoveAction(0.25f, shooter, tempPoint)
						));
		
		tempPoint.set(getWidth(), overheatBar.getY());
		overheatBar.addAction(new SequenceAction(
							new WaitAction(2f),
							new MoveAction(0.25f, overheatBar, tempPoint)
						));
	}

	@Override
	public byte getTypeForSaving() {
		return 2;
	}

	@Override
	public void prepareToResume(GameScene scene) {
		super.prepareToResume(scene);

		// A null scoreboard means the object came from a save through initWithStateLoader and has
		// no visuals yet. Everything is rebuilt from the restored state, and the bar created
		// during loading keeps its loaded fill.
		if(scoreboard == null){
			addLights(true, false);
			showLights();
			
			LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("app.game.Shoot", false);

			smallCushion = dict.getInt("smallCushion");
			scoreBoardAnimate1Offset = dict.getInt("scoreBoardAnimate1Offset");
			scoreBoardAnimate2Offset = dict.getInt("scoreBoardAnimate2Offset");
			timeMult = dict.getFloat("horizontalTimeMult");
			
			ShootingGunBackground background = new ShootingGunBackground(dict.getInt("gunBackgroundY"));
			addChild(background);
			
			rail = new Sprite("shoot_rail.ctx");
			rail.setY(getHeight() - (int)rail.getHeight());
			addChild(rail);
			
			shooter = new ShootingGun(background, dict.getInt("gunMinX"), dict.getInt("gunMaxX"));
			shooter.setInteractionEnabled(false);
			shooter.setY(dict.getInt("gunY"));
			addChild(shooter);
			
			shooter.setOverHeater(overheatBar);
			
			scoreboard = new Sprite("shoot_scoreboard.ctx");
			
			Sprite shine = new Sprite("shoot_scoreboardshine.ctx");
			
			scoreLabel = new Label("" + points);
			int timeAsInt = (int)timerValue;
			// Zero-pads the seconds: timerValue 7.8 truncates to 7 and shows ":07", while 45.2
			// shows ":45".
			timeLabel = new Label(":" + ((timeAsInt < 10) ? "0" : "") + timeAsInt);

			scoreLabel.setFont(ConcreteFont.getFont("minigame_white"));
			timeLabel.setFont(ConcreteFont.getFont("minigame_white"));
			
			addChild(scoreboard);
			// Here the bar is added to the game itself, not the scoreboard, so its position is the
			// scoreboard position plus the same offsets.
			addChild(overheatBar);
			scoreboard.addChild(scoreLabel);
			scoreboard.addChild(timeLabel);
			scoreboard.addChild(shine);
	
			scoreboard.setPosition(getWidth() - scoreBoardAnimate2Offset, getHeight() - scoreboard.getHeight() + dict.getInt("scoreboardYOffset"));
			
			shine.setPosition(dict.getPoint("shinePos"));
			
			overheatBar.setPosition(scoreboard.getX() + dict.getInt("overheatXOffset"), scoreboard.getY() + dict.getInt("overheatYOffset"));
			
			scoreLabel.sizeToFit();
			timeLabel.sizeToFit();
			
			scoreLabel.setAlignment(AnchorAlignment.CENTER);
			scoreLabel.setAnchorPoint(.5f, .5f);
			scoreLabel.setPosition(dict.getPoint("scorePos"));
			
			timeLabel.setAlignment(AnchorAlignment.CENTER);
			timeLabel.setAnchorPoint(.5f, .5f);
			timeLabel.setPosition(dict.getPoint("timePos"));
			
			addChild(bubblesGroup);
			
			setupShooterMovementForResume();
		}
	}
	
	/**
	 * The fresh-game patrol begins once the 60 s timer reaches 45, so on resume it waits
	 * timerValue - 45, clamped at 0. For example, timerValue 52 waits 7 s, and 30 starts at once.
	 */
	private void setupShooterMovementForResume(){
		shooter.setX(loadedShooterPos);
		if(ABPApp.rand.nextInt(2) == 1){
			shooter.addAction(new SequenceAction(
					new WaitAction(timerValue - 45f > 0 ? timerValue - 45f : 0),
					new RepeatForeverAction(
						new SequenceAction(
							new MoveAction(5f, shooter, new Point.Int(shooter.getMaxX(), shooter.getY())),
							new MoveAction(5f, shooter, new Point.Int(shooter.getMinX(), shooter.getY()))
						)
					)));
		}else{
			shooter.addAction(new SequenceAction(
					new WaitAction(timerValue - 45f > 0 ? timerValue - 45f : 0),
					new MoveAction(5f, shooter, new Point.Int(shooter.getMinX(), shooter.getY())),
					new RepeatForeverAction(
						new SequenceAction(
							new MoveAction(5f, shooter, new Point.Int(shooter.getMaxX(), shooter.getY())),
							new MoveAction(5f, shooter, new Point.Int(shooter.getMinX(), shooter.getY()))
						)
					)));
		}
	}
	
	@Override
	public void initWithStateLoader(OrderedStateLoader loader)
		throws StateSaverException {
		super.initWithStateLoader(loader);
		
		bubbles = new Vector<ShootingBubble>();
		balls = new Vector<ShootingBall>();

		overheatBar = new ShootingOverHeatBar();
		
		// Fields are read in the exact order saveState writes them. Floats travel as strings from
		// Float.toString and are parsed back.
		nextBubbleTime = Float.parseFloat(loader.readString());
		currentBubbleTime = Float.parseFloat(loader.readString());
		bubblesSpawned = loader.readInt();
		bubblesPopped = loader.readInt();
		
		overheatBar.setPercentageFromLoad(Float.parseFloat(loader.readString()));
		overheatBar.setWaitingTimeFromLoad(Float.parseFloat(loader.readString()));
		
		loadedShooterPos = loader.readInt();
		
		int bubblesCount = loader.readInt();
		for(int i = 0; i < bubblesCount; i ++){
			// Each saved bubble slot is preceded by a presence flag, and absent slots are skipped.
			if(loader.readObjectNotNull()){
				ShootingBubble bubble = (ShootingBubble) Bubble.prepareForLoad((byte) 9);
				bubble.initWithStateLoader(loader);
				bubblesGroup.addChild(bubble);
				// Sets the image only after the bubble's state has been loaded.
				bubble.postLoadSetImageName();
				bubbles.addElement(bubble);
			}
		}
		
		int shooterY = Layout.getDefaultProperties().getChildDictionary("app.game.Shoot", false).getInt("gunBackgroundY");

		int ballsCount = loader.readInt();
		for(int i = 0; i < ballsCount; i ++){
			final ShootingBall ball = new ShootingBall("shoot_ball.ctx");
			addChild(ball);
			ball.setPosition(loader.readInt(), loader.readInt());
			ball.hasHitBubble = loader.readBoolean();
			tempPoint.set(ball.getX(),  0);
			
			ball.addAction(new SequenceAction(
								new MoveAction((0.75f*ball.getYf()*timeMult)/shooterY, ball, tempPoint),
								new CallFunctionAction(new Runnable() {
									public void run() {
										ball.removeFromParent();
										balls.removeElement(ball);
										if(!ball.hasHitBubble){
											resetCombo();
										}
									}
								})
							));
		}
		

	}
	
	@Override
	public void saveState(OrderedStateSaver saver) {
		super.saveState(saver);
		saver.write(Float.toString(nextBubbleTime));
		saver.write(Float.toString(currentBubbleTime));
		saver.write(bubblesSpawned);
		saver.write(bubblesPopped);
		saver.write(Float.toString(overheatBar.getPercentage()));
		saver.write(Float.toString(overheatBar.getWaiting()));
		// Only the gun's x is saved; its y comes from layout on resume.
		saver.write(shooter.getX());
		saver.write(bubbles.size());
		for(int i = 0; i < bubbles.size(); i ++){
			saver.write(bubbles.elementAt(i));
		}
		saver.write(balls.size());
		for(int i = 0; i < balls.size(); i ++){
			ShootingBall ball = balls.elementAt(i);
			// Each ball is saved as x, y and its hit flag, matching the three reads per ball in
			// initWithStateLoader.
			saver.write(ball.getX());
			saver.write(ball.getY());
			saver.write(ball.hasHitBubble);
		}
		
	}
}
