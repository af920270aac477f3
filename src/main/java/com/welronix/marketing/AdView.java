package com.welronix.marketing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.welronix.net.HttpRunner;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Image;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.util.BlockingQueue;
import com.welronix.util.PropertyList;
import com.welronix.util.StringUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements a banner ad service that you can use for marketing your game and
 * others.
 * <p>
 * The AdView will contact a server and probe for a new ad any time
 * {@link #requestAd()} is called. AdViews provide a quick and easy way to
 * display banner advertisements. You can add AdViews to any {@link View} and
 * the AdView will display ad content returned by the server. If no ad is
 * returned, the AdView will not display anything. If you want to show ads as a
 * full-screen modal dialog boxes, use the {@link AdScene} class.
 * <p>
 * To determine if you should add a particular AdView to the scene, implement
 * {@link AdDelegate#receivedAd(AdView)} or
 * {@link AdDelegate#failedToReceiveAd(AdView)} in your {@link AdDelegate} and
 * call {@link #hasAd()}.
 * <p>
 * Each AdView takes an "advertising point", which is a string identifying this
 * particular ad view. The server will use this advertising point to determine
 * whether the ad repeats the last one returned for this advertising point, or
 * whether it can return a new ad.
 * <p>
 * Please note that the current implementation of the AdView requires a
 * network access to the server each time {@link #requestAd()} is called. This
 * means you should call {@link #requestAd()} your-self, preferably when the
 * game launches, if you don't want your users to wait for ads.
 */
public final class AdView extends View implements PLSavable {

	/*
	 * Implementation details:
	 * 
	 * AdView uses the HTTP handler on the server to download ad content data.
	 * We pass a request in the URL, like
	 * "https://....?app=MyGame&version=1.0.2&buildname=full&..." The
	 * standard request parameters are the same for all of our applications, but
	 * users of the API can pass in their own parameters using
	 * setProperties(...).
	 * 
	 * When asked to download an ad, AdView downloads the PList data, parses it
	 * and creates an ad view. Only the "concrete" data type is supported.
	 * 
	 * To avoid clobbering the network, we perform all ad downloads in a single
	 * background thread, one at a time. The runningQueue flag tracks whether
	 * that thread is currently running.
	 */

	// Network information
	private static final String URL_BASE = "https://ads.example/marketing/handler.php?";
	/**
	 * One queue and at most one worker thread are shared by all AdViews. runningQueue is tested
	 * and set under the AdView.class lock.
	 */
	private static BlockingQueue requestQueue;
	private static boolean runningQueue;

	private static final String PREFERENCES_STORE = "marketing";

	// Information about the application using the service:
	private static String appName;
	private static String version;
	private static String userId;

	/**
	 * Counts calls to InitializeMarketingService, persisted in the "marketing" preferences and
	 * sent as "applaunches".
	 */
	private static int appLaunchCount;

	// Client data for loaded ads
	private byte[] loadedData;

	// Information about this ad
	private boolean requesting;

	// Delegate to handle events
	private AdDelegate delegate;

	// Ad point that identifies this ad source
	private String adPoint;

	// Custom properties for this ad point
	private Hashtable properties;

	// The view containing the ad content
	View adContentView;

	// URL query, used when doing redirect
	String urlQuery;

	/**
	 * Indexes into STANDARD_KEYS, so each value must match its position in that array.
	 */
	private static final int APP_KEY = 0;
	private static final int VERSION_KEY = 1;
	private static final int BUILD_KEY = 2;
	private static final int PLATFORM_KEY = 3;
	private static final int DEVICE_TYPE_KEY = 4;
	private static final int SCREEN_SIZE_KEY = 5;
	private static final int DEVICE_ID_KEY = 6;
	private static final int USER_ID_KEY = 7;
	private static final int AD_POINT_KEY = 8;
	private static final int LAST_AD_KEY = 9;
	private static final int APP_LAUNCHES_KEY = 10;

	/**
	 * This order is also the order of the standard parameters in the request query.
	 */
	private static final String[] STANDARD_KEYS = { "app", "version",
			"buildname", "platform", "devicetype", "screensize", "deviceid",
			"userid", "adpoint", "lastad", "applaunches" };

	/**
	 * Initializes the marketing service for all AdView instances
	 * 
	 * @param applicationName
	 *            Name of the application.
	 * @param version
	 *            Version of the app, "4.4" or "2.2.1"
	 */
	public static void InitializeMarketingService(String applicationName,
			String version) {
		// appName also serves as the initialization flag that requestAd checks.
		appName = applicationName;
		AdView.version = version;
		Preferences preferences = Preferences.getPreferences(PREFERENCES_STORE);
		// For example, a stored count of 4 becomes 5, which is saved back and sent with each
		// request.
		appLaunchCount = preferences.getInt(STANDARD_KEYS[APP_LAUNCHES_KEY]) + 1;
		preferences.set(STANDARD_KEYS[APP_LAUNCHES_KEY], appLaunchCount);
		requestQueue = new BlockingQueue();
		runningQueue = false;
	}

	/**
	 * Called in the background thread to issue a network request to fetch an ad
	 * from the server;
	 */
	private void doRequestAd() {
		// Custom properties come first, then the standard ones. Each pair ends in "&", e.g.
		// "adpoint=menu&applaunches=5&".
		StringBuffer buffer = new StringBuffer();
		if (properties != null) {
			Enumeration e = properties.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				Object value = properties.get(key);
				appendParameter(buffer, key.toString(), value.toString());
			}
		}
		appendStandardParams(buffer);
		// Kept so that the redirect in ConcreteAdView repeats the same parameters.
		urlQuery = buffer.toString();
		HttpRunner runner = new HttpRunner(URL_BASE + urlQuery, 0);
		// run() is called directly, so the request runs on the current (ad request) thread.
		runner.run();
		boolean loadAdSucceeded = loadAd(runner);
		if (loadAdSucceeded) {
			notifySuccess();
		} else {
			// Cleared so that saveState writes nothing for a failed ad.
			loadedData = null;
			notifyFail();
		}
		// Cleared only after the delegate has returned, so a requestAd call made from inside a
		// callback is ignored.
		requesting = false;
	}

	/**
	 * Creates an AdView
	 * 
	 * @param delegate
	 *            The object to receive notifications when ads are finished
	 *            loading or when an ad is touched
	 * @param adPoint
	 *            The identifier of this ad. A good advertising point is based
	 *            on the name of the screen this advertising view is on.
	 */
	public AdView(AdDelegate delegate, String adPoint) {
		super();
		this.delegate = delegate;
		this.adPoint = adPoint;
	}

	/**
	 * Appends a single name/value pair to buffer
	 */
	private void appendParameter(StringBuffer buffer, String name, String value) {
		// A null name or value drops the whole pair. For example, an unset userId leaves out
		// "userid".
		if ((name == null) || (value == null)) {
			return;
		}
		buffer.append(StringUtil.escapeString(name));
		buffer.append("=");
		buffer.append(StringUtil.escapeString(value));
		buffer.append("&");
	}

	/**
	 * Appends all the standard parameters not overridden by custom properties
	 */
	private void appendStandardParams(StringBuffer buffer) {
		for (int i = 0; i < STANDARD_KEYS.length; i++) {
			// A custom property named like a standard key replaces that standard parameter.
			if (properties == null || !properties.containsKey(STANDARD_KEYS[i])) {
				appendParameter(buffer, STANDARD_KEYS[i],
						valueForStandardKey(i));
			}
		}
	}

	private static final Bitmap createBitmapFromData(byte[] data) {
		// BitmapFactory returns null for undecodable data, and the caller rejects the ad on null.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private static final String getDeviceId() {
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		TelephonyManager manager = (TelephonyManager) app
				.getApplicationContext().getSystemService("phone");
		String prefix = "android:";
		return prefix + manager.getDeviceId();
	}

	private static final String getDeviceType() {
		return Build.DEVICE;
	}

	private static final String getPlatform() {
		return "android";
	}

	private String getString(Hashtable h, String key) {
		Object retObj = h.get(key);
		// Returns null for a missing key; otherwise the value's toString, whatever its type.
		return retObj == null ? null : retObj.toString();
	}

	/**
	 * Reads the server response and creates the content view.
	 * 
	 * @param runner
	 *            HTTP request
	 * @return true if the ad parsed successfully
	 */
	private boolean loadAd(HttpRunner runner) {
		boolean success = true;
		PropertyList plist = null;
		try {
			// The raw response is kept so saveState can store it and initWithStateLoader can parse
			// it again.
			loadedData = runner.getResponseAsByteArray();
			plist = new PropertyList(loadedData, loadedData.length, false);
		} catch (IOException e) {
			// Unreadable data counts as a failed ad, not an exception to the caller.
			success = false;
		}
		if (success) {
			success = parseAd(plist);
		}
		return success;
	}

	/**
	 * Notifies delegate of failure
	 */
	private void notifyFail() {
		if (delegate != null) {
			delegate.failedToReceiveAd(this);
		}
	}

	/**
	 * Notifies delegate of success
	 */
	private void notifySuccess() {
		if (delegate != null) {
			delegate.receivedAd(this);
		}
	}

	/**
	 * Parses the ad data, sets up the content view and remembers the ad name
	 * for this ad point.
	 * 
	 * @param plist
	 *            property list of ad data
	 * @return true if the ad was parsed successfully
	 */
	private boolean parseAd(PropertyList plist) {
		Object rootObject = plist.getRootObject();

		if (!(rootObject instanceof Hashtable)) {
			return false;
		}

		Hashtable rootDict = (Hashtable) rootObject;

		String adName = getString(rootDict,"name");
		String adType = getString(rootDict,"type");
		Object adDictObj = rootDict.get("ad");
		// The ad is rejected unless name, type and the "ad" dictionary are all present.
		if (adName == null || adType == null || !(adDictObj instanceof Hashtable)) {
			return false;
		}
		Hashtable adDict = (Hashtable) adDictObj;
		if (!setupAdWithType(adType, adDict)) {
			return false;
		}

		Preferences preferences = Preferences.getPreferences(PREFERENCES_STORE);
		// The ad name is stored per ad point and sent back as "lastad" on the next request.
		preferences.set(adPoint, adName);

		return true;
	}

	/**
	 * Sets the user Id for all AdViews.
	 * 
	 * @param id
	 *            user identifier
	 */
	public static void setUserId(String id) {
		userId = id;
	}

	/**
	 * Creates and sets an ad to display based on an ad type
	 * 
	 * @param type
	 *            Type of the ad from the PList data
	 * @param adData
	 *            PList data for the ad
	 * @return true if it could set it up.
	 */
	private boolean setupAdWithType(String type, Hashtable adData) {
		// Only the "concrete" type is handled; any other type fails.
		if (type.equals("concrete")) {
			Object imageObj = adData.get("image");
			if (!(imageObj instanceof byte[])) {
				return false;
			}

			byte[] imageData = (byte[]) imageObj;
			Bitmap imageBitmap = createBitmapFromData(imageData);
			if (imageBitmap == null) {
				return false;
			}

			Image image = Image.createImage(imageBitmap);
			Object buttonsObject = adData.get("buttons");
			if (!(buttonsObject instanceof Vector)) {
				return false;
			}
			Vector buttons = (Vector) buttonsObject;
			ConcreteAdView view = ConcreteAdView.createAdView(this, image,
					buttons);
			if (view == null) {
				return false;
			}
			// The old content is removed only after the new view has been built, so a rejected ad
			// leaves the previous one in place.
			if (adContentView != null) {
				removeChild(adContentView);
			}
			adContentView = view;
			addChild(adContentView);

		} else {
			return false;
		}
		return true;
	}

	/**
	 * @param key
	 *            The standard key (PLATFORM_KEY, etc)
	 * @return the value for that key.
	 */
	private String valueForStandardKey(int key) {
		switch (key) {
		case AD_POINT_KEY:
			return adPoint;
		case APP_KEY:
			return appName;
		case VERSION_KEY:
			return version;
		case BUILD_KEY:
			return Layout.getBuildName("full");
		case DEVICE_ID_KEY:
			return getDeviceId();
		case DEVICE_TYPE_KEY:
			return getDeviceType();
		case LAST_AD_KEY:
			Preferences preferences = Preferences.getPreferences(PREFERENCES_STORE);
			// Returns the ad name that parseAd last stored for this ad point.
			return preferences.getString(adPoint);
		case PLATFORM_KEY:
			return getPlatform();
		case SCREEN_SIZE_KEY:
			// For example, "480x800".
			return Director.screenSize.width + "x" + Director.screenSize.height;
		case USER_ID_KEY:
			return userId;
		case APP_LAUNCHES_KEY:
			return String.valueOf(appLaunchCount);
		default:
			return null;
		}
	}

	/**
	 * Called by ConcreteAdView to allow the delegate to override opening
	 * the URLs if it decides to
	 * 
	 * @return true if the URL should be opened in a browser
	 */
	boolean askDelegateShouldOpenAd() {
		if (delegate != null) {
			return delegate.shouldOpenAd(this);
		} else {
			// With no delegate, a tap always opens the link.
			return true;
		}
	}

	/**
	 * @return true if this AdView contains an ad (i.e.,
	 *         {@link AdDelegate#receivedAd(AdView)} was called instead of
	 *         {@link AdDelegate#failedToReceiveAd(AdView)}).
	 */
	public boolean hasAd() {
		// A later failed request does not clear adContentView, so this stays true once any ad has
		// loaded.
		return adContentView != null;
	}

	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		loadedData = loader.getData("loadedData");
		urlQuery = loader.getString("urlQuery");
		// Returns as soon as the data reads as a property list. Only missing, empty or unreadable
		// data throws.
		if (loadedData != null && loadedData.length > 0) {
			try {
				parseAd(new PropertyList(loadedData, loadedData.length, false));
				return;
			} catch (IOException e) {
				// unreadable data is reported below
			}
		}

		throw new StateSaverException("Could not reinstantiate view");
	}

	/**
	 * @return true if the AdView is currently asking the server for an ad
	 */
	public boolean isRequestingAd() {
		return requesting;
	}

	/**
	 * Requests a new ad from the server. When finished, the delegate will be
	 * called. This call returns immediately; the request runs in a background
	 * thread.
	 */
	public void requestAd() {
		if (appName == null) {
			throw new IllegalStateException(
					"Must call InitializeMarketingService before calling requestAd");
		}
		// A view is queued at most once until its pending request finishes.
		if (requesting) {
			return;
		}
		requesting = true;
		// Queued before the lock is taken, so a worker that is already running can pick this view
		// up.
		requestQueue.put(this);
		synchronized (AdView.class) {
			if (!runningQueue) {
				runningQueue = true;
				new Thread("Ad Request Thread") {
					public void run() {
						try {
							while (true) {
								Object next = requestQueue.get(10);
								// A null result ends the worker. The next requestAd then starts a
								// new one.
								if (next != null) {
									AdView view = (AdView) next;
									try {
										view.doRequestAd();
									} catch (Exception e) {
										view.loadedData = null;
										view.requesting = false;
										view.notifyFail();
									}
								} else {
									break;
								}
							}
						} catch (Exception e) {
						} finally {
							// Cleared on any exit so that a later requestAd starts a fresh thread.
							runningQueue = false;
						}
					};
				}.start();
			}
		}

	}

	public void saveState(PLStateSaver saver) {
		// Nothing is saved without loaded data, and restoring such a view then throws
		// StateSaverException.
		if (loadedData != null) {
			saver.set("loadedData", loadedData);
			saver.set("urlQuery", urlQuery);
		}
	}

	/**
	 * Sets the delegate. {@link #requestAd()} may be called without a call to
	 * this method, but then no response will be given when the ad request
	 * finishes.
	 * 
	 * @param delegate
	 *            the new delegate, or null to clear it
	 */
	public void setDelegate(AdDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Sets custom properties for the ad point. These take precedence over the
	 * standard parameters of the same name.
	 * 
	 * @param properties
	 *            a hashtable of name-value pairs to include in ad requests.
	 */
	public void setProperties(Hashtable properties) {
		this.properties = properties;
	}

}
