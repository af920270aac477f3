package com.welronix.ui.control;

import com.welronix.system.AnchorAlignment;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.Sprite;
import com.welronix.ui.scene.MenuScene;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Stack;
import java.util.Vector;

/**
 * This class displays a set of menus. It has a stack of {@link Menu}s that are currently on the screen, and you can add
 * to this stack with pushMenu or replace the top menu with replaceMenu and pop menus off of the stack with popMenu.
 * There is also a {@link ScrollView} into which menus' items that scroll are added. The MenuView also takes care of
 * adding static menu items and placing them in front of or behind the scrolling content.
 */

public class MenuView extends View {



    /**
     * A shared scratch point for alignment results. It is static, so every MenuView writes to the
     * same object and its value is only meaningful right after an align call.
     */
    private static final Point.Int tempPoint = new Point.Int(0, 0);
    /**
     * A stack of menus that are active.
     */
    private Stack menuStack;
    /**
     * The scrollable part of the menu.
     */
    private ScrollView scrollableNode;
    /**
     * A clipping container for the ScrollView. This is only present if there are insets defined around the scrollable
     * area.
     */
    private View scrollContainer;
    private ScrollView.Listener listener = new ScrollView.Listener() {
        @Override
        public void setScrollLocation(ScrollController controller, float x, float y) {
            // While snapping, the target page is reported, so the arrows reflect where scrolling
            // will end rather than where it is now.
            float pageX = (controller.getSnapToPageX() ? controller.getTargetPageX() : x);
            float pageY = (controller.getSnapToPageY() ? controller.getTargetPageY() : y);
            MenuView.this.setScrollLocation(pageX, pageY, controller.getPageCountX(), controller.getPageCountY());
        }
    };
    /**
     * Menu items that should not be put in the scrollable node.
     */
    private Vector staticMenuItems;
    /**
     * Set when an animated appearance finishes and cleared by update after callDidAppear.
     */
    private Menu finishedAnimatingMenu = null;
    /**
     * Indices into indicators.
     */
    protected static final int SCROLL_UP_ARROW = 0;
    protected static final int SCROLL_DOWN_ARROW = 1;
    protected static class ScrollIndicatorInfo {
        public Sprite sprite;
        public int horizontalAdjust;
        public int anchor;
        public int verticalAdjust;
        public Image more;
        public Image noMore;
    }
    /**
     * Scroll indicators whose sprites are added to scrollContainerDecorations to point out scrolling direction. The
     * entry or its sprite will be null if the layout properties don't define images for that arrow.
     */
    protected ScrollIndicatorInfo[] indicators = new ScrollIndicatorInfo[2];
    private View scrollContainerDecorations = null;
    private boolean scrollArrowsEnabled = true;
    /**
     * Creates a MenuView that fills the whole screen.
     */
    public MenuView() {
        super();
        // The size is set before relayout; with no menu yet, the setRect override only stores the
        // rect.
        setRect(0, 0, Director.screenSize.width, Director.screenSize.height);
        relayout();
    }

    private void callDidAppear(Menu menu, boolean animated) {
        setInteractionEnabled(true);
        menuDidAppear(menu, animated);
        // On devices without a touch screen, move the focus to a focusable child of the current Scene
        Scene scene = getScene();
        if (scene != null) {
            // On touch screens no focus is moved.
            if (!Director.isTouchScreen()) {
                scene.setFocusedView(scene.findFocusableChild());
            }
        }
        resizeScrollableNode(menu);
        updateScrollArrows();
    }

    /**
     * Tear down the old menu and set up the new one.
     *
     * @param currentMenu The current menu. May be null if there is no current menu.
     * @param newMenu The new menu. May be null if there is no new menu.
     * @param animated true if the transition should be animated.
     * @param fromStack true if the current menu was previously on the stack. For example, if this was called from
     *            popMenu, this will be true.
     */
    private void changeMenu(Menu currentMenu, Menu newMenu, boolean animated, boolean fromStack) {
        float animateOutDuration = 0;
        // Input stays off for the whole transition. It is turned back on in callDidAppear, or once
        // the old menu is detached when there is no new menu.
        setInteractionEnabled(false);
        if (scrollContainerDecorations != null) {
            // Arrows are hidden during the transition and shown again by updateScrollArrows.
            scrollContainerDecorations.setVisible(false);
        }
        // Animate out the old menu
        if (currentMenu != null) {
            // Saving the visible rect before teardown lets the menu return to the same position
            // when it is shown again.
            currentMenu.setLastScrollPosition(Rect.clone(scrollableNode.getVisibleRect()));
            menuWillDisappear(currentMenu, animated);
            if (animated) {
                animateOutDuration = currentMenu.animateOut(fromStack);
                WaitAction waitAction = new WaitAction(animateOutDuration);
                // The old node, container, static items and menu are captured here because the
                // fields are overwritten further down before the delayed action runs. The action
                // must detach the outgoing menu's views, not the incoming ones.
                final ScrollView oldScrollableNode = scrollableNode;
                final View oldScrollContainer = scrollContainer;
                final Vector oldStaticItems = staticMenuItems;
                final boolean resetUserInteraction = newMenu == null;
                final Menu oldMenu = currentMenu;
                CallFunctionAction callAction = new CallFunctionAction(new Runnable() {

                    public void run() {
                        // Fully detach the scrollable content
                        if (oldScrollContainer != null) {
                            oldScrollContainer.removeFromParent();
                        } else {
                            // Without a clipping container, the scroll node is a direct child of
                            // this view.
                            oldScrollableNode.removeFromParent();
                        }
                        if (oldStaticItems != null) {
                            int n = oldStaticItems.size();
                            for (int i = 0; i < n; i++) {
                                ((View) oldStaticItems.elementAt(i)).removeFromParent();
                            }
                        }
                        if (resetUserInteraction) {
                            setInteractionEnabled(true);
                        }
                        // Remove all of the child nodes
                        oldScrollableNode.removeAllChildren();
                        menuDidDisappear(oldMenu, true);
                    }

                });
                addAction(new SequenceAction(waitAction, callAction));
            } else {
                // Fully detach the scrollable content
                if (scrollContainer != null) {
                    scrollContainer.removeFromParent();
                } else {
                    scrollableNode.removeFromParent();
                }
                // Remove all of the child nodes
                scrollableNode.removeAllChildren();

                if (staticMenuItems != null) {
                    int n = staticMenuItems.size();
                    for (int i = 0; i < n; i++) {
                        ((View) staticMenuItems.elementAt(i)).removeFromParent();
                    }
                }
                menuDidDisappear(currentMenu, false);
                if (newMenu == null) {
                    setInteractionEnabled(true);
                }
            }
        }
        // Set up the new menu
        staticMenuItems = null;
        scrollableNode = null;
        scrollContainer = null;
        if (newMenu != null) {
            menuWillAppear(newMenu, animated);
            Insets margins = newMenu.getScrollableInsets();
            scrollableNode = new ScrollView();
            scrollableNode.addListener(listener);
            // Bounds are in this view's own coordinates, hence position 0,0.
            Rect bounds = Rect.clone(getRect());
            bounds.setPosition(0, 0);
            if (margins != null) {
                bounds.inset(margins);
                scrollContainer = new View(bounds);
                scrollableNode.setSize(bounds.getSize());
                scrollContainer.addChild(scrollableNode);
                scrollContainer.setClippingEnabled(true);
                addChild(scrollContainer);
            } else {
                scrollableNode.setRect(bounds);
                addChild(scrollableNode);
            }
            if (scrollContainerDecorations != null) {
                // addChild puts the container on top, so the arrow overlay is raised again to stay
                // above the scroll content.
                bringChildToFront(scrollContainerDecorations);
            }
            if (getScene() != null) {
                // Give the scrollable node the focus
                getScene().setFocusedView(scrollableNode);
            }
            // Add the new menu items
            int n = newMenu.getItemCount();
            for (int i = 0; i < n; i++) {
                View node = newMenu.getItem(i);
                if (newMenu.scrolls(i)) {
                    scrollableNode.addChild(node);
                } else {
                    if (staticMenuItems == null) {
                        staticMenuItems = new Vector();
                    }
                    if (newMenu.isInFront(i)) {
                        // Items in front go above everything already added. The others are
                        // inserted at index 0, behind the scroll content.
                        addChild(node);
                    } else {
                        insertChild(node, 0);
                    }
                    staticMenuItems.addElement(node);
                }
            }

            // If there was some previous scroll position for this view, set it
            // back to that position.
            Rect lastScrollPos = newMenu.getLastScrollPosition();
            if (lastScrollPos != null) {
                // The content size must reach the saved rect's right and bottom edges, or
                // scrollToRect could not scroll that far before the items are measured.
                scrollableNode.setContentSize(
                        new Size.Int(lastScrollPos.rightEdge(),
                                    lastScrollPos.bottomEdge()));
                resizeScrollableNode(newMenu);
                scrollableNode.scrollToRect(lastScrollPos, false);
            }

            if (animated) {
                // The new menu receives the outgoing duration so it can time its entrance against
                // the exit. The duration is 0 when nothing animated out.
                float animateInDuration = newMenu.animateIn(fromStack, animateOutDuration);

                // Waits for the longer of the two animations, e.g. out 0.3 and in 0.5 waits 0.5,
                // so didAppear never fires while either is still running.
                float duration = (animateInDuration > animateOutDuration ? animateInDuration : animateOutDuration);
                WaitAction waitAction = new WaitAction(duration);
                CallFunctionAction menuDidAppearAction = new CallFunctionAction(new Runnable() {

                    public void run() {
                        // needsUpdates() is read before finishedAnimatingMenu is set because the
                        // override returns true once that field is non-null. Reading it afterwards
                        // would skip setNeedsUpdates(true), and update() would never run to
                        // deliver menuDidAppear.
                        boolean needsUpdates = needsUpdates();
                        finishedAnimatingMenu = newMenu;
                        if (!needsUpdates) {
                            setNeedsUpdates(true);
                        }
                    }
                });
                addAction(new SequenceAction(waitAction, menuDidAppearAction));
            } else {
                // Only the non-animated path calls loadItemStates here and reports didAppear at
                // once.
                newMenu.loadItemStates();
                callDidAppear(newMenu, false);
            }
            if (getParentNode() instanceof MenuScene) {
                ((MenuScene) getParentNode()).menuAppearingWithName(newMenu.getTitleText());
            }
        }
    }

    private void configureArrow(int direction, boolean showing) {
        if (indicators[direction] == null) {
            return;
        }
        Sprite sprite = indicators[direction].sprite;
        if (sprite != null) {
            Image image = (showing ? indicators[direction].more : indicators[direction].noMore);
            if (image != null) {
                sprite.setImage(image);
                sprite.setVisible(true);
                // The arrow is aligned inside the overlay, then shifted by the configured offsets.
                AnchorAlignment.align(sprite.getWidth(), sprite.getHeight(), scrollContainerDecorations.getWidth(),
                            scrollContainerDecorations.getHeight(), indicators[direction].anchor, tempPoint);
                sprite.setPosition(tempPoint.x + indicators[direction].horizontalAdjust, tempPoint.y
                            + indicators[direction].verticalAdjust);
            } else {
                // No image for this state hides the arrow.
                indicators[direction].sprite.setVisible(false);
            }
        }
    }

    private void loadScrollIndicator(int direction, LayoutDictionary dict, int baseAnchor) {
        // A missing dictionary leaves the indicator null, and configureArrow then ignores that
        // direction.
        if (dict != null) {
            int anchor = baseAnchor;
            indicators[direction] = new ScrollIndicatorInfo();
            indicators[direction].more = dict.getImage("moreImage");
            indicators[direction].noMore = dict.getImage("noMoreImage");

            // Horizontal anchor bits are 0x03, vertical anchor bits are 0x30
            indicators[direction].horizontalAdjust = -dict.getInt("pixelsFromRight");
            if (indicators[direction].horizontalAdjust == 0) {
                indicators[direction].horizontalAdjust = dict.getInt("pixelsFromLeft");
                if (indicators[direction].horizontalAdjust != 0) {
                    anchor &= ~AnchorAlignment.HORIZONTAL_MASK;
                }
            } else {
                anchor &= ~AnchorAlignment.HORIZONTAL_MASK;
                anchor |= AnchorAlignment.RIGHT;
            }
            indicators[direction].verticalAdjust = dict.getInt("pixelsFromTop");
            if (indicators[direction].verticalAdjust == 0) {
                // Right and bottom offsets are negated so a positive value moves the arrow inward
                // from that edge. pixelsFromBottom 6 gives a verticalAdjust of -6 with BOTTOM
                // anchoring.
                indicators[direction].verticalAdjust = -dict.getInt("pixelsFromBottom");
                if (indicators[direction].verticalAdjust != 0) {
                    anchor &= ~AnchorAlignment.VERTICAL_MASK;
                    anchor |= AnchorAlignment.BOTTOM;
                }
            } else {
                anchor &= ~AnchorAlignment.VERTICAL_MASK;
            }
            indicators[direction].anchor = anchor;

            // A sprite is made only when at least one image exists. The overlay is created lazily,
            // added on top and made non-interactive so it does not take input meant for the menu.
            if (indicators[direction].more != null || indicators[direction].noMore != null) {
                indicators[direction].sprite = new Sprite();
                if (scrollContainerDecorations == null) {
                    // The overlay starts without a rect; updateScrollArrows sizes and positions
                    // it.
                    scrollContainerDecorations = new View((Rect)null);
                    scrollContainerDecorations.setInteractionEnabled(false);
                    addChild(scrollContainerDecorations);
                }
                scrollContainerDecorations.addChild(indicators[direction].sprite);
            }
        }
    }

    private void resizeScrollableNode(Menu menu) {
        // The node fits its items, gains the menu's bottom margin, then grows to at least the
        // viewport. Content 150 high in a 300 viewport becomes 300; content 500 high stays 500.
        scrollableNode.sizeToFit();
        if (menu.getMargins() != null) {
            scrollableNode.setHeight(scrollableNode.getHeight() + menu.getMargins().getBottomf());
            scrollableNode.setContentSize(scrollableNode.getSize());
        }

        int maxWidth, maxHeight;

        if (scrollContainer != null) {
            maxWidth = scrollContainer.getWidth();
            maxHeight = scrollContainer.getHeight();
        } else {
            maxWidth = getWidth();
            maxHeight = getHeight();
        }
        maxWidth = Math.max(scrollableNode.getWidth(), maxWidth);
        maxHeight = Math.max(scrollableNode.getHeight(), maxHeight);
        scrollableNode.setSize(maxWidth, maxHeight);
    }


    private void setScrollLocation(float x, float y, int pageCountX, int pageCountY) {
        // y is a page index when the controller snaps, otherwise a pixel offset with pageCountY
        // holding the overflow height. With 3 pages, page 1 shows both arrows (1 > 0.5, 1 < 1.5)
        // and page 2 hides the down arrow.
        if (y > .5f) {
            configureArrow(SCROLL_UP_ARROW, true);
        } else {
            configureArrow(SCROLL_UP_ARROW, false);
        }
        if (y < pageCountY - 1.5f) {
            configureArrow(SCROLL_DOWN_ARROW, true);
        } else {
            configureArrow(SCROLL_DOWN_ARROW, false);
        }
    }

    private void setupNode() {
        LayoutDictionary sceneDictionary = Layout.getDefaultProperties().getChildDictionary("ui.MenuView", false);
        // Any old overlay and indicators are discarded so a relayout never leaves stale arrow
        // sprites behind.
        if (scrollContainerDecorations != null) {
            scrollContainerDecorations.removeFromParent();
            scrollContainerDecorations = null;
        }
        indicators[SCROLL_DOWN_ARROW] = indicators[SCROLL_UP_ARROW] = null;
        if (sceneDictionary != null) {
            // The up arrow is based at the right edge, the down arrow at the right and bottom.
            loadScrollIndicator(SCROLL_UP_ARROW, sceneDictionary.getDictionary("scrollUpArrow"), AnchorAlignment.RIGHT);
            loadScrollIndicator(SCROLL_DOWN_ARROW, sceneDictionary.getDictionary("scrollDownArrow"), AnchorAlignment.RIGHT | AnchorAlignment.BOTTOM);
        }
    }

    public Menu getMenuAtIndex(int index) {
        // An index past the end returns null.
        if (menuStack != null && menuStack.size() > index) {
            return (Menu) menuStack.elementAt(index);
        } else {
            return null;
        }
    }

    /**
     * Get the stack of all menus.
     *
     * @return A new Stack object containing the Menu objects on the stack.
     */
    public Stack getMenuStack() {
        // A copy is returned, so callers cannot change the live stack.
        Stack newStack = new Stack();
        int n = menuStack != null ? menuStack.size() : 0;
        for (int i = 0; i < n; i++) {
            newStack.addElement(menuStack.elementAt(i));
        }
        return newStack;
    }

    /**
     * Get the number of menus on the menu stack.
     *
     * @return The number of menus, or 0 if there is no menu stack.
     */
    public int getMenuStackSize() {
        return menuStack != null ? menuStack.size() : 0;
    }

    /**
     * Get the current scroll position, which is represented by a rectangle in content space that represents the portion
     * of the view that is visible.
     *
     * @param retVal optional storage for the position. If null, a new rect will be created.
     * @return The position rect. It might be the same object as retVal or a new object.
     */
    public Rect getScrollPosition(Rect retVal) {
        if (scrollableNode == null) {
            return null;
        } else if (retVal == null) {
            // A clone is returned so the caller never holds the scroll view's own rect.
            return Rect.clone(scrollableNode.getVisibleRect());
        } else {
            retVal.set(scrollableNode.getVisibleRect());
            return retVal;
        }
    }

    /**
     * Get the top of the menu stack.
     *
     * @return The top Menu object. If there are no menus on the stack, this will return null.
     */
    public Menu getTopMenu() {
        if (menuStack != null && menuStack.size() > 0) {
            return (Menu) menuStack.peek();
        } else {
            return null;
        }
    }

    public boolean isScrollArrowsEnabled() {
        return scrollArrowsEnabled;
    }

    /**
     * This is called after the menu has appeared. It calls the menu's menuDidAppear method. This method can be
     * overridden to perform handling of this message that is unique to this view, but it should call
     * super.menuDidAppear.
     *
     * @param menu The menu that has appeared.
     * @param animated true if this is called as the result of an animation.
     */
    protected void menuDidAppear(Menu menu, boolean animated) {
        menu.menuDidAppear(animated);
    }

    /**
     * This is called after the menu has disappeared. It calls the menu's menuDidDisappear method. This method can be
     * overridden to perform handling of this message that is unique to this view, but it should call
     * super.menuDidDisappear.
     *
     * @param menu The menu that has disappeared.
     * @param animated true if this is called as the result of an animation.
     */
    protected void menuDidDisappear(Menu menu, boolean animated) {
        menu.menuDidDisappear(animated);
    }

    /**
     * This is called before the menu appears. It calls the menu's menuWillAppear method. This method can be overridden
     * to perform handling of this message that is unique to this view, but it should call super.menuWillAppear.
     *
     * @param menu The menu that is about to appear.
     * @param animated true if the transition is animated.
     */
    protected void menuWillAppear(Menu menu, boolean animated) {
        menu.menuWillAppear(animated);
    }

    /**
     * This is called before the menu disappears. It calls the menu's menuWillDisappear method. This method can be
     * overridden to perform handling of this message that is unique to this view, but it should call
     * super.menuWillDisappear.
     *
     * @param menu The menu that is about to disappear.
     * @param animated true if the transition is animated.
     */
    protected void menuWillDisappear(Menu menu, boolean animated) {
        menu.menuWillDisappear(animated);
    }

    @Override
    protected boolean needsUpdates() {
        // Keeps the view updating while a finished animation waits for its didAppear call.
        return super.needsUpdates() || finishedAnimatingMenu != null;
    }

    /**
     * Pop a menu from the menu stack.
     *
     * @param animated true to animate the transition.
     */
    public void popMenu(boolean animated) {
        Menu currentMenu = getTopMenu();
        // The stack must be non-empty; Stack.pop throws otherwise. Popping the last menu tears it
        // down with no replacement.
        menuStack.pop();
        changeMenu(currentMenu, getTopMenu(), animated, true);
    }

    /**
     * Pop to the specified menu, if it is in the stack.
     *
     * @param menu The menu to pop to.
     * @param animated true to animate the transition.
     */
    public void popToMenu(Menu menu, boolean animated) {
        Object currentMenu = getTopMenu();
        // Nothing happens when the menu is already on top or is not on the stack.
        if (menu != currentMenu) {
            int index = menuStack.indexOf(menu);
            if (index >= 0) {
                // Entries above the target are dropped, leaving it on top.
                menuStack.setSize(index + 1);
                changeMenu((Menu) currentMenu, menu, animated, true);
            }
        }
    }

    /**
     * Pop to the root menu.
     *
     * @param animated true to animate the transition.
     */
    public void popToRootMenu(boolean animated) {
        // With fewer than two menus there is nothing below the root to return to.
        if (menuStack != null && menuStack.size() >= 2) {
            Menu menu = getTopMenu();
            menuStack.setSize(1);
            changeMenu(menu, getTopMenu(), animated, true);
        }
    }

    /**
     * Push a new menu to the stack.
     *
     * @param menu The menu to push.
     * @param animated true to animate the transition.
     */
    public void pushMenu(Menu menu, boolean animated) {
        if (menuStack == null) {
            menuStack = new Stack();
        }
        Menu currentMenu = getTopMenu();
        // The new menu is pushed before the transition, so getTopMenu already returns it during
        // the appear callbacks.
        menuStack.push(menu);
        changeMenu(currentMenu, menu, animated, false);
    }

    @Override
    public void relayout() {
        setupNode();
    }

    /**
     * Replace the top menu on the menu stack with another menu.
     *
     * @param menu The menu to replace the old top menu on the stack.
     * @param animated true to animate the transition.
     */
    public void replaceMenu(Menu menu, boolean animated) {
        Menu oldMenu;
        if (menuStack == null) {
            menuStack = new Stack();
            oldMenu = null;
        } else {
            oldMenu = getTopMenu();
            // Replacing on an empty stack behaves like a push.
            if (oldMenu != null) {
                menuStack.pop();
            }
        }
        menuStack.push(menu);

        changeMenu(oldMenu, menu, animated, false);
    }

    public void scrollToRect(Rect rect, boolean animated) {
        if (scrollableNode != null) {
            scrollableNode.scrollToRect(rect, animated);
        }
    }

    /**
     * Clear the menu stack and make it be the same as the provided menu stack.
     *
     * @param stack A Stack of Menu objects.
     * @param animated true to animate the transition.
     */
    public void setMenuStack(Stack stack, boolean animated) {
        Menu currentMenu = getTopMenu();
        Menu newMenu = null;

        if (stack != null && !stack.isEmpty()) {
            newMenu = (Menu) stack.peek();
        }
        // This is evaluated before the stack is overwritten. It makes the transition play as a
        // return when the new top was already on the old stack.
        boolean previouslyOnStack = menuStack != null && menuStack.contains(newMenu);

        if (menuStack == null) {
            menuStack = new Stack();
        }

        int n = stack != null ? stack.size() : 0;
        menuStack.removeAllElements();
        for (int i = 0; i < n; i++) {
            menuStack.addElement(stack.elementAt(i));
        }
        // An unchanged top menu causes no transition, even if lower entries changed.
        if (currentMenu != newMenu) {
            changeMenu(currentMenu, newMenu, animated, previouslyOnStack);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRect(float x, float y, float width, float height) {
        // Only a size change triggers relayout of the scroll area; a pure move does not.
        boolean changed = !(width == getWidthf() && height == getHeightf());
        super.setRect(x, y, width, height);
        if (changed) {
            Menu menu = getTopMenu();
            if (menu != null && scrollableNode != null) {
                resizeScrollableNode(menu);
                if (scrollContainer != null) {
                    Insets margins = menu.getScrollableInsets();
                    // The container exists only when the menu had scrollable insets. Width 320
                    // with left and right insets of 10 gives a clip width of 300.
                    int clipX = margins.getLeft();
                    int clipY = margins.getTop();
                    int clipWidth = (int) width - clipX - margins.getRight();
                    int clipHeight = (int) height - clipY - margins.getBottom();
                    scrollContainer.setRect(clipX, clipY, clipWidth, clipHeight);
                    // The clip rect is in the container's own coordinates, so it starts at 0,0.
                    scrollContainer.setClipRect(0, 0, clipWidth, clipHeight);
                } else {
                    setClipRect(0, 0, (int) width, (int) height);
                }
            }
        }
    }

    @Override
    public void setRect(int x, int y, int width, int height) {
        // Casting the first argument selects the float overload; the other ints widen.
        setRect((float) x, y, width, height);
    }

    /*
     * (non-Javadoc)
     * @see com.welronix.ui.View#setRect(com.welronix.util.Rect)
     */
    @Override
    public void setRect(Rect rect) {
        setRect(rect.getXf(), rect.getYf(), rect.getWidthf(), rect.getHeightf());
    }

    /**
     * Specify whether the arrows on the side of a scrollable menu should be drawn when appropriate. By default, arrows
     * will be drawn, although it depends on the layout properties specifying how to draw them.
     *
     * @param enabled true to draw the arrows, false not to draw them.
     */
    public void setScrollArrowsEnabled(boolean enabled) {
        scrollArrowsEnabled = enabled;
        // Enabling recomputes visibility rather than just showing the overlay, since arrows appear
        // only when content overflows.
        if (!scrollArrowsEnabled) {
            if (scrollContainerDecorations != null) {
                scrollContainerDecorations.setVisible(false);
            }
        } else {
            updateScrollArrows();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.welronix.ui.View#update(float)
     */
    @Override
    protected void update(float dt) {
        super.update(dt);
        // didAppear is delivered from update, not from the action. After that, updates are turned
        // off only when nothing else still needs them.
        if (finishedAnimatingMenu != null) {
            callDidAppear(finishedAnimatingMenu, true);
            finishedAnimatingMenu = null;
            if (!needsUpdates()) {
                setNeedsUpdates(false);
            }
        }
    }

    protected void updateScrollArrows() {
        if (scrollContainerDecorations != null) {
            // The overlay covers the clipping container when there is one, otherwise the whole
            // view.
            View thescrollContainer = scrollContainer != null ? scrollContainer : this;
            scrollContainerDecorations.setSize(thescrollContainer.getWidth(), thescrollContainer.getHeight());
            if (thescrollContainer == this) {
                scrollContainerDecorations.setPosition(0, 0);
            } else {
                scrollContainerDecorations.setPosition(thescrollContainer.getX(), thescrollContainer.getY());
            }
            // Height of the content beyond the viewport. Content 500 high in a 300-high viewport
            // gives 200; with the node at y -120 both arrows show, since 120 > 0.5 and 120 <
            // 198.5.
            int heightAboveView = scrollableNode != null ? scrollableNode.getHeight() - thescrollContainer.getHeight() : 0;
            if (heightAboveView > 0) {
                setScrollLocation(0, -scrollableNode.getYf(), 0, heightAboveView);
                scrollContainerDecorations.setVisible(scrollArrowsEnabled);
            } else {
                scrollContainerDecorations.setVisible(false);
            }
        }
    }
}
