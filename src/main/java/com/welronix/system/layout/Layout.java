package com.welronix.system.layout;

import com.welronix.system.ResourceLoader;
import com.welronix.util.PropertyList;
import com.welronix.util.Size;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Layout holds the layout information of a Concrete-powered application, loaded from a
 * property list file. The file may contain any number of layout groups, but only one of them
 * is active at any time; the active group's dictionary is what this layout wraps.
 * 
 * <p>The root of a layout file is either an array of group dictionaries, a dictionary holding
 * such an array under the key "groups", or a single dictionary used as the only group. Each group
 * may describe itself in a "groupinfo" dictionary, which is used when selecting a layout, and may
 * hold "properties" and "resources" dictionaries.</p>
 */
public class Layout extends LayoutDictionary {
	/**
	 * buildInfo is loaded before the default layout is built, because the file-reading constructor
	 * copies it into every group under "build". It stays null when build.plist is missing or
	 * cannot be parsed.
	 */
	private static LayoutDictionary buildInfo;
	private static Layout defaultLayout;
	private static boolean alwaysAlertLayoutChanges;

	static {
		InputStream propStream = ResourceLoader.getInstance().loadResource("/build.plist");
		try {
			buildInfo = (LayoutDictionary) new LayoutPropertyList(propStream).getRootObject();
		} catch (Exception e) {
			System.err.println("Illegal or missing build file: " + e);
			System.err.println("No build information will be available.");
		}
		// Closed whether or not parsing succeeded. A close error is ignored, since the build data
		// is already read or abandoned.
		if (propStream != null) {
			try {
				propStream.close();
			} catch (IOException ignored) {
			}
		}
		try {
			defaultLayout = new Layout();
		} catch (Exception e) {
			System.err.println("Illegal or missing layout file: " + e);
			System.err.println("No layout information will be available.");
			// Fallback of one empty group, so the default layout, its properties and its resources
			// are not null after a failed load. This group gets no "build" entry.
			defaultLayout = new Layout(new LayoutDictionary[] { new LayoutDictionary() });
		}
		alwaysAlertLayoutChanges = false;
	}

	/**
	 * This interface allows you to be notified when the currently active layout has changed. Any object can
	 * implement this interface, then register itself with {@link Layout#addLayoutListener(LayoutListener)} in
	 * order to be notified when the layout changes. 
	 * 
	 */
	public interface LayoutListener {
		/**
		 * Notify this object that the layout has changed.
		 * 
		 * @param oldLayout The previously active layout dictionary.
		 */
		public void layoutChanged(LayoutDictionary oldLayout);
	}

	private LayoutDictionary[] groups;
	private LayoutDictionary wrappedDictionary;
	private LayoutDictionary properties;
	private LayoutDictionary resources;
	private LayoutDictionary universalFileMap;
	private LayoutDictionary universalMetadataMap;
	private Vector listeners = new Vector();

	/**
	 * Creates a new layout, using the default layout file (layout.plist, at the root level of the application
	 * resources.) To get the shared layout, use <code>Layout.getDefaultLayout()</code>.
	 * @throws IOException if any errors occur while reading the layout file.
	 */
	protected Layout() throws IOException {
		this("/layout.plist");
	}
	
	/**
	 * Creates a new layout, using the specified layout file.
	 * @param filename  The name of the layout file to load.
	 * @throws IOException if any errors occur while reading the layout file.
	 */
	public Layout(String filename) throws IOException {
		// Capacity 0: the entries live in the groups, not in this table.
		super(0);
		InputStream propStream = ResourceLoader.getInstance().loadResource(filename);
		try {
			Object rootObj = (new LayoutPropertyList(propStream)).getRootObject();
			// A root dictionary with a "groups" key is unwrapped first. The value found there must
			// then be an array or a dictionary, like any root.
			if (rootObj instanceof LayoutDictionary && ((LayoutDictionary) rootObj).containsKey("groups"))
				rootObj = ((LayoutDictionary) rootObj).get("groups");
			if (rootObj instanceof Vector) {
				Vector groupVector = (Vector) rootObj;
				int numGroups = groupVector.size();
				groups = new LayoutDictionary[numGroups];
				// Each element is cast, so a non-dictionary element throws ClassCastException
				// rather than IOException.
				for (int i = 0; i < numGroups; i++)
					groups[i] = (LayoutDictionary) groupVector.elementAt(i);
			} else if (rootObj instanceof LayoutDictionary) {
				groups = new LayoutDictionary[1];
				groups[0] = (LayoutDictionary) rootObj;
				wrappedDictionary = (LayoutDictionary) rootObj;
			} else {
				throw new IOException("Illegal layout file: root of file must be an array or dictionary!");
			}
		} finally {
			propStream.close();
		}
		if (buildInfo != null) {
			// Every group receives the same buildInfo instance under "build", replacing any
			// "build" entry the file gave it.
			for (int i = 0; i < groups.length; i++)
				groups[i].put("build", buildInfo);
		}
		// An empty groups array activates nothing. wrappedDictionary, properties, resources and
		// the universal maps then stay null.
		if (groups.length > 0) {
			// Reset so setActiveLayoutDictionary sees groups[0] as a change. Otherwise the
			// single-dictionary root would skip loading properties, resources and the maps.
			wrappedDictionary = null;
			setActiveLayoutDictionary(groups[0]);
		}
	}
	
	/**
	 * Groups passed here get no "build" entry, and the array is kept as given, not copied.
	 */
	protected Layout(LayoutDictionary[] groups) {
		this.groups = groups;
		if (this.groups.length > 0)
			setActiveLayoutDictionary(this.groups[0]);
	}
	
	private class OtherInfo {
		public OtherInfo(String key, Object targetValue) {
			this.key = key;
			this.targetValue = targetValue;
		}
		
		String key;
		Object targetValue;
	}

	/**
	 * canExceedTarget is false for every NumberInfo created here, so in approximate matching a
	 * group value above its target always scores MAX_VALUE.
	 */
	private class NumberInfo {
		public NumberInfo(String key, double targetValue, boolean canExceed) {
			this.key = key;
			this.targetValue = targetValue;
			this.canExceedTarget = canExceed;
		}
		
		String key;
		double targetValue;
		boolean canExceedTarget;
	}
	
	private LayoutDictionary findBestLayout(LayoutDictionary attributes, boolean requireExactMatch) {
		Vector others = new Vector();
		Vector numbers = new Vector();
		for (Enumeration en = attributes.keys(); en.hasMoreElements(); ) {
			String key = (String) en.nextElement();
			Object value = attributes.get(key);
			// Only these six boxed types count as numbers. Any other value, including a String of
			// digits, is compared with equals.
			if ((value instanceof Integer) || (value instanceof Short) || (value instanceof Byte) || (value instanceof Long) ||
					(value instanceof Float) || (value instanceof Double))
				numbers.addElement(new NumberInfo(key, attributes.getDouble(key), false));
			else
				others.addElement(new OtherInfo(key, value));
		}

		LayoutDictionary bestLayout = null;
		int bestGroup = Integer.MAX_VALUE;
		int bestSpecificity = Integer.MAX_VALUE;
		double bestDifference = Double.POSITIVE_INFINITY;
		for (int i = 0; i < groups.length; i++) {
			LayoutDictionary groupInfo = groups[i].getDictionary("groupinfo", true);

			boolean ok = true;
			if (requireExactMatch) {
				for (Enumeration en = numbers.elements(); en.hasMoreElements(); ) {
					NumberInfo ni = (NumberInfo) en.nextElement();
					// A missing key reads as 0, so a numeric criterion of 0 matches a group that
					// lacks that key.
					if (groupInfo.getDouble(ni.key) != ni.targetValue) {
						ok = false;
						break;
					}
				}
				if (ok) {
					for (Enumeration en = others.elements(); en.hasMoreElements(); ) {
						OtherInfo oi = (OtherInfo) en.nextElement();
						// A missing key gives null, which never equals the criterion, so every
						// non-numeric criterion must be present in groupinfo.
						if (!oi.targetValue.equals(groupInfo.get(oi.key))) {
							ok = false;
							break;
						}
					}
				}
				// Among exact matches the group with the fewest groupinfo entries wins. On a tie
				// the earlier group stays.
				if (ok && bestGroup > groupInfo.size()) {
					bestLayout = groups[i];
					bestGroup = groupInfo.size();
				}
			} else {
				// specificity counts non-numeric mismatches. Groups with more mismatches than the
				// current best are skipped outright.
				int specificity = 0;
				for (Enumeration en = others.elements(); en.hasMoreElements(); ) {
					OtherInfo oi = (OtherInfo) en.nextElement();
					if (!oi.targetValue.equals(groupInfo.get(oi.key))) {
						++specificity;
					}
				}
				if (specificity <= bestSpecificity) {
					double difference = 0.0;
					for (Enumeration en = numbers.elements(); en.hasMoreElements(); ) {
						NumberInfo ni = (NumberInfo) en.nextElement();
						double groupValue = groupInfo.getDouble(ni.key);
						// An oversized value is scored MAX_VALUE rather than discarded. That is
						// still below the initial infinity, so such a group wins only when nothing
						// scores lower.
						if (!ni.canExceedTarget && groupValue > ni.targetValue) {
							difference = Double.MAX_VALUE;
							break;
						}
						double d = groupValue - ni.targetValue;
						// Squared distance summed over the criteria. Example: target w=320, h=480
						// against a group 240x320 scores 80*80 + 160*160 = 32000.
						difference += d * d;
					}
					// With equal mismatches, a larger difference loses. On an equal difference the
					// candidate loses if it has fewer groupinfo entries than the best; otherwise
					// the later group takes over.
					if (specificity == bestSpecificity && difference > bestDifference)
						ok = false;
					else if (difference == bestDifference) {
						if (bestGroup > groupInfo.size())
							ok = false;
					}
					if (ok) {
						bestLayout = groups[i];
						bestGroup = groupInfo.size();
						bestDifference = difference;
						bestSpecificity = specificity;
					}
				}
			}
		}
		return bestLayout;
	}

	public static String getBuildName(String defaultValue) {
		if (buildInfo == null)
			return defaultValue;
		return buildInfo.getString("buildname", defaultValue).intern();
	}
	/**
	 * Get the layout to use by default in your application.
	 */
	public static Layout getDefaultLayout() {
		return defaultLayout;
	}

	/**
	 * The "properties" dictionary of the default layout's active group.
	 */
	public static LayoutDictionary getDefaultProperties() {
		return defaultLayout.properties;
	}
	
	/**
	 * The "resources" dictionary of the default layout's active group.
	 */
	public static LayoutDictionary getDefaultResources() {
		return defaultLayout.resources;
	}
	
	public static LayoutDictionary getBuild() {
		return buildInfo;
	}
	
	public static LayoutDictionary getUniversalFileMap() {
		return defaultLayout.universalFileMap;
	}
	
	public static LayoutDictionary getUniversalMetadataMap() {
		return defaultLayout.universalMetadataMap;
	}
	
	/**
	 * Every entry of resources must be a dictionary, as must "filemap" and "metadatamap" where
	 * present. On duplicate keys the resource enumerated later wins, and Hashtable enumeration
	 * order is unspecified.
	 */
	private void rebuildUniversalMaps() {
		// First, calculate the size of the universal file map and universal metadata map, so
		// we can size the universals to the proper size and reduce the need (or chance) for
		// Hashtable-rehashing.
		int fileMapSize = 0;
		int metadataMapSize = 0;
		for (Enumeration en = resources.keys(); en.hasMoreElements(); ) {
			String resourceName = (String) en.nextElement();
			LayoutDictionary resource = resources.getDictionary(resourceName, false);
			LayoutDictionary fileMap = (LayoutDictionary) resource.get("filemap");
			LayoutDictionary metadata = (LayoutDictionary) resource.get("metadatamap");
			fileMapSize = (fileMap != null) ? fileMapSize + fileMap.size() : fileMapSize;
			metadataMapSize = (metadata != null) ? metadataMapSize + metadata.size() : metadataMapSize;
		}
		// Now, with the final sizes calculated, create the dictionary and transfer all the data.
		universalFileMap = new LayoutDictionary(fileMapSize);
		universalMetadataMap = new LayoutDictionary(metadataMapSize);
		for (Enumeration e = resources.keys(); e.hasMoreElements(); ) {
			Object key = e.nextElement();
			LayoutDictionary resource = (LayoutDictionary) resources.get(key);
			LayoutDictionary fileMap = (LayoutDictionary) resource.get("filemap");
			LayoutDictionary metadata = (LayoutDictionary) resource.get("metadatamap");
			if (fileMap != null) {
				for (Enumeration ee = fileMap.keys(); ee.hasMoreElements(); ) {
					Object fileMapKey = ee.nextElement();
					universalFileMap.put(fileMapKey, fileMap.get(fileMapKey));
				}
			}
			if (metadata != null) {
				for (Enumeration ee = metadata.keys(); ee.hasMoreElements(); ) {
					Object metadataKey = ee.nextElement();
					universalMetadataMap.put(metadataKey, metadata.get(metadataKey));
				}
			}
		}
	}

	/**
	 * When set, listeners are notified even if the same layout dictionary is activated again.
	 */
	public static void setAlwaysAlertLayoutChanges(boolean shouldAlert) {
		// Static, so it affects every Layout, not only the default one.
		alwaysAlertLayoutChanges = shouldAlert;
	}
	
	/**
	 * Registers an object to be notified when the layout has changed.
	 * The object's implementation of {@link LayoutListener#layoutChanged(LayoutDictionary)} will be called
	 * whenever the active layout dictionary changes.
	 */
	public void addLayoutListener(LayoutListener l) {
		// There is no duplicate check: a listener added twice is notified twice.
		listeners.addElement(l);
	}
	
	protected void fireLayoutChanged(LayoutDictionary oldLayout) {
		// Listeners run in registration order, after the new dictionary, properties, resources and
		// maps are in place.
		for (int i = 0, c = listeners.size(); i < c; i++)
			((LayoutListener) listeners.elementAt(i)).layoutChanged(oldLayout);
	}
	
	/**
	 * Every typed getter inherited from LayoutDictionary goes through this, so they all read the
	 * active group.
	 */
	public Object get(Object key) {
		return wrappedDictionary.get(key);
	}
	
	/**
	 * Returns the layout groups loaded for this layout. If the layout file's root was a single
	 * dictionary, this array holds just that dictionary.
	 */
	public LayoutDictionary[] getAvailableLayouts() {
		// Returns the internal array itself, which findBestLayout reads on every selection.
		return groups;
	}
	
	/**
	 * Like calling {@link Layout#getMergedChildDictionary(String, String, String, boolean)} with "parent" as
	 * the parent key and true as the last argument. This says that the returned dictionary will never be null.
	 */
	public LayoutDictionary getMergedChildDictionary(String childName, String parentName) {
		return getMergedChildDictionary(childName, "parent", parentName, true);
	}
	
	/**
	 * This is an advanced layout method. If you have a child element in the layout whose entry names
	 * a parent entry (which may itself name a parent), use this method to follow that chain and merge
	 * the parents into the child.
	 *  
	 * @param childName			 The name of the child to look for.
	 * @param parentKeyName      The name of the key in the child dictionary which holds the name of the parent.
	 * If this is <code>null</code>, no parent chain is followed.
	 * @param parentBaseName     The name of the base entry, which is always merged in last. Following the
	 * parent chain stops when this name is reached.
	 * @param createEmptyIfMissing  Should the method still return something (an empty layout dictionary) if no child or parent was found?
	 * 
	 * @return a dictionary representing the child described by childName. 
	 */
	public LayoutDictionary getMergedChildDictionary(String childName, String parentKeyName, String parentBaseName, boolean createEmptyIfMissing) {
		LayoutDictionary child = properties.getChildDictionary(childName, false);
		String parentName = (child == null || parentKeyName == null) ? null : child.getString(parentKeyName);
		// The chain ends at the base name, at a parent missing from properties, or at an entry
		// without a parent key. A cycle of names that never reaches the base keeps this loop
		// running.
		while (parentName != null && !parentName.equals(parentBaseName)) {
			LayoutDictionary parent = properties.getChildDictionary(parentName, false);
			if (parent != null) {
				child = parent.getMergedDictionary(child);
				parentName = parent.getString(parentKeyName);
			} else {
				parentName = null;
			}
		}
		// The base is merged even when the chain stopped at a missing parent. With no child, the
		// base itself is returned. A null parentBaseName finds no base.
		LayoutDictionary base = properties.getChildDictionary(parentBaseName, false);
		if (base != null)
			child = base.getMergedDictionary(child);
		if (child == null && createEmptyIfMissing)
			child = SHARED_EMPTY_DICTIONARY;
		return child;
	}
	
	/**
	 * Like selectLayoutForScreenSize, except it doesn't actually select the layout. This lets you see
	 * the results that would occur if you called selectLayoutForScreenSize.
	 */
	public Size nearestLayoutForScreenSize(Size.Int screenSize) {
		// w and h are Integers, so both count as numeric. Groups larger than the screen then lose
		// to any group that fits.
		LayoutDictionary attr = new LayoutDictionary();
		attr.put("w", new Integer(screenSize.width));
		attr.put("h", new Integer(screenSize.height));
		LayoutDictionary layout = findBestLayout(attr, false);
		return layout.getSize("groupinfo", null);
	}

	public void removeListener(Object l) {
		// Removes only the first registration of l.
		listeners.removeElement(l);
	}
	
	/**
	 * Returns false and leaves the active dictionary unchanged when no group qualifies.
	 */
	public boolean selectLayout(LayoutDictionary selectionCriteria, boolean mustExactlyMatch) {
		LayoutDictionary bestLayout = findBestLayout(selectionCriteria, mustExactlyMatch);
		if (bestLayout != null) {
			String s = bestLayout.getDictionary("groupinfo").getString("name");
			System.out.println("Selected layout: " + s);
			setActiveLayoutDictionary(bestLayout);
			return true;
		}
		return false;
	}
	
	public boolean selectLayoutForScreenSize(Size.Int screenSize) {
		LayoutDictionary attr = new LayoutDictionary();
		attr.put("w", new Integer(screenSize.width));
		attr.put("h", new Integer(screenSize.height));
		return selectLayout(attr, false);
	}
	
	/**
	 * Makes the given dictionary the active one of this layout. Its "properties" and "resources"
	 * dictionaries become the ones this layout provides, the universal file and metadata maps are
	 * rebuilt, and listeners are notified with the previously active dictionary.
	 */
	public void setActiveLayoutDictionary(LayoutDictionary activeLayout) {
		// Identity, not equals: an equal but distinct dictionary still counts as a change. old is
		// null on a first activation.
		if (activeLayout != wrappedDictionary) {
			LayoutDictionary old = wrappedDictionary;
			wrappedDictionary = activeLayout;
			// Missing entries become the shared immutable empty dictionary. An entry that is not a
			// dictionary gives null.
			properties = wrappedDictionary.getDictionary("properties", true);
			resources = wrappedDictionary.getDictionary("resources", true);
			rebuildUniversalMaps();
			fireLayoutChanged(old);
		} else if (alwaysAlertLayoutChanges) {
			// Nothing changed, so the current dictionary is passed as the old one.
			fireLayoutChanged(wrappedDictionary);
		}
	}
	
	
	private static class LayoutPropertyList extends PropertyList {
		public LayoutPropertyList(InputStream in) throws IOException {
			super(in, true);
		}
		
		/**
		 * Every dictionary the parser builds is a LayoutDictionary, which the casts and instanceof
		 * checks in Layout rely on.
		 */
		protected Hashtable makeHashtableOfCapacity(int capacity) {
			return new LayoutDictionary(capacity);
		}
	}
}
