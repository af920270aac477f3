package com.welronix.highscores;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welronix.net.HttpRunner;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.InternalClassLoader;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.BlockingQueue;
import com.welronix.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared score client. It keeps tables per category/subcategory pair, persists them through the
 * Store, and runs server requests on its own worker threads.
 */
public class HighScores implements InternalClassLoader {
	private static boolean loading;
	
	/*** Fetch modes ***/
	
	/**
	 * Fetch scores for only the specified category/subcategory pair when the scores are requested.
	 */
	public static final int FETCH_MODE_SINGLE = 0;
	/**
	 * Fetch scores for the entire category of the specified category/subcategory pair when the scores are requested.
	 */
	public static final int FETCH_MODE_CATEGORY = 1;
	/**
	 * The plug-in will download new scores for <b>all</b> category/subcategory pairs when
	 * scores are requested.
	 */
	public static final int FETCH_MODE_ALL = 2;
	
	/*** Constants for HighScores.checkNameAvailable listeners ***/
	
	/**
	 * Indicates that the name was available and no errors occurred.
	 */
	public static final int GET_NAME_NO_ERROR = 0;
	private static final int GET_NAME_NO_NAME = 2;
	/**
	 * Indicates that we were unable to contact the server before the connection timed out.
	 * This is probably either caused by the user being offline, or the server being down.
	 */
	public static final int GET_NAME_TIMEOUT = -1;
	/**
	 * Indicates that the server returned a result that couldn't be parsed.
	 */
	public static final int GET_NAME_PARSE_ERROR = -2;
	/**
	 * Indicates that the game ID or other parameters are incorrect.
	 */
	public static final int GET_NAME_BAD_REQUEST = 1;
	
	
	private final Request DEATH_REQUEST = new Request() { public void run() { } };
	private static final String REQUEST_URL_PREFIX = "http://scores.example/highscores/";
	
	private static HighScores instance;
	
	private BlockingQueue requestQueue; 
	private int fetchMode;
	private int requestThreads;
	private long refreshInterval;
	private int app;
	private String salt;
	
	/* indexed by category number; entries are created when first used */
	private Category[] categories;
	
	/**
	 * Use {@link #initialize(int, String)} to initialize an instance of HighScores, then
	 * {@link #getInstance()} to retrieve it.
	 */
	public HighScores() {
		categories = new Category[0xff+1];
		// 300000 ms.
		refreshInterval = 1000*60*5; // 5 minutes default
		requestQueue = new BlockingQueue();
		requestThreads = 1;
		
		// This constructor serves the state loader and only succeeds while initialize has set
		// loading. It starts no worker thread and leaves app and salt unset; initialize fills both
		// in after decoding and then starts the worker.
		if(!loading) {
			throw new UnsupportedOperationException("Use HighScores.getSharedHighScores() after calling HighScores.initialize(int, String)");
		}
	}
	
	/**
	 * Instantiate a new instance of HighScores with the given application ID and salt.
	 * Use {@link #initialize(int, String)} instead, as it provides saving scores out to disk
	 * and the shared instance mechanism.
	 * 
	 * @param app - The application number assigned for the high score service
	 * @param salt - The salt code assigned for the high score service
	 */
	protected HighScores(int app, String salt) {
		// initialize sets instance to null before calling this, so the check only fires when a
		// subclass constructs one while a shared instance exists.
		if(instance != null)
			throw new IllegalStateException("Reinitializing HighScores not supported.");
		
		this.app = app;
		this.salt = salt;
		categories = new Category[0xff+1];
		refreshInterval = 1000*60*5; // 5 minutes default
		requestQueue = new BlockingQueue();
		requestThreads = 1;
		this.runRequestQueue(0);
	}

	private String getDeviceID()
	{
		// A null telephony ID falls back to the Wi-Fi MAC. The "android:" and "androidwifi:"
		// prefixes keep the two sources apart in the ID sent to the server.
		TelephonyManager telManager = (TelephonyManager) ConcreteApplication.getConcreteApplication().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = telManager.getDeviceId();
		if(deviceID == null) {
			//without a telephony device ID, fall back to the wifi MAC address
			WifiManager wifiManager = (WifiManager) ConcreteApplication.getConcreteApplication().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			deviceID = "androidwifi:" + info.getMacAddress();
		} else {
			deviceID = "android:" + deviceID;
		}
		return deviceID;
	}
	
	/**
	 * Returns the shared instance of HighScores, or null if there wasn't one previously initialized.
	 * 
	 * @see #initialize(int, String)
	 */
	public static HighScores getInstance()
	{
		return instance;
	}
	
	/**
	 * Initialize the shared instance of HighScores.  This restores any saved scores for the application,
	 * or instantiates a fresh set of scores if not.  You must use this method prior to any other HighScores
	 * method, ideally as early in your app as possible to prevent using stale score data. 
	 * 
	 * @param app - The application number assigned for the high score service
	 * @param salt - The salt code assigned for the high score service
	 */
	public static void initialize(int app, String salt)
	{
		// Reinitializing stops the old instance's workers by queuing death requests, then drops
		// it. The null must come before the constructor below, which refuses to run while instance
		// is set.
		if(instance != null) {
			instance.setMaximumConcurrentRequests(0);
			instance = null;
		}
		
		// Saved data is keyed per app, e.g. app 42 uses "HighScores42". saveScores writes the same
		// key.
		byte[] loadedData = Store.readData("HighScores"+app);
		if(loadedData != null) {
			try {
				loading = true;
				instance = (HighScores)(PLStateLoader.decodeObjectWithData(loadedData));
				instance.app = app;
				instance.salt = salt;
				instance.runRequestQueue(0);
			} catch(StateSaverException e) {
				System.out.println("Error loading personal high scores: " + e);
			}
			// Reset whether or not decoding threw a StateSaverException. A failed decode leaves
			// instance null, so a fresh one is built below.
			loading = false;
		}

		if(instance == null) {
			instance = new HighScores(app, salt);
		}
		
		// The hooks read the static field when they run, so they act on whichever instance is
		// current then. Shutdown stops the workers; pause writes the scores to the Store.
		ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {
			public void run() {
				instance.setMaximumConcurrentRequests(0);
			}
		}, true);

		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			public void run() {
				instance.saveScores();
			}
		});
	}
	
	private boolean isCategory(String s)
	{
		// e.g. "c12" passes; "c", "cx" and "s12" do not.
		return ((s.length() > 1) && (s.charAt(0) == 'c') && (isPositiveIntegerString(s.substring(1))));
	}
	
	private boolean isPositiveIntegerString(String s)
	{
		boolean isPositiveIntegerString = true;
		int len = s.length();
		for(int i=0; i<len; i++)
		{
			char c = s.charAt(i);
			if(c < '0' || c > '9')
			{
				isPositiveIntegerString = false;
				break;
			}
		}
		// An empty string has no bad characters but is still rejected here.
		isPositiveIntegerString &= (len > 0);
		
		return isPositiveIntegerString;
	}
	
	private boolean isSubcategory(String s)
	{
		return ((s.length() > 1) && (s.charAt(0) == 's') && (isPositiveIntegerString(s.substring(1))));
	}
	
	private boolean parseGet(String text, int category, int subcategory)
	{
		try {
			String responseText = reformatResponse(text);
			JSONObject o = new JSONObject(responseText);
			// opt gives null when "tables" is absent. update then throws on the null, and the
			// general catch below turns that into refreshFailed.
			JSONObject tables = (JSONObject)o.opt("tables");
			// A reply that updates nothing still returns true from parseGet, but the pair's
			// refresh is marked failed.
			if(!update(tables, category, subcategory)) {
				ConcreteScoreTables cst = (ConcreteScoreTables)get(category,subcategory);
				cst.refreshFailed();
			}
			
			return true;
		}
		catch(JSONException e)
		{
			System.out.println("JSONException while parsing get response: " + e);
			((ConcreteScoreTables)get(category,subcategory)).refreshFailed();
			return false;
		}
		catch(Exception e)
		{
			System.out.println("Unexpected exception parsing get response: " + e);
			((ConcreteScoreTables)get(category,subcategory)).refreshFailed();
			return false;
		}
	}
	
	private void performFetch(final int category, final int subcategory)
	{
		String requestURL = REQUEST_URL_PREFIX + "get.php?app=" + app;
		// The cases fall through on purpose. Single mode adds subcategory and category, category
		// mode adds only category, and all mode adds no filter. For app 7, category 2, subcategory
		// 5 in single mode, the URL ends "get.php?app=7&subcategory=5&category=2".
		switch(fetchMode) {
		case FETCH_MODE_SINGLE:
			requestURL += "&subcategory=" + subcategory;
		case FETCH_MODE_CATEGORY:
			requestURL += "&category=" + category;
		case FETCH_MODE_ALL:
		default:
		}
		
		HttpRunner runner = new HttpRunner(requestURL, 0) {
			@Override
			public void httpError(HttpRunner runner, int responseCode, int contentLength, Exception ex) {
				ConcreteScoreTables cst = (ConcreteScoreTables)get(category,subcategory);
				cst.refreshFailed();
			}
			
			@Override
			public boolean httpFinished(HttpRunner runner, int responseCode, int contentLength) {
				boolean retval = false;
				try {
					String text = getResponseAsText();
					parseGet(text, category, subcategory);
					retval = true;
				}
				catch(IOException ex)
				{
				}
				return retval;
			}
		};
		
		runner.run();
	}

	/**
	 * Removes all newline characters from the response before it is parsed as JSON.
	 * @param origResponse the original response
	 * @return the reformatted response
	 */
	private String reformatResponse(String origResponse) {	
		StringBuffer b = new StringBuffer(origResponse.length());
		
		int sPos = -1;
		int nPos = -1;
				
		// Removes every '\n' and keeps all other characters, including '\r'. For example, "a\nb\n"
		// becomes "ab". With no newline the loop never runs and the whole string is copied.
		while((nPos = origResponse.indexOf('\n',sPos + 1)) > -1)
		{
			sPos++;
			b.append(origResponse.substring(sPos, nPos));
			sPos = nPos;
		}
		sPos++;
		b.append(origResponse.substring(sPos));
		return b.toString();
	}
	
	private void runRequestQueue(final int id)
	{
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				while (true) {
					Request request;
					// Requests are taken and checked under the queue lock, so a worker's canceling
					// pass cannot interleave with another worker taking an item. A canceled
					// request is dropped and the next one taken. A live one first marks every
					// queued request it supersedes as canceled.
					do {
						synchronized (requestQueue) {
							request = (Request) requestQueue.get();
						
							// Each DEATH_REQUEST ends exactly one worker. It is matched by
							// identity and is an instance field, so it only stops this instance's
							// threads.
							if (request == DEATH_REQUEST) {
								return;
							}
				
							if (!request.canceled) {
								int n = requestQueue.size();
								for (int i=0; i<n; i++) {
									Request other = (Request) requestQueue.peek(i);
									if (request.willCancelRequest(other)) {
										other.canceled = true;
									}
								}
							}
						}
					} while (request.canceled);
					// Runs outside the lock so other workers can take requests while this one
					// waits on the network.
					request.run();
				}
			}
		});
		t.setName("High Scores Request Thread " + id);
		t.start();
	}

	private void scheduleRequest(Request request)
	{
		requestQueue.put(request);
	}
	
	/**
	 * Only the first key decides the shape of this level. "c<n>" keys mean a map of categories,
	 * "s<n>" keys a map of subcategories, and anything else a map of list names to score arrays.
	 * Levels nest, so {"c2":{"s5":{"daily":[...]}}} reaches updateGroups(2, 5, ...). An empty
	 * object returns false.
	 */
	private boolean update(JSONObject json, int category, int subcategory) throws JSONException
	{
		boolean updatedSuccessfully = false;
		Iterator keys = json.keys();
		if(keys.hasNext()) {
			String objectKey = (String)keys.next();
			if(isCategory(objectKey)) {
				updatedSuccessfully = updateCategories(subcategory, json);
			} else if(isSubcategory(objectKey)) {
				updatedSuccessfully = updateSubcategories(category, json);
			} else {
				updatedSuccessfully = updateGroups(category, subcategory,json);
			}
		}
		return updatedSuccessfully;
	}

	private boolean updateCategories(int subcategory, JSONObject json) throws JSONException
	{
		Iterator iterator = json.keys();
		while(iterator.hasNext()) {
			String key = (String)iterator.next();
			try {
				// substring(1) drops the 'c'. A key of another shape mixed in here fails to parse
				// and is logged and skipped. The nested update's result is ignored, so this level
				// always returns true.
				int categoryNumber = Integer.parseInt(key.substring(1));
				JSONObject value = (JSONObject)json.get(key);
				update(value, categoryNumber, subcategory);
			} catch (NumberFormatException e) {
				System.out.println("error parsing category key \""+key+"\"");
			}
		}
		return true;
	}
	
	private boolean updateGroups(int category, int subcategory, JSONObject json) throws JSONException
	{
		// A value that is not a JSONArray throws ClassCastException, which is not caught here. It
		// reaches parseGet's general catch, which marks the refresh failed, so refreshSucceeded
		// only runs after every list was updated.
		Iterator iterator = json.keys();
		while(iterator.hasNext()) {
			String key = (String)iterator.next();
			try {
				JSONArray objects = (JSONArray)json.get(key);
				updateList(category, subcategory, key, objects);
			} catch (NumberFormatException e) {
				System.out.println("error parsing group key \""+key+"\"");
			}
		}
		((ConcreteScoreTables)get(category,subcategory)).refreshSucceeded();
		return true;
	}
	
	private void updateList(int category, int subcategory, String key, JSONArray values) throws JSONException
	{
		ConcreteScoreTables cst = (ConcreteScoreTables)get(category,subcategory);
		ScoreList scoreList = cst.getScoreList(key);
		if(scoreList instanceof ConcreteScoreList) {
			((ConcreteScoreList)scoreList).updateFromScoresArray(values);
		} else {
			System.out.println("odd...got an update for "+key+" which isn't a ConcreteScoreList, but a " + scoreList.getClass());
		}
	}

	private boolean updateSubcategories(int category, JSONObject json) throws JSONException
	{
		Iterator iterator = json.keys();
		while(iterator.hasNext()) {
			String key = (String)iterator.next();
			try {
				// Same rule as updateCategories, dropping the 's' instead.
				int subcategoryNumber = Integer.parseInt(key.substring(1));
				JSONObject value = (JSONObject)json.get(key);
				update(value, category, subcategoryNumber);
			} catch (NumberFormatException e) {
				System.out.println("error parsing subcategory key \""+key+"\"");
			}
		}
		return true;
	}

	/**
	 * Check if a given name is available.  This does not reserve the name in any way, merely a
	 * check to see if someone already has it at the given time.  Game developers may want to use
	 * this method when a name is entered for the first time (or far in advance of its first use).
	 * The {@link NameAvailabilityListener#nameAvailable(boolean,int)} method will be called with
	 * the given listener when the name is checked.  This method will only be called on the main thread.
	 * @param name the name to check
	 * @param listener the listener to be notified when the name is checked
	 */
	public void checkNameAvailable(final String name, final NameAvailabilityListener listener) {
		// The check runs on a request thread, and every outcome reaches the listener on the main
		// thread.
		this.scheduleRequest(new Request() {
			public void run() {
				String deviceID = getDeviceID();
				String requestURL = REQUEST_URL_PREFIX + "checkName.php?name=" + StringUtil.escapeString(name) +
					"&deviceid=" + StringUtil.escapeString(deviceID);
				HttpRunner runner = new HttpRunner(requestURL, 0) {
					private void parseCheckName(String text, final NameAvailabilityListener listener) {
						try {
							String responseText = reformatResponse(text);
							JSONObject o = new JSONObject(responseText);
							// A missing "result" throws JSONException and is reported as
							// GET_NAME_PARSE_ERROR. A missing "reason" counts as 0.
							final int result = o.getInt("result");
							final int reason = o.optInt("reason",GET_NAME_NO_ERROR);
							// Server result 2 maps to GET_NAME_BAD_REQUEST (1). Result 0 is the
							// only outcome reported as available.
							if(result == 2) {
								Director.runOnMainThread(new Runnable() {
									public void run() {
										listener.nameAvailable(false,GET_NAME_BAD_REQUEST);
									}
								});
							} else if(result == 0) {
								Director.runOnMainThread(new Runnable() {
									public void run() {
										listener.nameAvailable(true, GET_NAME_NO_ERROR);
									}
								});
							} else {
								Director.runOnMainThread(new Runnable() {
									public void run() {
										// Any other server result is folded into a listener code
										// as result + reason + 1. For example, result 1 with
										// reason 0 gives 2 (TAKEN), and result 1 with reason 1
										// gives 3 (ILLEGAL_NAME).
										listener.nameAvailable(false,result + reason + 1);
									}
								});
							}
						}
						catch(JSONException e)
						{
							Director.runOnMainThread(new Runnable() {
								public void run() {
									listener.nameAvailable(false,GET_NAME_PARSE_ERROR);
								}
							});
						}
					}				
					
					@Override
					public void httpError(HttpRunner runner, int responseCode, int contentLength, Exception ex) {
						Director.runOnMainThread(new Runnable() {
							public void run() {
								listener.nameAvailable(false,GET_NAME_TIMEOUT);
							}
						});
					}
					
					@Override
					public boolean httpFinished(HttpRunner runner, int responseCode, int contentLength) {
						boolean retval = false;
						try {
							String text = getResponseAsText();
							parseCheckName(text, listener);
							retval = true;
						}
						catch(IOException ex)
						{
						}
						return retval;
					}
				};
				
				runner.run();
			}
		});
	}

	@Override
	public PLSavable createInternalObject(String id) throws StateSaverException {
		return new ConcreteScoreTables();
	}

	/**
	 * Fetch a name for this device from the server.
	 */
	public void fetchNameFromServer(final NameResultListener listener) {
		this.scheduleRequest(new Request() {
			public void run() {
				String requestURL = REQUEST_URL_PREFIX + "getName.php?deviceid=" + getDeviceID();
				HttpRunner runner = new HttpRunner(requestURL, 0) {
					private void parseGetName(String text, final NameResultListener listener) {
						try {
							String responseText = reformatResponse(text);
							JSONObject o = new JSONObject(responseText);
							final int result = o.getInt("result");
							// Results 0 and 2 both deliver the name with result 0. Any other
							// server result is passed through with a null name.
							if(result == 0 || result == 2) {
								final String name = o.optString("name");
								Director.runOnMainThread(new Runnable() {
									public void run() {
										listener.nameReturned(name,0);
									}
								});
							} else {
								Director.runOnMainThread(new Runnable() {
									public void run() {
										listener.nameReturned(null,result);
									}
								});
							}
						}
						catch(JSONException e)
						{
							Director.runOnMainThread(new Runnable() {
								public void run() {
									listener.nameReturned(null,GET_NAME_PARSE_ERROR);
								}
							});
						}
					}
					
					@Override
					public void httpError(HttpRunner runner, int responseCode, int contentLength, Exception ex) {
						Director.runOnMainThread(new Runnable() {
							public void run() {
								listener.nameReturned(null,GET_NAME_TIMEOUT);
							}
						});
					}
					
					@Override
					public boolean httpFinished(HttpRunner runner, int responseCode, int contentLength) {
						boolean retval = false;
						try {
							String text = getResponseAsText();
							parseGetName(text, listener);
							retval = true;
						}
						catch(IOException ex)
						{
						}
						return retval;
					}
				};
				
				runner.run();
			}
		});
	}
	
	/**
	 * Retrieve the score data for the default category/subcategory pair (0,0).
	 * 
	 * @return The score data for this category/subcategory pair.
	 */
	public ScoreTables get()
	{
		return get(0,0);
	}
	
	/**
	 * Retrieve the score data for a combined index, where the high byte selects the category
	 * and the low byte selects the subcategory.
	 * 
	 * @param subcategory The combined index, in the range [0, 65535].
	 * @return The score data for this category / subcategory pair.
	 */
	public ScoreTables get(int subcategory)
	{
		// The combined index packs the category in the high byte and the subcategory in the low
		// byte, so it must fit in 16 bits.
		if(subcategory > 0xffff || subcategory < 0)
			throw new IllegalArgumentException("subcategory must be in the range [0, 65535]");
		// Worked example: 0x020F (527) splits into category 2 and subcategory 15.
		int	categoryNumber = subcategory >>> 8;
		int path = subcategory & 0xff;
		return get(categoryNumber, path);
	}
	
	/**
	 * Retrieve the score data for the given category and subcategory.
	 * 
	 * @param category A broad container for scores, like the game, or a multi-player mode.
	 * @param subcategory Used to refine the scores to the most specific set, like current level, or 
	 * current submenu scores.
	 * @return The score data for this category / subcategory pair.
	 */
	public ScoreTables get(int category, int subcategory)
	{
		if(category > 255 || category < 0)
			throw new IllegalArgumentException("Category must be in range [0, 255]");
		if(subcategory > 255 || subcategory < 0)
			throw new IllegalArgumentException("Subcategory must be in range [0, 255]");
		ScoreTables rv = null;
		Category cat = categories[category];
		// Entries are created on first use, so repeated calls for the same pair return the same
		// ConcreteScoreTables.
		if(cat == null) {
			cat = new Category();
			categories[category] = cat;
		}
		rv = cat.subcategories[subcategory];
		if(rv == null) {
			rv = new ConcreteScoreTables(category,subcategory);
			cat.subcategories[subcategory] = (ConcreteScoreTables)rv;
		}
		return rv;
	}

	@Override
	public void initWithStateLoader(PLStateLoader dict) throws StateSaverException {
		Vector keys = dict.getAllKeys();
		int nCategories = keys.size();
		for(int i = 0; i < nCategories; i++)
		{
			String key = (String)keys.elementAt(i);
			int spacePos = key.indexOf(" ");
			if(spacePos != -1)
			{
				// Keys have the form written by saveState, "c<category> s<subcategory>".
				// substring(1, spacePos) drops the 'c' and spacePos+2 skips " s", so "c2 s15"
				// yields category 2 and subcategory 15. Keys without a space are ignored. A
				// non-numeric part throws NumberFormatException, and a number above 255 indexes
				// past the arrays.
				String categoryStr = key.substring(1, spacePos);
				String subcategoryStr = key.substring(spacePos+2);
				int category = Integer.parseInt(categoryStr);
				int subcategory = Integer.parseInt(subcategoryStr);
				Category cat = categories[category];
				if(cat == null) {
					cat = new Category();
					categories[category] = cat;
				}
				cat.subcategories[subcategory] = (ConcreteScoreTables)dict.getObject(key);
				// Tables built by the no-argument constructor have no IDs, so they are restored
				// from the key.
				cat.subcategories[subcategory].categoryID = category;
				cat.subcategories[subcategory].subcategoryID = subcategory;
			}
		}
	}
	
	public void saveScores() {
		byte[] propertyListData = PLStateSaver.encodeDataWithRootObject(this).toByteArray();
		Store.writeData("HighScores"+app,propertyListData);
	}
	
	@Override
	public void saveState(PLStateSaver dict) {
		for(int i = 0; i < 256; i++)
		{
			if(categories[i] != null) {
				Category cat = categories[i];
				for(int j = 0; j < 256; j++)
				{
					if(cat.subcategories[j] != null)
					{
						// This key format must stay in step with the parser in
						// initWithStateLoader, e.g. "c2 s15".
						dict.set("c"+i + " s"+j, cat.subcategories[j]);
					}
				}
			}
		}
	}

	/**
	 * Set the interval over which data must be refreshed before a full refresh of the score data will be 
	 * performed during a call to get().  Currently, the default is 5 minutes.
	 * 
	 * @param refreshInterval the interval in seconds
	 */
	public void setDataRefreshInterval(double refreshInterval)
	{
		// Seconds become milliseconds, e.g. 90.5 becomes 90500. Anything below a millisecond is
		// truncated.
		this.refreshInterval = (long)(refreshInterval*1000);
	}
	
	/**
	 * Set the fetch mode.  This controls which category/subcategory pairs are retrieved when score data is refreshed.
	 * Options are FETCH_MODE_SINGLE (to retrieve score data for a single category/subcategory pair upon use),
	 * FETCH_MODE_CATEGORY (to retrieve score data for the whole category) and
	 * FETCH_MODE_ALL (to retrieve and update the score data for all category/subcategory pairs during an update).
	 * 
	 * @param fetchMode one of FETCH_MODE_SINGLE, FETCH_MODE_CATEGORY or FETCH_MODE_ALL
	 */
	public void setFetchMode(int fetchMode)
	{
		this.fetchMode = fetchMode;
	}
	
	/**
	 * Set the maximum number of concurrent requests for score data or requests to check if a given ScoreResult is good
	 * enough to put on the server.  This defaults to 1.  Setting this variable to zero will kill off the internal
	 * request thread, so if you intend to submit score data to the server at a later date, you must set it to 1 again.
	 * 
	 * @param concurrentRequests the number of concurrent request threads
	 */
	public void setMaximumConcurrentRequests(int concurrentRequests)
	{
		// Growing starts threads numbered from the current count, e.g. going from 1 to 3 starts
		// threads 1 and 2. Shrinking queues one DEATH_REQUEST per thread to stop, e.g. going from
		// 3 to 0 queues three.
		int diff = concurrentRequests - requestThreads;
		if(diff > 0) {
			for(int i = 0; i < diff; i++) {
				runRequestQueue(requestThreads + i);
			}
		} else {
			for(int i = 0; i < -diff; i++) {
				scheduleRequest(DEATH_REQUEST);
			}
		}
		requestThreads = concurrentRequests;
	}
	
	/**
	 * 256 slots, one per subcategory 0 to 255.
	 */
	private static class Category {
		public ConcreteScoreTables[] subcategories = new ConcreteScoreTables[0xff + 1];
	}
	

	/**
	 * A queued unit of work. canceled is set by workers or by refresh callbacks and is checked
	 * before running.
	 */
	private abstract class Request implements Runnable {
		public boolean canceled;
		public boolean isFetchRequest;
		public int category;
		public int subcategory;
		
		public boolean willCancelRequest(Request request) {
			// Only fetch requests supersede each other. The check uses the fetch mode current when
			// a request is taken, not when it was queued, and an unknown mode behaves like single.
			if (!isFetchRequest || !request.isFetchRequest) {
				return false;
			}
			switch (fetchMode) {
			case FETCH_MODE_ALL:
				return true;
			
			case FETCH_MODE_CATEGORY:
				return (request.category == category);
				
			case FETCH_MODE_SINGLE:
			default:
				return (request.category == category && request.subcategory == subcategory);
			}
		}
	}
	
	private class ConcreteScoreTables extends ScoreTables {
		private int categoryID;
		private int subcategoryID;
		private Request pendingRequest;
		
		/**
		 * Used by createInternalObject when loading; initWithStateLoader sets the IDs afterwards.
		 */
		public ConcreteScoreTables()
		{
			
		}

		public ConcreteScoreTables(int category, int subcategory)
		{
			this.categoryID = category;
			this.subcategoryID = subcategory;
		}
		
		/**
		 * Ranks overall 3, weekly 2, daily 1 and any other name 0. This rank becomes the list's
		 * importance in createScoreList.
		 */
		private int getImportanceForListName(String listName)
		{
			int importance = 0;
			if(listName.equals("overall"))
				importance = 3;
			else if(listName.equals("weekly"))
				importance = 2;
			else if(listName.equals("daily"))
				importance = 1;
			
			return importance;
		}
		
		/**
		 * Backdating lastUpdate to the epoch makes isStale true on the next check, forcing a
		 * refetch. A place in "overall" invalidates weekly and daily; a place in "weekly"
		 * invalidates only daily.
		 */
		private void invalidateListsOfLessImportance(int category, int subcategory, String curListName)
		{
			ConcreteScoreTables tables = (ConcreteScoreTables)HighScores.this.get(category, subcategory);
			int listImportance = tables.getScoreList(curListName).getImportance();
			
			ConcreteScoreTables cst = (ConcreteScoreTables)tables;
			if(cst.getImportanceForListName("weekly") < listImportance) {
				ConcreteScoreList cscl = (ConcreteScoreList)cst.getScoreList("weekly");
				cscl.lastUpdate = new Date(0);
			}
			if(cst.getImportanceForListName("daily") < listImportance) {
				ConcreteScoreList cscl = (ConcreteScoreList)cst.getScoreList("daily");
				cscl.lastUpdate = new Date(0);
			}
		}
		
		private void parseCheck(final Score score, String text, final ScoreResultListener listener) {
			try {
				String responseText = reformatResponse(text);
				JSONObject o = new JSONObject(responseText);
				int result = o.getInt("result");
				if(result == 0) {
					// "place" counts from 1 and "group" from 0. A missing place becomes index -1,
					// and a missing group is reported as null.
					int resultIndex = o.optInt("place");
					int groupIndex = o.optInt("group", -1);
					//place is counted from index 1, and group from 0
					--resultIndex;
					final int finalResultIndex = resultIndex;
					
					final String finalGroupIndex;
					
					switch(groupIndex) {
						case 0:
							finalGroupIndex = "daily";
							break;
						case 1:
							finalGroupIndex = "weekly";
							break;
						case 2:
							finalGroupIndex = "overall";
							break;
						case -1:
							finalGroupIndex = null;
							break;
						default:
							System.out.println("Unrecognized group code: " + groupIndex);
							finalGroupIndex = null;
							break;
					}
					
					// Listener codes from this path: 0 success, 2 nonzero server result, -2
					// unparseable reply, -1 network error.
					Director.runOnMainThread(new Runnable() {
								public void run() {
									listener.resultsReturned(finalGroupIndex, finalResultIndex, 0);
								}
							});
					
				} else {
					Director.runOnMainThread(
						new Runnable() {
							public void run() {
								listener.resultsReturned(null, -1, 2);
							}
						});
				}
			}
			catch(JSONException e)
			{
				Director.runOnMainThread(new Runnable() {
					public void run() {
						listener.resultsReturned(null,-1,-2);
					}
				});
			}		
		}		
		
		private void parseSet(final Score score, String text, final ScoreResultListener listener) {
			try {
				String responseText = reformatResponse(text);
				JSONObject o = new JSONObject(responseText);
				int result = o.getInt("result");
				String curListName = null;
				if(result == 0) {
					// A missing place, or place 0, becomes -1. That skips updating lists and
					// reports no list name.
					int curResultIndex = o.optInt("place",0);
					//place is counted from index 1, so if it lists place 0, we know nothing changed
					--curResultIndex;
					if(curResultIndex >= 0) {
						// Every array-valued key replaces that list and invalidates less important
						// ones. curListName ends as the last array key seen.
						Iterator keys = o.keys();
						while(keys.hasNext()) {
							String key = (String)keys.next();
							Object value = o.get(key);
							if(value instanceof JSONArray) {
								updateList(categoryID, subcategoryID, key, (JSONArray)value);
								curListName = key;
								invalidateListsOfLessImportance(categoryID, subcategoryID, curListName);
							}
						}
					}
					
					putScoreCompleted(score, curListName, curResultIndex, listener);
				} else {
					putScoreFailed(score,listener,result);
				}
			}
			catch(JSONException e)
			{
				putScoreFailed(score,listener,-2);
			}		
		}	
		
		@Override
		protected ScoreList createScoreList(String name) {
			ScoreList retval = super.createScoreList(name);
			if(retval == null) {
				retval = new ConcreteScoreList(name, getImportanceForListName(name));
			}
			return retval;
		}
		
		@Override
		protected void doRemoteCheckForScore(final Score score, double requiredRemotePercentile, final ScoreResultListener listener) {
			final ConcreteScoreTables cst = this; 
			Request r = new Request() {
				public void run() {
					String deviceID = getDeviceID();
					//XXX: todo - support varying percentiles
					String requestURL = REQUEST_URL_PREFIX + "check.php?app=" + app + "&category=" + cst.categoryID + "&subcategory=" + cst.subcategoryID +
										"&deviceid=" + StringUtil.escapeString(deviceID) + "&score=" + Long.toString(score.getScore());

					HttpRunner runner = new HttpRunner(requestURL, 0) {
						@Override
						public void httpError(HttpRunner runner, int responseCode, int contentLength, Exception ex) {
							Director.runOnMainThread(new Runnable() {
								public void run() {
									listener.resultsReturned(null, -1, -1);
								}
							});
						}
						
						@Override
						public boolean httpFinished(HttpRunner runner, int responseCode, int contentLength) {
							boolean retval = false;
							try {
								String text = getResponseAsText();
								parseCheck(score, text, listener);
								retval = true;
							}
							catch(IOException ex)
							{
							}
							return retval;
						}
					};
					
					runner.run();
				}
			};
			
			HighScores.this.scheduleRequest(r);
		}

		@Override
		protected void doRemotePutScore(final Score score, final ScoreResultListener listener) {
			// Checked before queuing, so the caller gets the exception on its own thread rather
			// than on the request thread.
			if(score.getName() == null)
				throw new NullPointerException("name must not be null!");
			final ConcreteScoreTables cst = this;
			Request r = new Request() {
				public void run() {
					String scoreStr = String.valueOf(score.getScore());
					String deviceID = getDeviceID();
					String timeStr = Long.toString(score.getDate().getTime()/1000);
					// The key is the SHA-1 of score, device ID, date in seconds and salt,
					// concatenated in that order. Changing the order or the time unit changes the
					// key.
					String keyStr = scoreStr + deviceID + timeStr + salt;
					byte[] keyStrBytes = new byte[0];
					try {
						keyStrBytes = keyStr.getBytes("UTF-8");
					} catch(UnsupportedEncodingException e) {
						System.out.println("UTF-8 is unsupported?!");
					}
					try { 
						MessageDigest md = MessageDigest.getInstance("SHA-1");
						byte[] digest = md.digest(keyStrBytes);
						StringBuffer hexString = new StringBuffer();
						for (int i=0;i<digest.length;i++) {
							String byteString = Integer.toHexString(0xFF & digest[i]);
							// toHexString drops leading zeros, so 0x0a would give "a". The padding
							// restores "0a", keeping two digits per byte.
							byteString = StringUtil.leftPad(byteString,2,'0');
							hexString.append(byteString);
						}
						keyStr = hexString.toString();
						
						String requestURL = REQUEST_URL_PREFIX + "set.php?app=" + app + "&category=" + cst.categoryID + "&subcategory=" + cst.subcategoryID +
											"&name=" + StringUtil.escapeString(score.getName()) + "&deviceid=" + StringUtil.escapeString(deviceID) + "&score=" + scoreStr + "&date=" +
											timeStr + "&key=" + keyStr;
		
						HttpRunner runner = new HttpRunner(requestURL,0) {
							@Override
							public void httpError(HttpRunner runner, int responseCode, int contentLength, Exception ex) {
								putScoreFailed(score,listener,-1);
							}
							
							@Override
							public boolean httpFinished(HttpRunner runner, int responseCode, int contentLength) {
								boolean retval = false;
								try {
									String text = getResponseAsText();
									parseSet(score, text, listener);
									retval = true;
								}
								catch(IOException ex)
								{
								}
								return retval;
							}
						};
						runner.run();
					} catch(NoSuchAlgorithmException e) {
						// Without SHA-1 no request is sent and no listener method is called.
						Log.e("HighScores","No Such Algorthm SHA-1");
						e.printStackTrace();
					}
				}
			};
			HighScores.this.scheduleRequest(r);
		}
		
		@Override
		public int getCategory() {
			return categoryID;
		}

		@Override
		public int getSubcategory() {
			return subcategoryID;
		}
	
		/**
		 * 
		 * Refresh the score data.  Use this manually to enforce a full refresh.
		 *
		 */
		public void refresh()
		{
			// At most one refresh per pair is queued. refreshSucceeded or refreshFailed clears it
			// so a later refresh can queue again.
			if (pendingRequest == null) {
				pendingRequest = new Request() {
					public void run() {
						performFetch(categoryID, subcategoryID);
					}
				};
				scheduleRequest(pendingRequest);
			}
		}

		public void refreshFailed() {
			if (pendingRequest != null) {
				// A canceled request still waiting in the queue is skipped by the worker.
				pendingRequest.canceled = true;
				pendingRequest = null;
			}
			
			fireRefreshFailed();
		}
		
		public void refreshSucceeded() {
			if (pendingRequest != null) {
				pendingRequest.canceled = true;
				pendingRequest = null;
			}
		}
		
		@Override
		public void saveState(PLStateSaver dict) {
			dict.setParent(HighScores.this);
			super.saveState(dict);
		}
	}
	
	private class ConcreteScoreList extends ScoreList {
		private Vector scoresList;
		public Date lastUpdate;
		
		public ConcreteScoreList(String name, int importance) {
			super(name, importance);
			scoresList = new Vector();
			lastUpdate = new Date(0);
		}
		
		public synchronized Score getScoreAt(int index)
		{
			return (Score)scoresList.elementAt(index);
		}
		
		public synchronized int getScoreCount() {
			return scoresList.size();
		}
		
		@Override
		public boolean isStale() {
			long now = System.currentTimeMillis();
			
			// lastUpdate starts at the epoch, so a new list is stale until its first update.
			return ((now - lastUpdate.getTime()) > refreshInterval);
		}
		
		protected int putScore(Score s)
		{
			return -1;
		}
		
		/**
		 * Synchronized with the getters so readers on other threads never see the list
		 * mid-rebuild.
		 */
		public synchronized void updateFromScoresArray(JSONArray array) throws JSONException
		{
			long now = System.currentTimeMillis();
			long nowSeconds = now / 1000;
			
			// Cleared before parsing. A malformed entry throws midway, leaving the list partly
			// filled and lastUpdate unchanged, so it stays stale. A missing date defaults to now
			// in seconds.
			scoresList.removeAllElements();
			
			int n = array.length();
			for(int i = 0; i < n; i++)
			{
				JSONObject obj = array.getJSONObject(i);
				Score score = new Score(obj.getString("name"), obj.getLong("score"), obj.optLong("date", nowSeconds));
				scoresList.addElement(score);
			}
			lastUpdate.setTime(now);
			this.fireDataRefreshed();
		}
	}
	
	/**
	 * When an instance of this interface is passed to HighScores.checkNameAvailable, the methods
	 * of the listener will be called on the main thread notifying the game if the name was available
	 * or not.
	 */
	public interface NameAvailabilityListener {
		/**
		 * This flag is passed into {@link #nameAvailable(boolean,int)} when there were no
		 * errors and the name is available.
		 */
		public static final int NO_ERROR = 0;
		/**
		 * This flag is passed into {@link #nameAvailable(boolean,int)} when there were no
		 * errors, but the name is taken.
		 */
		public static final int TAKEN = 2;
		/**
		 * This flag is passed into {@link #nameAvailable(boolean,int)} when we were unable to
		 * contact the server before the request timed out.  This is probably either caused by
		 * the user being offline, or the server being down.
		 */
		public static final int TIMEOUT = -1;
		/**
		 * This flag is passed into {@link #nameAvailable(boolean,int)} when the server returned
		 * a result that couldn't be parsed.
		 */
		public static final int PARSE_ERROR = -2;
		/**
		 * This flag is passed into {@link #nameAvailable(boolean,int)} when the name is deemed
		 * illegal.
		 */
		public static final int ILLEGAL_NAME = 3;
		/**
		 * This flag is passed into {@link #nameAvailable(boolean,int)} when the game ID or other
		 * parameters are incorrect.
		 */
		public static final int BAD_REQUEST = 1;

		/**
		 * This method will be called when a name has been checked for availability.  If the
		 * requested name was available for use by the user, available will be true and result
		 * will be set to NO_ERROR.  Otherwise, available will be false and result will be set
		 * to one of the other error flags.
		 * 
		 * If an error occurred when trying to determine if the name is available, the other
		 * server-contacting methods on the HighScores singleton are likely to fail also.
		 * 
		 * @param available true if the name is available, false if any error occurred
		 * @param result the result code of the call
		 */
		public void nameAvailable(boolean available, int result);
	}
	
	/**
	 * A listener that is notified when a fetch name from server operation has finished.
	 */
	public interface NameResultListener {
		/**
		 * This method will be called when a fetch name from server operation has finished.
		 * The name parameter will be null if this call was unsuccessful.  The result, when
		 * nonzero, indicates what happened.  Zero indicates success.
		 * 
		 * @param name the user name fetched, or null if an error ocurred.
		 * @param result the result of the fetch name from server operation.
		 */
		public void nameReturned(String name, int result);
	}
}
