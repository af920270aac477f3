package com.welronix.marketing;

/**
 * Delegates are responsible for controlling the ad "view". Implement this class
 * to interact with the AdView when it receives or fails to receive ads from the
 * server. If you pass an {@link AdDelegate} to a new AdView, the completion of an
 * async ad request will call one of the methods on AdDelegate. If the ad should
 * be shown, just add the AdView to the scene. Implement
 * {@link #failedToReceiveAd(AdView) failedToReceiveAd} to, for example,
 * advance the game based on whether an ad was received or not. For example
 * implement the following to advance the game
 * 
 * <pre>
 * public void failedToReceiveAd(AdView adView) {
 * transitionToScene(new MyGameScene(), true);
 * }
 * </pre>
 */
public interface AdDelegate {
	/**
	 * Runs on the ad request thread once the ad has been parsed and its content view added.
	 */
	public void receivedAd(AdView adView);

	/**
	 * Runs on the ad request thread when the download, parsing or setup of the ad fails.
	 */
	public void failedToReceiveAd(AdView adView);

	/**
	 * Return true to let a tapped ad open its link; false keeps the browser closed.
	 */
	public boolean shouldOpenAd(AdView adView);
}
