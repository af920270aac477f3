/*
 * Shows an AdView as a full-screen scene once it holds an ad. The constructor makes the scene the
 * ad's delegate and starts a request unless one is pending or loaded. A received ad pushes the
 * scene unless the director already holds it, while a failure or the user opening the ad pops it
 * when it is the current scene. Setup on first appearance wraps the ad in buttons so any tap
 * closes the scene.
 */
package com.welronix.marketing;

import com.welronix.system.AnchorAlignment;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.control.Button;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

public class AdScene extends Scene implements Button.Listener, AdDelegate {
	private boolean setup;
	private AdView adView;

	public AdScene(AdView adView) {
		super("marketing.AdScene");
		this.adView = adView;
		adView.setDelegate(this);
		if (!adView.isRequestingAd() && !adView.hasAd()) {
			adView.requestAd();
		}
	}

	@Override
	public void buttonClicked(Button b) {
		popScene();
	}

	public void failedToReceiveAd(AdView adView) {
		if (Director.getCurrentScene() == this) {
			popScene();
		}
	}

	public void receivedAd(AdView adView) {
		if (!Director.containsScene(this)) {
			Director.pushScene(this);
		}
	}

	@Override
	public void sceneWillAppear(boolean firstTimeDisplayed) {
		super.sceneWillAppear(firstTimeDisplayed);
		// The setup flag, not firstTimeDisplayed, keeps children from being added twice if the
		// scene appears again.
		if (!setup) {
			setup = true;
			adView.sizeToFit();
			Button b = new Button(null, false);
			int adWidth = adView.getWidth();
			int adHeight = adView.getHeight();
			int windowWidth = getWidth();
			int windowHeight = getHeight();
			b.setSize(adWidth, adHeight);
			adView.adContentView.insertChild(b, 1);
			b.addListener(this);

			if (adWidth < windowWidth || adHeight < windowHeight) {
				// The ad doesn't fill the screen, make the background a button
				// too.
				b = new Button(null, false);
				b.setSize(getWidth(), getHeight());
				b.addListener(this);
				addChild(b);
				setBackgroundColor(RGBAColor.getBlackColor());
			}
			adView.setPosition(AnchorAlignment.align(adWidth, adHeight,
					windowWidth, windowHeight, AnchorAlignment.CENTER,
					new Point.Int(0, 0)));
			addChild(adView);
		}
	}

	public boolean shouldOpenAd(AdView adView) {
		if (Director.getCurrentScene() == this) {
			popScene();
		}
		return true;
	}

}
