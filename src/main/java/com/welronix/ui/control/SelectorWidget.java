package com.welronix.ui.control;

import java.util.Vector;

/**
 * The View that displays the current choice and lets the user switch from one
 * to the next by clicking on it. A listener can be set up to listen for changes
 * in the selection.
 * 
 */
public class SelectorWidget extends Button {
	private Vector listeners = new Vector();
	private String[] items;
	private int selectedItem;

	/**
	 * Set up the SelectorWidget with a Vector containing the items. The widget
	 * has no title.
	 */
	public SelectorWidget(Vector items) {
		this(items, null);
	}

	/**
	 * Set up the SelectorWidget with a Vector containing the items and a title.
	 * The initial selected object is the element at index 0.
	 */
	public SelectorWidget(Vector items, String title) {
		this(items, title, 0);
	}

	/**
	 * Set up the SelectorWidget with a Vector containing the choices, then
	 * select a default choice and optionally give it a title.
	 */
	public SelectorWidget(Vector choices, String title, int selectedIndex) {
		this(convertToArray(choices), title, selectedIndex);
	}

	/**
	 * Set up the SelectorWidget with an array containing the choices, then
	 * select a default choice and optionally give it a title.
	 * 
	 * @param choices
	 *            The array of choices
	 * @param title
	 *            The title, if any
	 * @param selectedIndex
	 *            The index of the initially-selected item
	 */
	public SelectorWidget(String[] choices, String title, int selectedIndex) {
		// choices must hold selectedIndex. An empty array or an index out of range throws here,
		// before any field is set.
		super(choices[selectedIndex], title);
		// sizeToFitText skips its work while items is null, that is, until this assignment.
		items = choices;
		selectedItem = selectedIndex;

		sizeToFit();
	}

	private static String[] convertToArray(Vector vec) {
		String[] strings = new String[vec.size()];
		// Every element must be a String, otherwise copyInto throws.
		vec.copyInto(strings);
		return strings;
	}

	/**
	 * Add a listener. When the selected index changes, it will be notified.
	 */
	public void addChangeListener(Listener l) {
		if (l != null) {
			listeners.addElement(l);
		}
	}

	/**
	 * Selects the next item (wrapping around), performs the button's click and
	 * notifies the listeners.
	 * 
	 * @return always true
	 */
	public boolean click() {
		// Wraps around: with 3 items, index 2 goes to 0. There must be at least one item, or the
		// modulo throws.
		setSelectedItemIndex((selectedItem + 1) % getItemCount());

		super.click();

		// Listeners hear about the change only through click, after the button's own click, and
		// with the new index.
		int n = listeners.size();
		for (int i = 0; i < n; i++) {
			Listener listener = (Listener) listeners.elementAt(i);
			listener.valueChanged(this, selectedItem);
		}
		return true;
	}

	/**
	 * Get the item at a given index.
	 */
	public String getItem(int i) {
		return items[i];
	}

	/**
	 * @return the number of items
	 */
	public int getItemCount() {
		return items.length;
	}

	/**
	 * @return the selected item
	 */
	public String getSelectedItem() {
		return getItem(selectedItem);
	}

	/**
	 * @return the index of the selected item
	 */
	public int getSelectedItemIndex() {
		return selectedItem;
	}

	/**
	 * Remove a listener.
	 */
	public void removeChangeListener(Listener l) {
		listeners.removeElement(l);
	}

	/**
	 * Set the selected item by index.
	 */
	public void setSelectedItemIndex(int i) {
		// i must be in 0..getItemCount()-1. Listeners are not notified here.
		selectedItem = i;
		setTitle(getItem(selectedItem));
	}

	/**
	 * Unlike its superclass, Button, SelectorWidget's sizeToFitText considers
	 * the text all the choices to compute the size needed.
	 */
	protected void sizeToFitText() {
		if (items != null) {

			int n = getItemCount();
			// Button is sized to each title in turn to find the widest and tallest. The selected
			// title is restored afterwards.
			float width = Float.NEGATIVE_INFINITY;
			float height = Float.NEGATIVE_INFINITY;
			for (int i = 0; i < n; i++) {
				setTitle(getItem(i));
				super.sizeToFitText();
				float myWidth = getWidthf();
				float myHeight = getHeightf();
				if (myWidth > width) {
					width = myWidth;
				}
				if (myHeight > height) {
					height = myHeight;
				}
			}
			setTitle(getItem(selectedItem));
			// If no title produced a positive size, Button sizes itself to the selected title
			// alone.
			if (width > 0 && height > 0) {
				setSize(width, height);
			} else {
				super.sizeToFitText();
			}
		}
	}

	/**
	 * A listener to notify when the selected item changes.
	 */
	public interface Listener {
		/**
		 * This method is called when the selected item changes.
		 * 
		 * @param newIndex
		 *            Index of the new selected item
		 */
		public void valueChanged(SelectorWidget widget, int newIndex);
	}
}
