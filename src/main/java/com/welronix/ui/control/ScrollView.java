package com.welronix.ui.control;

import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TouchEvent.Touch;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.util.IterableVector;
import com.welronix.util.MathUtilities;
import com.welronix.util.Point;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * ScrollView is a container that makes scrolling easier. You add subviews to it
 * just like any other view. Their positions are relative to the ScrollView's
 * frame. Calling sizeToFit sets the content size so that you can always scroll
 * to see every visible subview. You can move the ScrollView to a certain page
 * by using scrollToPage.
 * <P>
 * Example code (in a view's initialization method):
 * 
 * <pre>
 * ScrollView sv = new ScrollView();
 * 
 * // highlight the ScrollView so we can see it
 * sv.setBackgroundImage(Colors.redColor.image(1, 1));
 * 
 * addSubview(sv);
 * 
 * // Let's fit the ScrollView to the fullscreen
 * sv.setWidth(getWidth());
 * sv.setHeight(getHeight());
 * 
 * // This next block of code will add 640 x 480 subviews that randomly fill
 * // an area of 3200 x 2400. That's a 5 x 5 pages-worth of views
 * final int TILE_WIDTH = 640;
 * final int TILE_HEIGHT = 480;
 * final int TILE_COUNT_X = 5;
 * final int TILE_COUNT_Y = 5;
 * for (int n = TILE_COUNT_X * TILE_COUNT_Y; n--&gt;0;) {
 * 	View v = new View();
 * 
 * 	// highlight the view so we can see it
 * 	v.setBackgroundImage(Colors.grayColor.image(1, 1));
 * 
 * 	v.setPosition(random(0, TILE_COUNT_X) * TILE_WIDTH,
 * 			random(0, TILE_COUNT_Y) * TILE_HEIGHT);
 * 	v.setSize(random(50, TILE_WIDTH), random(50, TILE_HEIGHT));
 * 	sv.addSubview(v);
 * }
 * 
 * // Be sure to call sizeToFit, or else unless you call setContentSize
 * // your ScrollView won't know how much content it has/scroll around.
 * sv.sizeToFit();
 * 
 * sv.addListener(this);
 * </pre>
 * 
 */
public class ScrollView extends View implements ScrollController.Scrollable,
		Node.NodeIterator {
	private ScrollController scrollController;
	/**
	 * These scratch objects are static, so every ScrollView shares them. A value written into one
	 * is only valid until the next call that reuses it.
	 */
	private static Rect tempRect = new Rect.Int();
	private static Rect tempRect2 = new Rect.Int();
	private static Point tempPoint = new Point.Int(0, 0);
	private Rect scrollRect;
	private boolean childHasFocus = false;
	private boolean cullRenderingOfOffScreenViews = true;
	
	public ScrollView() {
		scrollController = new ScrollController(this);
		setFocusable(true);
		touchToSubview = new Hashtable();
	}

	/**
	 * The dominant axis decides. Ties, including dx == dy == 0, are treated as vertical. A
	 * positive delta means a move toward a higher page index, and a scroll is possible only if
	 * that page exists.
	 */
	private boolean canScrollFromEvent(TrackballEvent event) {
		int dx = event.getDX();
		int dy = event.getDY();

		if (Math.abs(dx) > Math.abs(dy)) {
			if (dx > 0) {
				return scrollController.getTargetPageX() < scrollController.getPageCountX() - 1;
			} else {
				return scrollController.getTargetPageX() > 0;
			}
		} else {
			if (dy > 0) {
				return scrollController.getTargetPageY() < scrollController.getPageCountY() - 1;
			} else {
				return scrollController.getTargetPageY() > 0;
			}
		}
	}

	/**
	 * Maps each Touch to the subview that got its DOWN, so that later states of the same touch
	 * reach that subview.
	 */
	private Hashtable touchToSubview;

	private void setViewForTouch(View v, Touch t) {
		if (v == null) {
			touchToSubview.remove(t);
		} else {
			touchToSubview.put(t, v);
		}
	}

	private View viewForTouch(Touch t) {
		return (View) touchToSubview.get(t);
	}

	private IterableVector listeners = new IterableVector();

	public void addListener(Listener l) {
		listeners.addElement(l);
	}

	@Override
	public View findClosest(View src, int dx, int dy, boolean dontCheckDirection) {
		// The center is in src's own coordinates; candidate centers are converted into the same
		// space below.
		Point.Float center = new Point.Float(src.getWidth() / 2, src
				.getHeight() / 2);

		Vector views = getChildrenNodes();
		int count = views.size();
		Rect rect = getVisibleRect();
		View returnValue = null;
		float closest = Float.MAX_VALUE;

		for (int i = 0; i < count; i++) {
			View view = ((View) views.elementAt(i)).findClosest(src, dx, dy, dontCheckDirection);
			if (view != null) {
				// A candidate counts only if its whole rect is inside the visible rect. Partly
				// visible views are skipped.
				if (rect.contains(view.getRect())) {
					if (dontCheckDirection
							|| isNodeInDirectionOfTestNode(view, src, dx, dy)) {
						tempPoint.set(view.getWidth() / 2, view.getHeight() / 2);
						float dist = View.convertPoint(view, src, tempPoint,
								tempPoint).distance(center);
						if (dist < closest) {
							returnValue = view;
							closest = dist;
						}
					}
				}
			}
		}

		// With no candidate, the ScrollView itself takes focus so that trackball input can scroll
		// it.
		if (returnValue == null && isFocusable() && this.isInteractionEnabled()) {
			returnValue = this;
		}

		return returnValue;
	}

	@Override
	public View findFocusableChild() {
		if(this.isInteractionEnabled()){
			Vector views = getChildrenNodes();
			int count = views.size();
			
			Rect rect = getVisibleRect();
			for(int i=0; i<count; i++) {
				View child = (View)views.elementAt(i);
				View focusable = child.findFocusableChild();
				// The first child in child order with a fully visible focusable view wins, not the
				// nearest one.
				if(focusable != null && rect.contains(focusable.getRect())) {
					return focusable;
				}
			}
			if(this.isFocusable()) {
				return this;
			}else {
				return null;
			}
		}else {
			return null;
		}
		
		
	}
	/**
	 * @return true if subviews that are currently out of the visible region are
	 *         not rendered.
	 */
	public boolean getCullsRenderingOfOffScreenViews() {
		return cullRenderingOfOffScreenViews;
	}

	/**
	 * @return the currently visible page in the x direction
	 */
	public int getCurrentPageX() {
		return scrollController.getCurrentPageIndexX();
	}

	/**
	 * @return the currently visible page in the y direction
	 */
	public int getCurrentPageY() {
		return scrollController.getCurrentPageIndexY();
	}

	/**
	 * @return the number of horizontal pages
	 */
	public int getPageCountX() {
		return scrollController.getPageCountX();
	}

	/**
	 * @return the number of vertical pages
	 */
	public int getPageCountY() {
		return scrollController.getPageCountY();
	}

	/**
	 * @return the height of each page
	 */
	public int getPageHeight() {
		return scrollController.getPageHeight();
	}

	/**
	 * @return the width of each page
	 */
	public int getPageWidth() {
		return scrollController.getPageWidth();
	}

	/**
	 * Covers both the current position and the target page position, in this view's coordinates.
	 * Example: page width 320, target page 2 and x = -320 give superTargetX = -640 and
	 * leftOverflow = 320. The rect then spans 320..960, which is pages 1 and 2. The returned rect
	 * is reused and overwritten on each call.
	 */
	public Rect getScrollingRect() {
		Rect rect = getSuperView().getRect();
		Rect myRect = getRect();

           int x = myRect.getX();
           int y = myRect.getY();
           int w = rect.getWidth();
           int h = rect.getHeight();

           int superTargetX = -scrollController.getTargetPageX()
                           * scrollController.getPageWidth();
           int leftOverflow = x - superTargetX;
           if (leftOverflow > 0) {
                   w += leftOverflow;
           } else if (leftOverflow < 0) {
                   x = superTargetX;
                   w -= leftOverflow;
           }

           int superTargetY = -scrollController.getTargetPageY()
                           * scrollController.getPageHeight();
           int topOverflow = y - superTargetY;
           if (topOverflow > 0) {
                   h += topOverflow;
           } else if (topOverflow < 0) {
                   y = superTargetY;
                   h -= topOverflow;
           }

           if (scrollRect == null) {
                   scrollRect = new Rect.Int(-x, -y, w, h);
           } else {
                   scrollRect.set(-x, -y, w, h);
           }
           return scrollRect;
	}
	
	public View getTouchDebugView(float x, float y){
		return super.hitTest(x, y);
	}

	/**
	 * @return a Rect describing the area that is currently on the screen, in
	 *         this view's coordinates. Its size is the size of the superview.
	 */
	public Rect getVisibleRect() {
		// Follows the actual position, not the target page. The same object is returned every
		// time, so a caller holding it sees it change on the next call.
		Rect rect = getSuperView().getRect();
		Rect myRect = getRect();

		tmpVisibleRect.set(-myRect.getX(), -myRect.getY(), rect.getWidth(), rect.getHeight());
		return tmpVisibleRect;
	}
	private Rect tmpVisibleRect = new Rect.Int(0,0,0,0);
	/**
	 * When the ScrollView itself is focused, it moves to the target page only long enough for
	 * iterateNode to measure visibility there. It then returns to its real position so the
	 * animation continues from where it was.
	 */
	public boolean handleTrackballEvent(TrackballEvent event) {
		if (!scrollController.trackballEvent(event)) {
			return false;
		} else {
			if (getScene().getFocusedView() == this) {
				int x = getX();
				int y = getY();
				setPosition(-scrollController.getTargetPageX()
						* scrollController.getPageWidth(),
						-scrollController.getTargetPageY()
								* scrollController.getPageHeight());
				iterateNodes(this);
				setPosition(x, y);
			}
			return true;
		}
	}

	/**
	 * When clicks are used, the default hit test is performed. Otherwise the
	 * ScrollView itself is hit whenever it is interactive, visible and its
	 * rectangle contains the point; children are not tested.
	 * 
	 * @param x
	 *            The X value of the point
	 * @param y
	 *            The Y value of the point
	 * @return The view that was hit
	 */
	@Override
	public View hitTest(float x, float y) {
		if (Director.usingClicks()) {
			return super.hitTest(x, y);
		} else {
			if (isInteractionEnabled() == false || isVisible() == false) {
				return null;
			} else if (getRect().contains(x, y)) {
				return this;
			} else {
				return null;
			}
		}
	}

	/**
	 * The return value steers iterateNodes. It is 1 for non-View nodes and views outside the
	 * visible rect, -1 once a fully visible focusable view has taken focus, and 0 otherwise.
	 */
	public int iterateNode(Node node) {
		if (node == this) {
			// don't really consider this an iteration to stop
			return 0;
		} else if (node instanceof View == false) {
			return 1;
		} else {
			View view = (View) node;
			tempRect.set(view.getRectX(), view.getRectY(), view.getWidth(),
					view.getHeight());
			// The view's rect is in its superview's coordinates and must be converted before it is
			// compared with the visible rect.
			Rect r = View.convertRect(view.getSuperView(), this, tempRect,
					tempRect);
			Rect visible = getVisibleRect();

			if (!visible.doesIntersect(r)) {
				return 1;
			} else if (view.isFocusable() && visible.contains(r)) {
				getScene().setFocusedView(view);
				return -1;
			} else {
				return 0;
			}
		}
	}

	@Override
	protected boolean needsUpdates() {
		return true;
	}
	
	/**
	 * This is called every time we move from one page to another. The default
	 * implementation notifies the listeners with setPage.
	 */
	protected void pageChanged(int pageX, int pageY) {
		IterableVector.Enumerator e = listeners.objectEnumerator();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o instanceof PageListener) {
				((PageListener) o).setPage(scrollController, pageX, pageY);
			}
		}
		e.finishEnumeration();
	}

	public void relayout() {
		super.relayout();
		sizeToFit();
	}

	public void removeListener(Listener l) {
		listeners.removeElement(l);
	}

	protected void renderChildren(GL10 gl) {
		// Only direct children are tested, using their frames in this view's coordinates. A child
		// that overlaps the visible rect at all is rendered whole.
		if (cullRenderingOfOffScreenViews) {
			Rect visibleRect = getVisibleRect();
			Vector kids = getChildrenNodes();

			int n = kids.size();
			for (int i = 0; i < n; i++) {
				View kid = (View) kids.elementAt(i);

				if (visibleRect.doesIntersect(kid.getX(), kid.getY(), kid.getWidth(), kid.getHeight())) {
					kid.render(gl);
				}
			}
		} else {
			super.renderChildren(gl);
		}
	}

	/**
	 * Scroll to the page specified.
	 * 
	 * @param animated
	 *            If true, scroll there gradually. If false, just do it.
	 */
	public void scrollToPage(int x, int y, boolean animated) {
		scrollController.setTargetPageX(x, animated);
		scrollController.setTargetPageY(y, animated);
	}

	public void scrollToRect(Rect r) {
		scrollToRect(r, true);
	}

	public void scrollToRect(Rect r, boolean animated) {
		Rect visible = getVisibleRect();
		if (visible.bottomEdge() < r.bottomEdge()) {
			// Rounds to the nearest page. Example: page height 480, visible height 480 and a rect
			// bottom of 1000 give (1000 - 480 + 240 + 1) / 480 = 1.
			int targetY = (r.bottomEdge() - visible.getHeight() + scrollController.getPageHeight() / 2 + 1)
					/ scrollController.getPageHeight();
			scrollController.setTargetPageY(targetY, animated);
			visible = getVisibleRect();
		}
		// This runs after the bottom check, so for a rect taller than the view the top alignment
		// overrides. Example: r.y = 700 with 480-pixel pages gives (700 + 240) / 480 = 1.
		if (visible.getY() > r.getY()) {
			int targetY = (r.getY() + scrollController.getPageHeight() / 2) / scrollController.getPageHeight();
			scrollController.setTargetPageY(targetY, animated);
			visible = getVisibleRect();
		}
		if (visible.rightEdge() < r.rightEdge()) {
			int targetX = (r.rightEdge() - visible.getWidth() + scrollController.getPageWidth() / 2 + 1)
					/ scrollController.getPageWidth();
			scrollController.setTargetPageX(targetX, animated);
			visible = getVisibleRect();
		}
		if (visible.getX() > r.getX()) {
			int targetX = (r.getX() + scrollController.getPageWidth() / 2) / scrollController.getPageWidth();
			scrollController.setTargetPageX(targetX, animated);
		}
	}

	/**
	 * This is called every time we move to a new location. The default
	 * implementation informs listeners by calling setScrollLocation on them.
	 */
	protected void scrolled(float x, float y) {
		IterableVector.Enumerator e = listeners.objectEnumerator();

		while (e.hasMoreElements()) {
			Listener l = (Listener) e.nextElement();
			l.setScrollLocation(scrollController, x, y);
		}

		e.finishEnumeration();
	}

	public void setContentSize(Size size) {
		Rect superRect = getSuperView().getRect();

		// w and h are how far the content overflows the superview. Example: content 1440 high,
		// superview 480 high and 480-pixel pages give h = 960 and a page count of 961 / 480 = 2.
		// The page size must be nonzero.
		int w = size.getWidth() - superRect.getWidth();
		int h = size.getHeight() - superRect.getHeight();
		if (h <= 0) {
			scrollController.setAllowsVerticalScrolling(false);
			scrollController.setTargetPageY(0, false);
		} else {
			scrollController.setPageCountY((h + 1)
					/ scrollController.getPageHeight());
			scrollController.setAllowsVerticalScrolling(true);
			// Clamps without animation, so shrinking the content never leaves the target past the
			// last page.
			if (scrollController.getTargetPageY() >= scrollController.getPageCountY()) {
				scrollController.setTargetPageY(scrollController.getPageCountY() - 1, false);
			}
		}
		if (w <= 0) {
			scrollController.setAllowsHorizontalScrolling(false);
			scrollController.setTargetPageX(0, false);
		} else {
			scrollController.setPageCountX((w + 1)
					/ scrollController.getPageWidth());
			scrollController.setAllowsHorizontalScrolling(true);
			if (scrollController.getTargetPageX() >= scrollController.getPageCountX()) {
				scrollController.setTargetPageX(scrollController.getPageCountX() - 1, false);
			}
		}
	}

	public void setCullsRenderingOfOffScreenViews(boolean b) {
		cullRenderingOfOffScreenViews = b;
	}

	protected void setFocusedNode(Node focus, boolean hasFocus) {
		// Only a descendant gaining focus counts, not this view. Focus is recorded by super before
		// the focused view is scrolled into sight.
		childHasFocus = hasFocus && focus != this;
		super.setFocusedNode(focus, hasFocus);
		if (childHasFocus && focus instanceof View) {
			View view = (View) focus;
			tempRect.set(view.getRectX(), view.getRectY(), view.getWidth(),
					view.getHeight());
			View.convertRect(view.getSuperView(), this, tempRect,
					tempRect);
			scrollToRect(tempRect);
		}
	}

	/**
	 * Set the number of horizontal pages. Horizontal scrolling is allowed only
	 * when there is more than one page.
	 */
	public void setPageCountX(int newPageCount) {
		scrollController.setAllowsHorizontalScrolling(newPageCount > 1);
		scrollController.setPageCountX(newPageCount);
	}

	/**
	 * Set the number of vertical pages. Vertical scrolling is allowed only when
	 * there is more than one page.
	 */
	public void setPageCountY(int newPageCount) {
		scrollController.setAllowsVerticalScrolling(newPageCount > 1);
		scrollController.setPageCountY(newPageCount);
	}

	/**
	 * Explicitly set the page height.
	 */
	public void setPageHeight(int pageHeight) {
		scrollController.setPageHeight(pageHeight);
	}

	/**
	 * Explicitly set the page width.
	 */
	public void setPageWidth(int pageWidth) {
		scrollController.setPageWidth(pageWidth);
	}

	/**
	 * x and y are page positions and may be fractional. Content moves opposite to the scroll.
	 * Example: page width 320 and x = 1.5 give newX = -480.
	 */
	public void setScrollLocation(float x, float y) {
		int pageWidth_ = scrollController.getPageWidth();
		int pageHeight_ = scrollController.getPageHeight();
		int newX = -MathUtilities.round(pageWidth_ * x);
		int newY = -MathUtilities.round(pageHeight_ * y);
		if (getX() == newX && getY() == newY) {
			// no change!
			return;
		}
		// An axis with a page size of 1 is left out of page-change detection. If both axes are 1,
		// pageChanged is never called.
		if (pageWidth_ != 1 || pageHeight_ != 1) {
			int halfPageWidth = pageWidth_ / 2;
			int halfPageHeight = pageHeight_ / 2;
			// Offsetting by half a page makes the page change once more than half of the next page
			// shows. Example: width 320, getX -100 gives -260 / 320 = 0, while newX -200 gives
			// -360 / 320 = -1, so page 1 is reported.
			if (pageWidth_ != 1 && (getX() - halfPageWidth) / pageWidth_ != (newX - halfPageWidth)
					/ pageWidth_ || pageHeight_ != 1
					&& (getY() - halfPageHeight) / pageHeight_ != (newY - halfPageHeight)
							/ pageHeight_) {
				pageChanged(-(newX - halfPageWidth) / pageWidth_, -(newY - halfPageHeight) / pageHeight_);
			}
		}
		setPosition(newX, newY);
		// Listeners are told only after the position has changed.
		scrolled(x, y);
	}

	/**
	 * Set the size of the ScrollView, then go through each subview and fit the
	 * content size to allow you to scroll to it.
	 */
	public void sizeToFit() {
		// Set the size to be the total size of all the visible children.
		Rect r = new Rect.Int(0, 0, 0, 0);

		Vector kids = getChildrenNodes();
		int numKids = kids.size();

		for (int i = 0; i < numKids; i++) {
			View kid = (View) kids.elementAt(i);
			// Invisible children do not count toward the size.
			if (kid.isVisible()) {
				r.union(kid.getRect());
			}
		}

		Size size = r.getSize();
		setSize(size);
		setContentSize(size);
	}

	public boolean touchEvent(Touch[] touches, TouchEvent event) {
		if (Director.usingClicks()) {
			return super.touchEvent(touches, event);
		} else {
			// first, let the default handler do what it's supposed to do
			if (!scrollController.touchEvent(touches, event)) {
				// default handler wasn't interested, so pass the event to the
				// subviews
				Hashtable touchesToViews = new Hashtable();
	
				int count = touches.length;
				for (int i = 0; i < count; i++) {
	
					Touch touch = touches[i];
					View view = viewForTouch(touch);
					// Drops the mapping when the subview has left this hierarchy while the touch
					// was active.
					if (view != null && !view.isDescendentOf(this)) {
						view = null;
						setViewForTouch(null, touch);
					}
					// Only a DOWN picks a new target. Later states of an unmapped touch reach no
					// subview.
					if (view == null && touch.getState() == TouchEvent.DOWN) {
						// New touch. Let's see who's handling this one.
						Point p = touch.getLocationInView(getSuperView(),
								tempPoint);
						// The point is in the superview's coordinates, as the frame test in
						// hitTest expects. super.hitTest is used because this class's hitTest
						// would return the ScrollView itself.
						view = super.hitTest(p.getXf(), p.getYf());
						// Make sure that the view found isn't
						// this scroll view itself.
						if (view != null && view != this) {
							setViewForTouch(view, touch);
						} else {
							view = null;
						}
					}
	
					if (view != null) {
						Vector touchesForThisView = (Vector) touchesToViews
								.get(view);
						if (touchesForThisView == null) {
							touchesForThisView = new Vector();
							touchesToViews.put(view, touchesForThisView);
						}
						touch.setTouchedNode(view);
						touchesForThisView.addElement(touch);
					}
				}
	
				// Touches are grouped so that each subview gets a single call carrying all of its
				// touches.
				Enumeration enu = touchesToViews.keys();
				while (enu.hasMoreElements()) {
					View view = (View) enu.nextElement();
					Vector touchesForThisView = (Vector) touchesToViews
							.get(view);
					Touch[] touchesToSend = new Touch[touchesForThisView.size()];
					for (int i = 0; i < touchesToSend.length; i++) {
						touchesToSend[i] = (Touch) touchesForThisView
								.elementAt(i);
					}
					view.touchEvent(touchesToSend, event);
				}
	
				// now, make sure all the touches get assigned the correct view
				int n = touches.length;
				// Once delivery is done, the ScrollView is again recorded as the touched node.
				for (int i = 0; i < n; i++) {
					touches[i].setTouchedNode(this);
				}
			}else{
				getScene().setFocusedView(this);
				if (touchToSubview.size() > 0) {
					// Scrolling started: cancel the touches the subviews were
					// tracking, then restore their states.
					Hashtable oldState = new Hashtable();
	
					Enumeration e = touchToSubview.keys();
					while (e.hasMoreElements()) {
						Touch touch = (Touch) e.nextElement();
						// Real states are saved before they are forced to CANCEL and restored
						// afterwards. Subviews see a cancel, but the touches keep their actual
						// state.
						oldState.put(touch, new Integer(touch.getState()));
						touch.setStateForScrolling(TouchEvent.CANCEL);
					}
	
					TouchEvent newEvent = TouchEvent.createFakeEvent(event
							.getTimestamp(), touches, TouchEvent.CANCEL);
					Hashtable groupedTouches = new Hashtable();
	
					int count = touches.length;
					for (int i = 0; i < count; i++) {
						Touch touch = touches[i];
						// Only touches in this event that are mapped to a subview are cancelled
						// and unmapped.
						View view = viewForTouch(touch);
						if (view != null) {
							Vector thisViewsTouches = (Vector) groupedTouches
									.get(view);
							if (thisViewsTouches == null) {
								thisViewsTouches = new Vector();
								groupedTouches.put(view, thisViewsTouches);
							}
							thisViewsTouches.addElement(touch);
							setViewForTouch(null, touch);
						}
					}
	
					e = groupedTouches.keys();
					while (e.hasMoreElements()) {
						View view = (View) e.nextElement();
						Vector thisViewsTouches = (Vector) groupedTouches.get(view);
						Touch[] touchesForThisView = new Touch[thisViewsTouches.size()];
						for (int i = 0; i < touchesForThisView.length; i++) {
							touchesForThisView[i] = (Touch) thisViewsTouches.elementAt(i);
						}
	
						view.touchEvent(touchesForThisView, newEvent);
					}
	
					e = oldState.keys();
					while (e.hasMoreElements()) {
						Touch touch = (Touch) e.nextElement();
						int state = ((Integer) oldState.get(touch)).intValue();
						touch.setStateForScrolling(state);
					}
				}
			}
	
			{
				// Touches that have ended or been cancelled are removed from
				// the touchToSubview table.
				Enumeration e = touchToSubview.keys();
				Vector expiredTouches = null;
				while (e.hasMoreElements()) {
					Touch touch = (Touch) e.nextElement();
					if (touch.getState() == TouchEvent.CANCEL
							|| touch.getState() == TouchEvent.UP) {
						if (expiredTouches == null) {
							expiredTouches = new Vector();
						}
						expiredTouches.addElement(touch);
					}
				}
				if (expiredTouches != null) {
					// We can't iterate and change the keys at the same time, so
					// get the list of keys and then loop through those to remove
					// them.
					int count = expiredTouches.size();
					for (int i = 0; i < count; i++) {
						setViewForTouch(null, (Touch) expiredTouches.elementAt(i));
	
					}
				}
			}
			
			// Without clicks, every touch event is reported as handled.
			return true;
		}
	}

	public boolean trackballEvent(TrackballEvent event) {
		// Intercept the trackball move event.
		if (event.getType() == 3) {
			// When a subview is focused, the handling of the event is somewhat
			// tricky. We want to focus the next subview in the direction of the
			// trackball movement *if* the renderable area is large enough to
			// fit the current focus, the subview that's gaining focus and all
			// the space in between.

			Scene scene = getScene();
			View focus = scene.getFocusedView();
			if (focus == this) {
				return handleTrackballEvent(event);
			} else {
				Rect scrollingRect = getScrollingRect();

				// We want rect to encompass both the currently focused view and
				// the view that we want to
				// get the focus.
				View.convertRect(focus.getSuperView(), this, focus.getRect(), tempRect);
				// If the focused view lies outside both the current and target positions, focus
				// moves to the ScrollView so that scrolling can go on.
				if (!scrollingRect.doesIntersect(tempRect) && !isFocused()) {
					// Make sure the event later gets forwarded to this view
					scene.setFocusedView(this);
				}

				View next = focus.nextFocus(event);

				if (next != null && (next.isDescendentOf(this) == false)
						&& canScrollFromEvent(event)) {
					// We have a next view, but it's not a child of this one,
					// and we can scroll the scroll view, so if the view we're
					// going to is big, and we're panning around, that's not
					// allowed
					return handleTrackballEvent(event);
				}
				if (next == null) {
					return handleTrackballEvent(event);
				}

				// Check the size of the hypothetical union of the current focus
				// and the next view.
				View.convertRect(next.getSuperView(), this, next.getRect(), tempRect2);
				tempRect2.union(tempRect);
				Size rectSize = tempRect2.getSize();
				// The union is measured against the superview, which is the size of the area on
				// screen.
				Size mySize = getSuperView().getSize();

				if (rectSize.getWidth() <= mySize.getWidth()
						&& rectSize.getHeight() <= mySize.getHeight()) {
					// This view fits in the current scrolling rectangle, so
					// let's give *it* the focus immediately. Then the scroll
					// view will be focused, but its focus will be that new view
					// so when the event goes to it, it will be immediately
					// passed to that new view.

					scene.setFocusedView(next);
					return true;
				} else {
					// the view doesn't fit in the scrolling rectangle. So let
					// the event go to the scroll handling, and after the return
					// we'll focus on that new view if we're at its panned-to
					// position.
					if (handleTrackballEvent(event)) {
						// The next view might be vertically or horizontally
						// adjacent.

						boolean directionIsVertical = Math.abs(event.getDY()) > Math
								.abs(event.getDX());
						if (directionIsVertical) {
							// A page size of 1 or less on the movement axis means no focus switch
							// follows the scroll.
							if (scrollController.getPageHeight() <= 1) {
								return true;
							}
						} else {
							if (scrollController.getPageWidth() <= 1) {
								return true;
							}
						}

						// Recomputed because handleTrackballEvent may have changed the target
						// page.
						if (getScrollingRect().contains(tempRect2)) {
							// The scrolling rectangle now contains both views,
							// so switch focus.
							scene.setFocusedView(next);
						}
						return true;
					} else {
						return false;
					}
				}
			}
		}

		return handleTrackballEvent(event);
	}

	public void update(float dt) {
		scrollController.update(dt);

		// Starting a scroll takes focus. There is no scene while the view is detached.
		if (scrollController.startedScrolling() && getScene() != null) {
			getScene().setFocusedView(this);
		}
		super.update(dt);
	}

	/**
	 * A listener gets notified every time the scroll location changes.
	 */
	public interface Listener {
		/**
		 * This method is called when the visible location changes.
		 * 
		 * @param pixelX
		 *            The new location
		 * @param pixelY
		 *            The new location
		 */
		public void setScrollLocation(ScrollController controller,
				float pixelX, float pixelY);
	}

	/**
	 * A PageListener is similar to a normal scroll listener, but it only fires its
	 * setPage method when the full page number changes.
	 */
	public interface PageListener extends Listener {
		/**
		 * This method is called whenever the onscreen page changes due to a
		 * scroll.
		 */
		public void setPage(ScrollController controller, int pageX, int pageY);
	}

}
