/*
 * Menu keeps an ordered list of views that a MenuView stacks vertically, and wraps each one with
 * an ActionGenerator that supplies its appear and disappear actions and saves and restores its
 * state. When an item is added with repositioning, it is aligned horizontally within the parent
 * width minus the margins and placed below the previous item plus the padding. The scrollable top
 * inset shifts that gap when the list moves between fixed and scrolling items. animateIn and
 * animateOut ask each generator whether to animate, attach the returned actions and report the
 * longest duration. Buttons report clicks through one shared listener to clickedMenuButton, which
 * subclasses override along with the menuWill/Did hooks.
 */
package com.welronix.ui.control;

import com.welronix.system.AnchorAlignment;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.node.Label;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Vector;

public class Menu {
	/**
	 * Read by the field initializer of defaultActionGenerator, so assigning it only affects menus
	 * constructed afterwards.
	 */
	public static ActionGenerator standardActionGenerator = null;

	public final MenuView parent;

	/**
	 * Holds Item wrappers in insertion order; addMenuItem positions each new view relative to the
	 * last element.
	 */
	private Vector items;

	private int defaultAlignment;
	private String titleText;
	private Insets margins;
	private Insets insets;
	private int paddingY;
	/**
	 * Source of tags for addButton overloads without an explicit tag: the first such button gets
	 * 0, the next 1. Buttons given an explicit tag do not advance it.
	 */
	private int generatedButtonCount = 0;
	/**
	 * Stored and returned only; nothing in this class reads it.
	 */
	private Rect lastScrollPosition;
	/**
	 * Without a standard generator, the fallback returns no actions or state and never animates,
	 * so animateIn and animateOut return 0 for its items.
	 */
	private ActionGenerator defaultActionGenerator = standardActionGenerator != null ? standardActionGenerator
			: new ActionGenerator() {
				public Action getInAction(MenuView parent, View item, int menuIndex, Menu menu,
						boolean doAnimation, float startTime) {
					return null;
				}

				public Action getOutAction(MenuView parent, View item, int menuIndex, Menu menu,
						boolean doAnimation) {
					return null;
				}

				public Object saveState(View item) {
					return null;
				}

				public void loadState(View item, Object state) {
				};

				public boolean shouldAnimate(MenuView parent, View item, Menu menu, boolean isAppearing,
						boolean doAnimation) {

					return false;
				}

			};

	/**
	 * A fixed item does not scroll (scrolls returns !fixed), and the in-front flag only counts
	 * while the item is fixed.
	 */
	private static class Item {
		public View item;
		public ActionGenerator generator;
		public boolean fixed;
		public Object savedState;
		private boolean inFront;

		public boolean fixed() {
			return fixed;
		}

		public boolean isInFront() {
			return fixed && inFront;
		}

		public Item(View item, ActionGenerator gen, boolean elementFixed) {
			this.item = item;
			generator = gen;
			fixed = elementFixed;
			// The initial in-front flag is taken from the view's interaction state, but isInFront
			// still masks it with fixed.
			inFront = this.item.isInteractionEnabled();
		}

		public void setFixed(boolean fix) {
			fixed = fix;
			if (fixed) {
				// Becoming fixed re-samples the in-front flag from the view's current interaction
				// state.
				inFront = item.isInteractionEnabled();
			}
		}

		public void setInFront(boolean inFront) {
			this.inFront = fixed && inFront;
		}

		/**
		 * Comparing against a View matches the wrapped view, although indexOfItem compares
		 * references directly instead of using this.
		 */
		public boolean equals(Object o) {
			if (o instanceof View) {
				return item.equals(o);
			}
			return super.equals(o);
		}
	}

	/**
	 * Shared by every generated button, so a click is identified only by the button's tag.
	 */
	private Button.Listener defaultListener = new Button.Listener() {

		public void buttonClicked(Button button) {
			clickedMenuButton(button.tag, button);
		}
	};

	public Menu(MenuView parent) {
		this(parent, null);
	}

	public Menu(MenuView parent, String titleText) {
		this(parent, titleText, true);
	}

	/**
	 * The margins start as zero insets because setupMenu falls back to that object when the layout
	 * dictionary has no "margins" entry. The title is added before setupMenu, which is harmless
	 * because it is added without repositioning.
	 */
	public Menu(MenuView parent, String titleText, boolean addTitle) {
		margins = Insets.makeInsets(0, 0, 0, 0);
		items = new Vector();

		defaultAlignment = AnchorAlignment.HCENTER;
		this.parent = parent;

		if (titleText != null) {
			addTitleNode(titleText, addTitle);
		}

		setupMenu();
	}

	/**
	 * Returns the action's duration, or 0 when the generator supplies no action.
	 */
	private float setupInAction(Item element, int currentValidIndex, boolean animate, float startTime) {
		View item = element.item;
		Action inAction = element.generator.getInAction(parent, item, currentValidIndex, this, animate, startTime);

		if (inAction != null) {
			item.addAction(inAction);
			return inAction.getDuration();
		}

		return 0;
	}

	private void setupMenu() {
		LayoutDictionary menuProperties = Layout.getDefaultProperties().getChildDictionary("ui.Menu", true);
		setMargins(menuProperties.getInsets("margins", margins));
		setPadding(menuProperties.getInt("padding"));
	}

	/**
	 * State is saved only while none is held, and animateIn does not clear it, so later animateOut
	 * calls keep the state captured the first time.
	 */
	private float setupOutAction(Item element, int currentValidIndex, boolean animate) {
		View item = element.item;

		if (element.savedState == null) {
			element.savedState = element.generator.saveState(item);
		}

		Action outAction = element.generator.getOutAction(parent, item, currentValidIndex, this, animate);
		if (outAction != null) {
			item.addAction(outAction);
			return outAction.getDuration();
		}

		return 0;
	}

	public Button addButton(String title) {
		return addButton(title, generatedButtonCount++);
	}

	public Button addButton(String title, int tag) {
		return addButton(title, tag, defaultAlignment);
	}

	public Button addButton(String title, int tag, int alignment) {
		Button button = new Button(title);
		button.addListener(defaultListener);
		button.tag = tag;
		addMenuItem(button, alignment);
		return button;
	}

	public Button addButton(String title, int tag, int alignment, String styleId) {
		Button button = new Button(title, styleId);
		button.addListener(defaultListener);
		button.tag = tag;
		addMenuItem(button, alignment);
		return button;
	}

	public Button addButton(String title, int tag, String styleId) {
		return addButton(title, tag, defaultAlignment, styleId);
	}

	public Button addButton(String title, String styleId) {
		return addButton(title, generatedButtonCount++, styleId);
	}

	public Label addLabel(String text) {
		return addLabel(text, defaultAlignment);
	}

	public Label addLabel(String text, int options) {
		Label element = new Label(text);
		element.sizeToFit();

		// A label wider than the menu is clamped to the menu width and gets the alignment. A
		// narrower label keeps its natural width, and the alignment then only affects its
		// placement.
		if (element.getWidth() > getWidth()) {
			element.setWidth(getWidth());
			element.setAlignment(options);
		}

		addMenuItem(element, options);
		return element;
	}

	public Label addLabel(String text, int option, String styleId) {
		Label element = new Label(text, styleId);
		element.sizeToFit();
		if (element.getWidth() > getWidth()) {
			element.setWidth(getWidth());
			element.setAlignment(option);
		}
		addMenuItem(element, option);
		return element;
	}

	public Label addLabel(String text, String styleId) {
		return addLabel(text, defaultAlignment, styleId);
	}

	public void addMenuItem(View item) {
		addMenuItem(item, null);
	}

	public void addMenuItem(View item, int options) {
		addMenuItem(item, null, true, false, options);
	}

	public void addMenuItem(View item, ActionGenerator generator) {
		addMenuItem(item, generator, true);
	}

	public void addMenuItem(View item, ActionGenerator generator, boolean resizeAndReposition) {
		addMenuItem(item, generator, resizeAndReposition, false, defaultAlignment);
	}

	/**
	 * With parent width 320, margins 10 and 10, padding 8 and previous bottom 50, the item is
	 * aligned in width 300, shifted right by 10 and placed at y 58. If the previous item is fixed,
	 * the new one scrolls and the insets top is 40, y becomes 50+8-40=18. A scrolling item
	 * followed by a fixed one adds 40 instead.
	 */
	public void addMenuItem(View item, ActionGenerator generator, boolean resizeAndReposition, boolean isFixed,
			int options) {
		if (resizeAndReposition) {
			Size size = parent.getSize();
			size.resizeBy(-margins.getLeftf() - margins.getRightf(), 0);

			Point point = AnchorAlignment.align(item.getSize(), size, options);

			// Alignment was computed in the width reduced by both margins, so the left margin is
			// added back to get parent coordinates.
			point.offset(margins.getLeft(), 0);

			if (items.size() > 0) {
				Item previousItem = (Item) items.elementAt(items.size() - 1);
				int previousY;
				int offset = 0;
				if (insets != null) {
					if (previousItem.fixed() && !isFixed) {
						offset = -insets.getTop();
					} else if (!previousItem.fixed() && isFixed) {
						offset = insets.getTop();
					}
				}
				previousY = previousItem.item.getRect().bottomEdge() + paddingY + offset;

				// A negative inset offset could push the item above the top, so y is clamped at 0.
				if (previousY < 0) {
					previousY = 0;
				}
				point.setY(previousY);
			} else {
				// The first item starts at the top margin.
				point.setY(margins.getTopf());
			}

			item.setPosition(point);
		}

		if (generator == null) {
			generator = defaultActionGenerator;
		}

		// Positions are fixed at add time, so later changes to margins, padding or insets do not
		// move existing items.
		items.addElement(new Item(item, generator, isFixed));
	}

	public Label addTextArea(String text) {
		return addTextArea(text, defaultAlignment);
	}

	public Label addTextArea(String text, int options) {
		Label element = new Label(text);
		element.setWraps(true);
		element.setWidth(getWidth());
		element.setAlignment(options);
		element.sizeToFit();

		addMenuItem(element, options);
		return element;
	}

	public Label addTextArea(String text, int options, String styleId) {
		Label element = new Label(text, styleId);
		element.setWraps(true);
		element.setWidth(getWidth());
		element.sizeToFit();
		addMenuItem(element, options);
		return element;
	}

	public Label addTextArea(String text, String styleId) {
		return addTextArea(text, defaultAlignment, styleId);
	}

	/**
	 * The title text is recorded even when no node is created. The node is added as a fixed item
	 * without repositioning, so its position is left as the Label sets it.
	 */
	public Label addTitleNode(String text, boolean createNode) {
		titleText = text;
		Label element = null;
		if (createNode) {
			element = new Label(text, "ui.Label.Title");
			element.sizeToFit();
			addMenuItem(element, null, false, true, 0);
		}

		return element;
	}

	/**
	 * Pending actions are finished and saved state is restored before new actions are attached.
	 * currentValidIndex counts only the items that animate, so menuIndex is the position among
	 * animated items rather than the list index.
	 */
	public float animateIn(boolean doAnimation, float startTime) {
		float longestAnimation = 0;
		int currentValidIndex = 0;
		int itemCount = getItemCount();

		for(int i = 0; i < itemCount; i++) {
			Item element = (Item) items.elementAt(i);
			View item = element.item;
			item.finishAllActions();
			if (element.savedState != null) {
				element.generator.loadState(item, element.savedState);
			}

			if (element.generator.shouldAnimate(parent, element.item, this, true, doAnimation)) {

				float thisAnimation = setupInAction(element, currentValidIndex++, doAnimation, startTime);
				if (thisAnimation > longestAnimation) {
					longestAnimation = thisAnimation;
				}
			}
		}

		// Returns 0 when no item animates.
		return longestAnimation;

	}

	/**
	 * Unlike animateIn, running actions are not finished first, and the out-index also counts only
	 * the animated items.
	 */
	public float animateOut(boolean doAnimation) {
		float longestAnimation = 0;
		int count = 0;
		for(int i = 0, itemCount = getItemCount(); i < itemCount; i++) {
			Item element = (Item) items.elementAt(i);
			if (element.generator.shouldAnimate(parent, element.item, this, false, doAnimation)) {

				float thisAnimation = setupOutAction(element, count++, doAnimation);
				if (thisAnimation > longestAnimation) {
					longestAnimation = thisAnimation;
				}
			}
		}

		return longestAnimation;
	}

	protected void clickedMenuButton(int tag, Button button) {
	};

	public ActionGenerator getDefaultActionGenerator() {
		return defaultActionGenerator;
	}

	public int getDefaultAlignment() {
		return defaultAlignment;
	}

	public View getItem(int index) {
		return ((Item) items.elementAt(index)).item;
	}

	public int getItemCount() {
		return items.size();
	}

	Rect getLastScrollPosition() {
		return lastScrollPosition;
	}

	public Insets getMargins() {
		return margins;
	}

	public int getPadding() {
		return paddingY;
	}

	public Insets getScrollableInsets() {
		return insets;
	}

	public String getTitleText() {
		return titleText;
	}

	public int getWidth() {
		return parent.getWidth() - margins.getLeft() - margins.getRight();
	}

	/**
	 * Compares by reference and returns -1 if the view is not in the menu.
	 */
	public int indexOfItem(View item) {
		for(int i = 0, n = items.size(); i < n; i++) {
			Item element = (Item) items.elementAt(i);
			if (element.item == item) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Only applies while the menu holds exactly one fixed item, such as the title. With its bottom
	 * at 40 and padding 8, the next scrolling item is then placed at 40+8-40=8.
	 */
	public void insetTopBelowTitle() {
		if (getItemCount() == 1 && !scrolls(0)) {
			int bottom = getItem(0).getRect().bottomEdge();
			setScrollableInsets(new Insets.Int(0, 0, bottom, 0));
		}
	}

	public boolean isInFront(int index) {
		return ((Item) items.elementAt(index)).isInFront();
	}

	public void loadItemStates() {
		for(int i = 0, n = getItemCount(); i < n; i++) {
			Item element = (Item) items.elementAt(i);
			View item = element.item;
			item.finishAllActions();
			if (element.savedState != null) {
				element.generator.loadState(item, element.savedState);
			}
		}
	}

	public void menuDidAppear(boolean animated) {
	}

	public void menuDidDisappear(boolean animated) {
	}

	public void menuWillAppear(boolean animated) {
	}

	public void menuWillDisappear(boolean animated) {
	}

	public boolean scrolls(int index) {
		return !((Item) items.elementAt(index)).fixed();
	}

	/**
	 * A null generator is rejected here, while an out-of-range index fails in Vector.elementAt.
	 */
	public void setActionGenerator(int index, ActionGenerator generator) {
		if (generator == null) {
			throw new IllegalArgumentException("generator must not be null.");
		}
		Item element = (Item) items.elementAt(index);
		element.generator = generator;
	}

	/**
	 * Only items still using the current default are switched, and items given their own generator
	 * keep it.
	 */
	public void setDefaultActionGenerator(ActionGenerator defaultGenerator) {
		int count = items.size();

		for(int i = 0; i < count; i++) {
			Item element = (Item) items.elementAt(i);
			if (element.generator == defaultActionGenerator) {
				element.generator = defaultGenerator;
			}
		}
		defaultActionGenerator = defaultGenerator;
	}

	public void setDefaultAlignment(int defaultAlignment) {
		this.defaultAlignment = defaultAlignment;
	}

	public void setInFront(int index, boolean isInFront) {
		((Item) items.elementAt(index)).setInFront(isInFront);
	}

	void setLastScrollPosition(Rect lastScrollPosition) {
		this.lastScrollPosition = lastScrollPosition;
	}

	public void setMargins(Insets margins) {
		this.margins = margins;
	}

	public void setPadding(int padding) {
		paddingY = padding;
	}

	public void setScrollableInsets(Insets insets) {
		this.insets = insets;
	}

	/**
	 * Scrolling is stored inverted as fixed, and making an item fixed re-samples its in-front
	 * flag.
	 */
	public void setScrolls(int index, boolean doesScroll) {
		((Item) items.elementAt(index)).setFixed(!doesScroll);
	}

	/**
	 * Out-of-range indices are ignored. Only the list order changes, not view positions, which
	 * affects animation indices and the item that the next add measures from.
	 */
	public void switchItems(int firstIndex, int secondIndex) {
		if (firstIndex < items.size() && secondIndex < items.size() && firstIndex >= 0 && secondIndex >= 0) {
			Item first = (Item) items.elementAt(firstIndex);
			Item second = (Item) items.elementAt(secondIndex);
			items.setElementAt(second, firstIndex);
			items.setElementAt(first, secondIndex);
		}

	}

	/**
	 * Supplies per-item appear and disappear actions and opaque saved state. shouldAnimate decides
	 * whether an item is given an action at all.
	 */
	public interface ActionGenerator {

		public Action getInAction(MenuView menuView, View item, int menuIndex, Menu menu, boolean doAnimation,
				float startTime);

		public Action getOutAction(MenuView menuView, View item, int menuIndex, Menu menu, boolean doAnimation);

		public Object saveState(View item);

		public void loadState(View item, Object savedState);

		public boolean shouldAnimate(MenuView menuView, View item, Menu menu, boolean isAppearing, boolean doAnimation);
	}

	/**
	 * Returns no actions or state, and animates only a visible item whose rectangle overlaps the
	 * MenuView.
	 */
	public static class ActionGeneratorAdapter implements ActionGenerator {
		/**
		 * One scratch rectangle shared by every adapter instance, overwritten on each
		 * shouldAnimate call.
		 */
		private static Rect tmpRect = new Rect.Int();

		public Action getInAction(MenuView menuView, View item, int menuIndex, Menu menu, boolean doAnimation,
				float startTime) {
			return null;
		}

		public Action getOutAction(MenuView menuView, View item, int menuIndex, Menu menu, boolean doAnimation) {
			return null;
		}

		public void loadState(View item, Object savedState) {
		}

		public Object saveState(View item) {
			return null;
		}

		public boolean shouldAnimate(MenuView menuView, View item, Menu menu, boolean isAppearing, boolean doAnimation) {
			if (!item.isVisible()) {
				return false;
			}
			
			//If it's not on the screen, we don't want to animate it.
			//Check by converting its rect to the MenuView's coordinates and checking if they intersect.
			tmpRect.set(item.getRect());
			// Converts from the item's superview space into the MenuView's superview space, which
			// is the space menuView.getRect() is expressed in.
			View.convertRect(item.getSuperView(), menuView.getSuperView(), tmpRect, tmpRect);
			return tmpRect.doesIntersect(menuView.getRect());		
			}

	}

}
