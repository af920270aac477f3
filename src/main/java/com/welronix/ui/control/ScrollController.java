/*
 * Turns touch drags and trackball rolls into a two-axis scroll position measured in pages, and
 * pushes that position to every registered Scrollable. The owner calls update with the elapsed
 * time on each frame. The touch handlers only set the down flag and the latest touch point, and
 * update turns those into beginDrag, drag and endDrag calls. When no drag is running, update
 * either lets the content coast with a decaying velocity (both page sizes 1) or animates it onto a
 * target page. All of these paths go through setScrollLocation, which squeezes positions past
 * either end of the content to half their distance before the Scrollables see them.
 */
package com.welronix.ui.control;

import com.welronix.ui.Director;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.util.MathUtilities;
import com.welronix.util.Point;

import java.util.Vector;

/**
 * Positions are floats in page units, so page 2.5 is halfway between pages 2 and 3. With the
 * default page size of 1, a page is one pixel, and pixel velocities and page velocities are the
 * same numbers.
 */
public class ScrollController {
    /**
     * Receives the scroll offset in page units, with any overscroll already halved by the
     * controller.
     */
    public interface Scrollable {
        void setScrollLocation(float currentX, float currentY);
    }

    /**
     * Starts at -1 rather than 0, so a first setScrollLocation(0, 0) still counts as a change and
     * is passed to the Scrollables.
     */
    private float currentPageX = -1;
    private float currentPageY = -1;
    private float startPageX;
    private float startPageY;
    /**
     * A size other than 1 on either axis turns on paging: update calls snapToPage instead of
     * coast, and endDrag picks target pages.
     */
    private int pageWidth = 1;
    private int pageHeight = 1;
    private int pageCountX;
    private int pageCountY;
    /**
     * Field initializers run in order, so these start at half a page and one page per second for
     * the default size of 1. setPageWidth and setPageHeight recompute them.
     */
    private float minScrollSpeedX = pageWidth / 2.0f;
    private float normalScrollSpeedX = pageWidth;
    private float minScrollSpeedY = pageHeight / 2.0f;
    private float normalScrollSpeedY = pageHeight;
    /**
     * Pages moved per trackball notch, before the doubling in changeForTrackballChange. It drops
     * to 1 once a page size above 1 is set.
     */
    private float trackballSpeedX = 4.0f;
    private float trackballSpeedY = 4.0f;
    private int targetPageX;
    private int targetPageY;
    private int startPageIndexX;
    private int startPageIndexY;

    /**
     * dragging says whether a drag is in progress, and down says whether a finger is currently
     * pressed. update drives beginDrag, drag and endDrag from the pair.
     */
    private boolean dragging;
    private boolean down;
    private int downX;
    private int downY;
    private float scrollVelocityX;
    private float scrollVelocityY;
    private boolean onSnapBackX;
    private boolean onSnapBackY;
    private boolean horizontalScrolling;
    private boolean verticalScrolling;
    private float dragTime;
    private boolean delayScrolling;
    /**
     * Set once the finger moves more than 10 pixels along an enabled axis that dominates the other
     * axis. With delayScrolling on, the content does not move until this is set.
     */
    private boolean deltaExceeded;
    /**
     * True when a new drag starts while the content is still moving, so the touch that stops the
     * motion is claimed by the controller.
     */
    boolean forceEventCapture;

    private TouchEvent.Touch trackedTouch;

    /**
     * Holds Scrollable elements, all of which receive each position change.
     */
    private Vector scrollables = new Vector();

    // dragging history:
    private int[] xHistory = new int[45];
    /**
     * A ring buffer of 45 touch samples with the drag time of each. historyIndex is the next slot
     * to write, and historyWraps says the oldest sample sits at historyIndex rather than 0.
     */
    private int[] yHistory = new int[45];
    private float[] timeHistory = new float[45];
    private int historyIndex;
    private boolean historyWraps;

    /**
     * Velocities below 33.3 pixels per second are treated as finger jitter, not as a flick.
     */
    private final static float NOISE_SCROLL_SPEED = 100.0f / 3;
    private final static int LINEAR_DECAY_FACTOR = 50;
    /**
     * While coasting, velocity loses 50 px/s every second, plus another 50 px/s for each pixel the
     * content is past its end.
     */
    private final static float EXTRA_LINEAR_DECAY_PER_PIXEL_OUT_OF_RANGE = LINEAR_DECAY_FACTOR;
    /**
     * While snapping to a page, movement driven by velocity is capped at three pages per second.
     */
    private final static float MAX_PAGE_SPEED = 3.0f;
    private int touchX;
    private int touchY;

    public ScrollController() {
    }

    public ScrollController(Scrollable scrollable) {
        addScrollable(scrollable);
        // With clicks off (a touch device), scrolling waits until the drag passes the 10 pixel
        // threshold, so a tap is not treated as a scroll.
        delayScrolling = !Director.usingClicks();
    }

    /**
     * Records the page and position where the drag started, because drag positions the content
     * relative to startPageX/Y. It also resets the history buffer and records the first sample at
     * time 0.
     */
    private void beginDrag(int x, int y) {
        startPageIndexX = getCurrentPageIndexX();
        startPageIndexY = getCurrentPageIndexY();
        startPageX = currentPageX;
        startPageY = currentPageY;
        dragging = true;
        downX = x;
        downY = y;
        dragTime = 0;
        historyIndex = 0;
        historyWraps = false;
        deltaExceeded = false;
        // A velocity sum above 1 means a coast or page animation is still running when the finger
        // lands.
        forceEventCapture = Math.abs(scrollVelocityX) + Math.abs(scrollVelocityY) > 1;

        drag(x, y, 0);
    }

    /**
     * Converts a trackball step count into a change of target page that doubles with each extra
     * notch. For example, change 3 at speed 1 gives 2^2 = 4. maxChange is the distance still left
     * to the current target; when it points the same way, it is added, so quick rolls build on
     * motion not yet finished (4 + 0.5 = 4.5).
     */
    private float changeForTrackballChange(float trackballSpeed, int change, float maxChange) {
        float dScroll = 0.0f;
        float extra;
        if (change == 0) {
            dScroll = 0.0f;
        } else if (change < 0) {
            extra = (float) MathUtilities.pow(2.0, Math.abs(change) - 1);
            if (maxChange < 0) {
                dScroll = maxChange + (-extra * trackballSpeed);
            } else {
                dScroll = -extra * trackballSpeed;
            }
        } else {
            extra = (float) MathUtilities.pow(2.0, Math.abs(change) - 1);
            if (maxChange > 0) {
                dScroll = maxChange + (extra * trackballSpeed);
            } else {
                dScroll = extra * trackballSpeed;
            }
        }

        return dScroll;
    }

    /**
     * Free inertial scroll for unpaged content, run on each axis. While snapping back, the content
     * closes 1 - 0.01^elapsed of its gap to the target, which is 99% per second. Otherwise it
     * moves by the velocity from before this frame's decay. The velocity then halves every second
     * and loses its linear decay. Past either end, the exponential factor becomes 0.5/(1+4*extra)
     * and the linear decay grows with the overscroll. When the velocity crosses zero outside the
     * range, it is clamped to 0 and snap-back to the nearest end page begins.
     */
    private void coast(float elapsed) {
        float[] scrollAmount = new float[2];
        for (int dir = 0; dir < 2; dir++) {
            float scrollVelocity;
            float currentPage;
            int pageSize;
            int pageCount;
            boolean onSnapBack;
            int targetPage;
            if (dir == 0) {
                scrollVelocity = scrollVelocityX;
                currentPage = currentPageX;
                pageSize = pageWidth;
                pageCount = pageCountX;
                onSnapBack = onSnapBackX;
                targetPage = targetPageX;
            } else {
                scrollVelocity = scrollVelocityY;
                currentPage = currentPageY;
                pageSize = pageHeight;
                pageCount = pageCountY;
                onSnapBack = onSnapBackY;
                targetPage = targetPageY;
            }
            float positionChange;

            if (onSnapBack) {
                positionChange = (targetPage - currentPage) * (float) (1 - MathUtilities.pow(0.01, elapsed));
            } else {
                positionChange = scrollVelocity / pageSize * elapsed;
                float extraDistance = 0;
                // extraDistance is the overscroll in pixels, and the snap target becomes the end
                // page that was passed.
                if (currentPage > pageCount - 1) {
                    extraDistance = (currentPage - (pageCount - 1)) * pageSize;
                    targetPage = pageCount - 1;
                } else if (currentPage < 0) {
                    extraDistance = -currentPage * pageSize;
                    targetPage = 0;
                }

                float sScrollVelocity;
                if (extraDistance > 0) {
                    sScrollVelocity = (float) MathUtilities.pow(0.5 / (1 + 4 * extraDistance), elapsed) * scrollVelocity;
                } else {
                    // In range, 200 px/s over 0.1 s becomes 200 * 0.5^0.1 ≈ 186.6, and the linear
                    // term then removes 50 * 0.1 = 5, giving about 181.6.
                    sScrollVelocity = (float) MathUtilities.pow(0.5, elapsed) * scrollVelocity;
                }
                if (sScrollVelocity > 0) {
                    scrollVelocity = sScrollVelocity
                            - (LINEAR_DECAY_FACTOR + EXTRA_LINEAR_DECAY_PER_PIXEL_OUT_OF_RANGE * extraDistance)
                            * elapsed;
                    if (scrollVelocity < 0) {
                        scrollVelocity = 0.0f;
                        if (extraDistance > 0)
                            onSnapBack = true;
                    }
                } else {
                    scrollVelocity = sScrollVelocity
                            + (LINEAR_DECAY_FACTOR + EXTRA_LINEAR_DECAY_PER_PIXEL_OUT_OF_RANGE * extraDistance)
                            * elapsed;
                    if (scrollVelocity > 0) {
                        scrollVelocity = 0.0f;
                        if (extraDistance > 0)
                            onSnapBack = true;
                    }
                }
            }
            if (dir == 0) {
                scrollVelocityX = scrollVelocity;
                onSnapBackX = onSnapBack;
                targetPageX = targetPage;
                scrollAmount[0] = positionChange;
            } else {
                scrollVelocityY = scrollVelocity;
                onSnapBackY = onSnapBack;
                targetPageY = targetPage;
                scrollAmount[1] = positionChange;
            }
        }
        // Both axes are applied together, so the Scrollables receive a single update per frame.
        setScrollLocation(currentPageX + scrollAmount[0], currentPageY + scrollAmount[1]);
    }

    /**
     * Estimates the release velocity from about the last 0.3 s of samples. It walks back from the
     * newest sample until it reaches one older than 0.3 s or the oldest one kept. The displacement
     * is older minus newer, so dragging the finger right gives a negative velocity, which matches
     * drag lowering the position when x grows.
     */
    private void computeScrollVelocity() {
        int startIndex = 0;

        if (historyWraps)
            startIndex = historyIndex;

        // The newest sample sits just before historyIndex, and it wraps to the last slot when
        // historyIndex is 0.
        int endIndex = historyIndex - 1;
        if (endIndex < 0)
            endIndex = xHistory.length - 1;

        int possibleStartIndex = endIndex;
        while ((possibleStartIndex != startIndex) && (dragTime - timeHistory[possibleStartIndex] < 0.3f)) {
            if (possibleStartIndex > 0)
                possibleStartIndex--;
            else
                possibleStartIndex = xHistory.length - 1;
        }

        startIndex = possibleStartIndex;

        float time = dragTime - timeHistory[startIndex];
        float displacementX = xHistory[startIndex] - xHistory[endIndex];
        float displacementY = yHistory[startIndex] - yHistory[endIndex];
        // With a single sample, or several at the same time, time is 0, so velocity is set to zero
        // rather than divided by zero.
        if (time == 0) {
            scrollVelocityX = scrollVelocityY = 0;
        } else {
            scrollVelocityX = displacementX / time;
            scrollVelocityY = displacementY / time;
        }
    }

    /**
     * Positions the content at the start position minus the finger's offset from the down point,
     * converted to pages. An axis with scrolling disabled gets an offset of 0. Each call appends
     * one sample to the ring buffer, overwriting the oldest once all 45 slots are full.
     */
    private void drag(int x, int y, float elapsed) {

        float dx = x - downX;
        float dy = y - downY;
        if (horizontalScrolling) {
            if (Math.abs(dx) > 10 && Math.abs(dx) > Math.abs(dy))
                deltaExceeded = true;
        } else {
            dx = 0;
        }
        if (verticalScrolling) {
            // The vertical test compares against the raw x offset, even when horizontal scrolling
            // has set dx to 0.
            if (Math.abs(dy) > 10 && Math.abs(dy) > Math.abs(x - downX))
                deltaExceeded = true;
        } else {
            dy = 0;
        }
        // Until the threshold is passed with delaying on, samples are still recorded, but the
        // content stays where it is.
        if (!delayScrolling || deltaExceeded) {
            setScrollLocation(startPageX - (dx / pageWidth), startPageY - (dy / pageHeight));
        }
        dragTime += elapsed;
        xHistory[historyIndex] = x;
        yHistory[historyIndex] = y;
        timeHistory[historyIndex] = dragTime;
        historyIndex++;
        if (historyIndex >= xHistory.length) {
            historyIndex = 0;
            historyWraps = true;
        }
    }

    /**
     * Takes a last sample at the release point and then decides how the motion continues.
     */
    private void endDrag(int x, int y, float elapsed) {
        drag(x, y, elapsed);
        dragging = false;
        boolean pagingEnabled = (pageWidth != 1 || pageHeight != 1);
        // A delayed drag that never passed the threshold is treated as a click. It keeps no
        // velocity, and when paging is on it animates back toward the target page.
        if (delayScrolling && !deltaExceeded) {
            // this must have been a click
            scrollVelocityX = scrollVelocityY = 0.0f;
            if (pagingEnabled) {
                onSnapBackX = true;
                onSnapBackY = true;
            }
        } else {
            computeScrollVelocity();
            // Paged content chooses a target page from the release velocity, one axis at a time,
            // for enabled axes only.
            if (pagingEnabled) {
                // Snap to page
                if (horizontalScrolling)
                    updatePagingVelocities(true);
                if (verticalScrolling)
                    updatePagingVelocities(false);
            } else {
                // Unpaged content coasts unless the velocity is only noise or its axis is
                // disabled.
                onSnapBackX = onSnapBackY = false;
                if (!horizontalScrolling || Math.abs(scrollVelocityX) < NOISE_SCROLL_SPEED) // 100px/3s = 33.3px/s
                    scrollVelocityX = 0.0f;

                if (!verticalScrolling || Math.abs(scrollVelocityY) < NOISE_SCROLL_SPEED) // 100px/3s = 33.3px/s
                    scrollVelocityY = 0.0f;
            }
        }
    }

    /**
     * Rounds to the nearest page and clamps to [0, pageCount - 1], so 2.6 gives 3 and 7.2 with 5
     * pages gives 4. With pageCount 0 it returns -1 for any page from -0.5 up.
     */
    private int getCurrentPageIndex(float page, int pageCount) {
        int pageIndex = (int) (page + 0.5f);
        if (pageIndex < 0) {
            pageIndex = 0;
        } else if (pageIndex >= pageCount) {
            pageIndex = pageCount - 1;
        }
        return pageIndex;
    }

    /**
     * Stores the raw position and sends a display position to the Scrollables. Past either end,
     * the overshoot is halved: with 5 pages, newX 5 shows (5 + 5 - 1) * 0.5 = 4.5, midway between
     * the last page 4 and 5, and newX -1 shows -0.5. An axis with 0 pages always shows 0.
     */
    private void setScrollLocation(float newX, float newY) {
        // Identical positions are skipped, so idle frames do not notify the Scrollables.
        if (newX != currentPageX || newY != currentPageY) {
            currentPageX = newX;
            currentPageY = newY;
            float dx;
            float dy;

            if (pageCountX == 0)
                dx = 0;
            else if (newX < 0)
                dx = newX * 0.5f;
            else if (newX > pageCountX - 1)
                dx = (pageCountX + newX - 1) * 0.5f;
            else
                dx = newX;

            if (pageCountY == 0)
                dy = 0;
            else if (newY < 0)
                dy = newY * 0.5f;
            else if (newY > pageCountY - 1)
                dy = (pageCountY + newY - 1) * 0.5f;
            else
                dy = newY;

            int size = scrollables.size();
            for (int i = 0; i < size; i++) {
                Scrollable scrollable = (Scrollable) scrollables.elementAt(i);
                scrollable.setScrollLocation(dx, dy);
            }
        }
    }

    /**
     * Advances one axis toward its target page and returns the new position without applying it.
     * Velocity is converted to pages per second and capped at MAX_PAGE_SPEED. Once the motion
     * reaches or crosses the target, which is nudged by a tiny snapDistance, the axis switches to
     * the exponential approach used for snap-back.
     */
    private float snapToPage(float elapsed, boolean horizontal) {
        float pageLocation;
        boolean onSnapBack;
        int targetPage;
        float positionChange;
        float scrollVelocity;
        int pageSize;
        if (horizontal) {
            onSnapBack = onSnapBackX;
            targetPage = targetPageX;
            pageLocation = currentPageX;
            scrollVelocity = scrollVelocityX;
            pageSize = pageWidth;
        } else {
            onSnapBack = onSnapBackY;
            targetPage = targetPageY;
            pageLocation = currentPageY;
            scrollVelocity = scrollVelocityY;
            pageSize = pageHeight;
        }
        if (onSnapBack) {
            positionChange = (targetPage - pageLocation) * (float) (1 - MathUtilities.pow(0.01, elapsed));
        } else {
            positionChange = scrollVelocity / pageSize * elapsed;

            if (positionChange > MAX_PAGE_SPEED * elapsed) {
                positionChange = MAX_PAGE_SPEED * elapsed;
            } else if (positionChange < MAX_PAGE_SPEED * -elapsed) {
                positionChange = MAX_PAGE_SPEED * -elapsed;
            }
        }
        float newLocation = pageLocation + positionChange;

        if (!onSnapBack) {
            // At 0.016 s and the capped 0.048 pages per frame, snapDistance is only about 0.00004
            // pages, so the switch happens right at the target.
            float snapDistance = positionChange * elapsed * 0.05f;
            if ((newLocation < targetPage + snapDistance && positionChange < 0)
                    || (newLocation > targetPage + snapDistance && positionChange > 0)) {
                onSnapBack = true;
            }
        }
        if (horizontal) {
            onSnapBackX = onSnapBack;
        } else {
            onSnapBackY = onSnapBack;
        }
        return newLocation;
    }

    /**
     * Both axes are computed first and then applied in a single setScrollLocation call.
     */
    private void snapToPage(float elapsed) {
        float newX = currentPageX;
        float newY = currentPageY;
        if (horizontalScrolling) {
            newX = snapToPage(elapsed, true);
        }
        if (verticalScrolling) {
            newY = snapToPage(elapsed, false);
        }

        setScrollLocation(newX, newY);
    }

    /**
     * Handler for click mode. The first down only sets down, and update then begins the drag on
     * its next call. A second down while already down restarts the drag right away. It always
     * returns true.
     */
    private boolean touchEvent(TouchEvent.Touch touch, TouchEvent event) {
        Point touchLocation = touch.getLocation();
        switch (event.getType()) {
        case 0: // down
            if (down)
                beginDrag(touchLocation.getX(), touchLocation.getY());
            else
                down = true;
            break;
        // Falls through on purpose: an up stores its location and then clears down like a cancel,
        // so the next update ends the drag at that point.
        case 1: // up
            touchX = touchLocation.getX();
            touchY = touchLocation.getY();
        case 3: // cancel
            down = false;
            return true;
        case 2: // drag
            break;
        default:
            return true;
        }
        touchX = touchLocation.getX();
        touchY = touchLocation.getY();
        return true;
    }

    /**
     * On release, picks the target page and the velocity to reach it. The page velocity is clamped
     * to ±0.5 and added before rounding, so a flick moves at most one page beyond the nearest
     * page.
     */
    private void updatePagingVelocities(boolean horizontal) {
        float currentPage;
        float minScrollSpeed;
        float normalScrollSpeed;
        int pageCount;
        int pageSize;
        int startPageIndex;
        float scrollVelocity;
        if (horizontal) {
            scrollVelocity = scrollVelocityX;
            pageSize = pageWidth;
            normalScrollSpeed = normalScrollSpeedX;
            minScrollSpeed = minScrollSpeedX;
            currentPage = currentPageX;
            pageCount = pageCountX;
            startPageIndex = startPageIndexX;
        } else {
            scrollVelocity = scrollVelocityY;
            pageSize = pageHeight;
            normalScrollSpeed = normalScrollSpeedY;
            minScrollSpeed = minScrollSpeedY;
            currentPage = currentPageY;
            pageCount = pageCountY;
            startPageIndex = startPageIndexY;
        }
        float pageVelocity = scrollVelocity / pageSize;

        if (pageVelocity > 0.5f) {
            pageVelocity = 0.5f;
        } else if (pageVelocity < -0.5f) {
            pageVelocity = -0.5f;
        }
        // For example, currentPage 2.3 with velocity 0.4 pages per second gives (int)(3.2) = 3.
        // The result is then clamped to the valid page range.
        int targetPage = (int) (currentPage + 0.5f + pageVelocity);

        if (targetPage < 0) {
            targetPage = 0;
        } else if (targetPage >= pageCount) {
            targetPage = pageCount - 1;
        }

        float newVel;
        // Moving to another page needs at least half a page per second in that direction. A
        // near-zero velocity is replaced by one page per second, and faster flicks keep their
        // speed.
        if (targetPage < startPageIndex) {
            if (Math.abs(scrollVelocity) < NOISE_SCROLL_SPEED)
                newVel = -normalScrollSpeed;
            else if (scrollVelocity > -minScrollSpeed)
                newVel = -minScrollSpeed;
            else
                newVel = scrollVelocity;
        } else if (targetPage > startPageIndex) {
            if (Math.abs(scrollVelocity) < NOISE_SCROLL_SPEED)
                newVel = normalScrollSpeed;
            else if (scrollVelocity < minScrollSpeed)
                newVel = minScrollSpeed;
            else
                newVel = scrollVelocity;
        } else {
            newVel = scrollVelocity;
        }
        // If the target is the starting page, the axis snaps back at once. Otherwise it moves by
        // velocity until snapToPage sees it cross the target.
        boolean onSnapBack = (targetPage == startPageIndex);
        if (horizontal) {
            targetPageX = targetPage;
            scrollVelocityX = newVel;
            onSnapBackX = onSnapBack;
        } else {
            targetPageY = targetPage;
            scrollVelocityY = newVel;
            onSnapBackY = onSnapBack;
        }
    }

    public void abortDrag() {
        down = dragging = false;
        scrollVelocityX = scrollVelocityY = 0;
        trackedTouch = null;
    }

    public void addScrollable(Scrollable scrollable) {
        scrollables.addElement(scrollable);
    }

    public boolean allowsHorizontalScrolling() {
        return horizontalScrolling;
    }

    public boolean allowsVerticalScrolling() {
        return verticalScrolling;
    }

    public int getCurrentPageIndexX() {
        return getCurrentPageIndex(currentPageX, pageCountX);
    }

    public int getCurrentPageIndexY() {
        return getCurrentPageIndex(currentPageY, pageCountY);
    }

    public boolean getDelaysScrolling() {
        return delayScrolling;
    }

    public int getPageCountX() {
        return pageCountX;
    }

    public int getPageCountY() {
        return pageCountY;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public boolean getSnapToPageX() {
        return !dragging && onSnapBackX;
    }

    public boolean getSnapToPageY() {
        return !dragging && onSnapBackY;
    }

    /**
     * @return the targetPageX
     */
    public int getTargetPageX() {
        return targetPageX;
    }

    /**
     * @return the targetPageY
     */
    public int getTargetPageY() {
        return targetPageY;
    }

    public float getTrackballSpeedX() {
        return trackballSpeedX;
    }

    public float getTrackballSpeedY() {
        return trackballSpeedY;
    }

    public void removeScrollable(Scrollable scrollable) {
        scrollables.removeElement(scrollable);
    }

    public void setAllowsHorizontalScrolling(boolean allowsHorizontalScrolling) {
        horizontalScrolling = allowsHorizontalScrolling;
    }

    public void setAllowsVerticalScrolling(boolean allowsVerticalScrolling) {
        verticalScrolling = allowsVerticalScrolling;
    }

    public void setCurrentPageX(float currentPageX) {
        // Shifts the drag origin by the same amount, so a drag in progress keeps following the
        // finger from the new position.
        startPageX += currentPageX - this.currentPageX;
        setScrollLocation(currentPageX, currentPageY);
    }

    public void setCurrentPageY(float currentPageY) {
        startPageY += currentPageY - this.currentPageY;
        setScrollLocation(currentPageX, currentPageY);
    }

    public void setDelaysScrolling(boolean delaysScrolling) {
        delayScrolling = delaysScrolling;
    }

    public void setPageCountX(int pageCountX) {
        this.pageCountX = pageCountX;
    }

    public void setPageCountY(int pageCountY) {
        this.pageCountY = pageCountY;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
        minScrollSpeedY = pageHeight / 2.0f;
        normalScrollSpeedY = pageHeight;
        // Trackball speed is lowered only for sizes above 1. Setting the size back to 1 leaves it
        // at 1.
        if (pageHeight > 1)
            trackballSpeedY = 1;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
        minScrollSpeedX = pageWidth / 2.0f;
        normalScrollSpeedX = pageWidth;
        if (pageWidth > 1)
            trackballSpeedX = 1;
    }

    /**
     * @param targetPageX
     *            the targetPageX to set
     */
    public void setTargetPageX(int targetPageX, boolean animate) {
        // The drag's start page index moves by the same number of pages as the target, so
        // updatePagingVelocities still compares against a matching start. When animated,
        // snapToPage moves the content there; otherwise it jumps at once.
        int dx = this.targetPageX - targetPageX;
        startPageIndexX -= dx;
        this.targetPageX = targetPageX;
        if (!animate) {
            setCurrentPageX(targetPageX);
        } else {
            onSnapBackX = true;
        }
    }

    /**
     * @param targetPageY
     *            the targetPageY to set
     */
    public void setTargetPageY(int targetPageY, boolean animate) {
        int dy = this.targetPageY - targetPageY;
        startPageIndexY -= dy;
        this.targetPageY = targetPageY;
        if (!animate) {
            setCurrentPageY(targetPageY);
        } else {
            onSnapBackY = true;
        }
    }

    public void setTrackballSpeedX(float trackballSpeedX) {
        this.trackballSpeedX = trackballSpeedX;
    }

    public void setTrackballSpeedY(float trackballSpeedY) {
        this.trackballSpeedY = trackballSpeedY;
    }

    public boolean startedScrolling() {
        return  delayScrolling && deltaExceeded;
    }

    /**
     * Touch-mode handler. It follows one touch by identity: it adopts the event's first touch when
     * none is tracked or the tracked one is not in this event. A down starts the drag at once, and
     * update then keeps it going. The return value says whether the controller claims the event: a
     * drag past the threshold, or a touch that stopped ongoing motion.
     */
    public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
        if (!Director.usingClicks()) {
            TouchEvent.Touch[] eventTouches = event.getTouches();

            boolean trackedTouchInEvent = false;
            for (int i = 0; i < eventTouches.length; i++) {
                if (trackedTouch == eventTouches[i]) {
                    trackedTouchInEvent = true;
                    break;
                }
            }

            boolean trackedTouchInTouches = false;
            for (int i = 0; i < touches.length; i++) {
                if (trackedTouch == touches[i]) {
                    trackedTouchInTouches = true;
                    break;
                }
            }

            if (trackedTouch == null || !trackedTouchInEvent) {
                trackedTouch = eventTouches == null ? null : eventTouches[0];
            } else if (!trackedTouchInTouches) {
                // The tracked touch is in the event but not among the touches passed in, so the
                // only result is whether scrolling already claimed the gesture.
                return (delayScrolling && deltaExceeded);
            }
            Point touchLocation = trackedTouch.getLocation();
            touchX = touchLocation.getX();
            touchY = touchLocation.getY();
            switch (event.getType()) {
            case 0: // down
                down = true;
                beginDrag(touchLocation.getX(), touchLocation.getY());
                break;
            case 1: // up
            case 3: // cancel
                down = false;
                trackedTouch = null;
                break;
            }
            return (delayScrolling && (deltaExceeded || forceEventCapture));
        } else {
            // In click mode, only the first touch is used.
            return touchEvent(touches[0], event);
        }
    }

    /**
     * Handles roll events only (type 3) and moves the target pages, not the position, so
     * snapToPage animates toward them. The dominant axis is chosen before clamping to [0,
     * pageCount - 1]. The event counts as handled only when that axis is enabled and its target
     * actually changed.
     */
    public boolean trackballEvent(TrackballEvent event) {
        boolean handled = false;
        if (event.getType() == 3) { // rolled
            float newTargetPageX = targetPageX;
            float maxTargetPageX = pageCountX - 1;
            float newTargetPageY = targetPageY;
            float maxTargetPageY = pageCountY - 1;

            // The pending distance to each target is passed in, so a roll in the same direction
            // adds to the travel still remaining.
            float dX = changeForTrackballChange(trackballSpeedX, event.getDX(), targetPageX - currentPageX);
            float dY = changeForTrackballChange(trackballSpeedY, event.getDY(), targetPageY - currentPageY);
            if (!horizontalScrolling)
                dX = 0;

            if (!verticalScrolling)
                dY = 0;

            boolean didVertical = (Math.abs(dY) > Math.abs(dX));

            if (newTargetPageX + dX > maxTargetPageX)
                dX = maxTargetPageX - newTargetPageX;
            else if (newTargetPageX + dX < 0)
                dX = -newTargetPageX;

            if (newTargetPageY + dY > maxTargetPageY)
                dY = maxTargetPageY - newTargetPageY;
            else if (newTargetPageY + dY < 0)
                dY = -newTargetPageY;

            newTargetPageX += dX;
            newTargetPageY += dY;

            setTargetPageX(MathUtilities.round(newTargetPageX), true);
            setTargetPageY(MathUtilities.round(newTargetPageY), true);
            if (didVertical) {
                if (verticalScrolling && dY != 0)
                    handled = true;
            } else {
                if (horizontalScrolling && dX != 0)
                    handled = true;
            }
        }
        return handled;
    }

    /**
     * Call once per frame with elapsed time in seconds. The touch flags move the drag through
     * begin, continue and end. With no drag and no finger down, the content coasts if both page
     * sizes are 1, and otherwise moves toward its target page.
     */
    public void update(float elapsed) {
        if (down && !dragging) {
            beginDrag(touchX, touchY);
        } else if (down && dragging) {
            drag(touchX, touchY, elapsed);
        } else if (!down && dragging) {
            endDrag(touchX, touchY, elapsed);
        } else if (!dragging) {
            if (pageWidth == 1 && pageHeight == 1)
                coast(elapsed);
            else
                snapToPage(elapsed);
        }
    }
}
