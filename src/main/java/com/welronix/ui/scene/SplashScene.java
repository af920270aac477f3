package com.welronix.ui.scene;

import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Scene;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

/**
 * Implements the standard splash screen. Responsible for loading the sprites and then
 * starting the animation. Also responsible for calling specified callback when the animation is complete.
 */
public class SplashScene extends Scene {
	private Runnable onComplete;
	private Sprite logo, leftWave, middleWave, rightWave;
	private static final float WAVE_FADE_IN_TIME = .5f;
	private static final float WAVE_ON_TIME = .5f;
	private static final float WAVE_FADE_OUT_TIME = .5f;
	private static final float INTERWAVE_DELAY = .25f;
	private final static String splashStyle = "ui.SplashScene";

	/**
	 * Creates the SplashScene. Loads the style properties from the default layout properties.
	 * 
	 * @param onComplete
	 *            The code to call on completion of splash scene animation
	 */
	public SplashScene(Runnable onComplete) {
		super(splashStyle);
		this.onComplete = onComplete;

		setBackgroundColor(RGBAColor.getWhiteColor());
		logo = new Sprite();
		leftWave = new Sprite();
		leftWave.setOpacity(0);
		middleWave = new Sprite();
		middleWave.setOpacity(0);
		rightWave = new Sprite();
		rightWave.setOpacity(0);
		addChild(logo);
		addChild(leftWave);
		addChild(middleWave);
		addChild(rightWave);
		// Positions depend on the scene and logo sizes. layout() calls this again so they follow
		// size changes.
		setupNode();
		setupWaveAnimation();
	}

	/**
	 * Gets the layout settings from the default layout properties. Sets up the nodes.
	 */
	private void setupNode() {
		// style is splashStyle, passed to super. The error message names the same key.
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary(style, false);

		// With no dictionary the sprites get no images, but the wave animation and onComplete
		// still run.
		if (dict == null) {
			System.err
					.println("The key \""
							+ splashStyle
							+ "\" is missing from the default layout properties dictionary. This is most likely due to a layout file not being included.");
		} else {
			Image logoImage = dict.getImage("logo");

			logo.setImage(logoImage);
			// Centres the logo. For example, a 480x320 scene with a 200x100 logo gives (140, 110).
			logo.setPosition((getWidth() - logo.getWidth()) / 2, (getHeight() - logo.getHeight()) / 2);

			Image leftWaveImage = dict.getImage("leftWave");
			Point leftWavePosition = dict.getPoint("leftWavePosition");
			// The configured point is relative to the logo's top-left corner. Offsetting it by the
			// logo position turns it into scene coordinates.
			leftWavePosition.offset(logo.getPosition());
			leftWave.setPosition(leftWavePosition);
			leftWave.setImage(leftWaveImage);

			Image middleWaveImage = dict.getImage("middleWave");
			// Placed directly right of the left wave, on the same y. This relies on the left
			// wave's image, and so its width, being set first.
			middleWave.setPosition(new Point.Int(leftWave.getX() + leftWave.getWidth(), leftWave.getY()));
			middleWave.setImage(middleWaveImage);

			Image rightWaveImage = dict.getImage("rightWave");
			rightWave.setPosition(new Point.Int(middleWave.getX() + middleWave.getWidth(), middleWave.getY()));
			rightWave.setImage(rightWaveImage);
		}
	}

	/**
	 * Sets up the sprite animations for the splash screen waves including their delay before coming on and fade in/hold/fade out lengths.
	 */
	private void setupWaveAnimation() {
		// Timeline from the start of the actions. Right: in 0–0.5s, held to 1.0s, out by 1.5s.
		// Middle: out by 1.75s. Left: out by 2.0s.
		FadeToAction rightFIn = new FadeToAction(WAVE_FADE_IN_TIME, rightWave, 1);
		WaitAction rightWaitOn = new WaitAction(WAVE_ON_TIME);
		FadeToAction rightFOut = new FadeToAction(WAVE_FADE_OUT_TIME, rightWave, 0);
		SequenceAction rightSequence = new SequenceAction(rightFIn, rightWaitOn, rightFOut);
		rightWave.addAction(rightSequence);

		WaitAction middleWaitBefore = new WaitAction(INTERWAVE_DELAY);
		FadeToAction middleFIn = new FadeToAction(WAVE_FADE_IN_TIME, middleWave, 1);
		WaitAction middleWaitOn = new WaitAction(WAVE_ON_TIME);
		FadeToAction middleFOut = new FadeToAction(WAVE_FADE_OUT_TIME, middleWave, 0);
		SequenceAction middleSequence = new SequenceAction(middleWaitBefore, middleFIn, middleWaitOn, middleFOut);
		middleWave.addAction(middleSequence);

		// The left wave waits WAVE_ON_TIME (0.5s), not INTERWAVE_DELAY, so changing the hold time
		// also shifts when it starts.
		WaitAction leftWaitBefore = new WaitAction(WAVE_ON_TIME);
		FadeToAction leftFIn = new FadeToAction(WAVE_FADE_IN_TIME, leftWave, 1);
		WaitAction leftWaitOn = new WaitAction(WAVE_ON_TIME);
		FadeToAction leftFOut = new FadeToAction(WAVE_FADE_OUT_TIME, leftWave, 0);
		// Appended to the left wave because its sequence ends last, so the callback runs only
		// after every wave has faded out.
		CallFunctionAction callPop = new CallFunctionAction(onComplete);
		SequenceAction leftSequence = new SequenceAction(leftWaitBefore, leftFIn, leftWaitOn, leftFOut, callPop);
		leftWave.addAction(leftSequence);
	}

	@Override
	protected void layout() {
		super.layout();
		setupNode();
	}
}
