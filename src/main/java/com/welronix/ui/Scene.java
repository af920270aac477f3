package com.welronix.ui;

import com.welronix.system.AnchorAlignment;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.Sprite;
import com.welronix.ui.scene.SceneDelegate;
import com.welronix.util.IterableVector;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class Scene extends View {

    private IterableVector delegates = new IterableVector();
    private View focusedView;
    private Sprite bgSprite;
    protected String backgroundImageName;
    protected Point backgroundImageOffset; // offset to the point that we anchor the image to
    protected int backgroundImageAnchor;
    private Point.Int tempPoint = new Point.Int(0, 0);

    protected int clearBits = GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT;

    protected final String style;

    public Scene()
    {
        this(null);
    }

    public Scene(String style)
    {
        super();
        this.style = style;
        setRect(0, 0, Director.screenSize.width, Director.screenSize.height);
        setupNode();
    }

    private boolean delegateTouchEvent(TouchEvent.Touch[] touches, TouchEvent event)
    {
        boolean result = false;
        IterableVector.Enumerator e = delegates.reverseObjectEnumerator();
        while (e.hasMoreElements()) {
            SceneDelegate d = (SceneDelegate) e.nextElement();
            if (d.touchEvent(this, touches, event)) {
                result = true;
                break;
            }
        }
        e.finishEnumeration();
        return result;
    }

    private boolean delegateUnhandledTouchEvent(TouchEvent.Touch[] touches, TouchEvent event)
    {
        boolean result = false;
        IterableVector.Enumerator e = delegates.reverseObjectEnumerator();
        while (e.hasMoreElements()) {
            SceneDelegate d = (SceneDelegate) e.nextElement();
            if (d.unhandledTouchEvent(this, touches, event)) {
                result = true;
                break;
            }
        }
        e.finishEnumeration();
        return result;
    }

    private void queueTouch(Hashtable viewToVectorMap, TouchEvent.Touch touch, View v)
    {
        Vector dest = (Vector) viewToVectorMap.get(v);

        if (dest == null) {
            dest = new Vector();
            viewToVectorMap.put(v, dest);
        }
        dest.addElement(touch);
    }

    private Vector sendTouches(Hashtable viewToVectorMap, TouchEvent event)
    {
        Enumeration e = viewToVectorMap.keys();
        Vector unhandledTouches = null;
        while (e.hasMoreElements()) {
            View v = (View) e.nextElement();
            Vector touches = (Vector) viewToVectorMap.get(v);
            TouchEvent.Touch[] t = new TouchEvent.Touch[touches.size()];
            touches.copyInto(t);
            boolean handled = v.touchEvent(t, event);
            if (!handled) {
                if (unhandledTouches == null) {
                    unhandledTouches = new Vector();
                }
                for (int i = 0; i < t.length; i++) {
                    unhandledTouches.addElement(t[i]);
                }
            }
        }
        return unhandledTouches;
    }

    private boolean sendUnhandledTrackballEvent(TrackballEvent event)
    {
        boolean result = false;
        IterableVector.Enumerator e = delegates.reverseObjectEnumerator();
        while (e.hasMoreElements()) {
            SceneDelegate d = (SceneDelegate) e.nextElement();
            if (d.unhandledTrackballEvent(this, event)) {
                result = true;
                break;
            }
        }
        e.finishEnumeration();
        return result;
    }

    private void setupNode()
    {
        LayoutDictionary globalDict = Layout.getDefaultProperties().getChildDictionary(style, false);
        LayoutDictionary styleDict = Layout.getDefaultProperties().getChildDictionary("ui.Scene", true);
        LayoutDictionary properties = styleDict.getMergedDictionary(globalDict);

        backgroundImageName = properties.getString("backgroundImageName");
        backgroundImageOffset = properties.getPoint("backgroundImageOffset", 0, 0);
        backgroundImageAnchor = properties.getAlignment("backgroundImageAnchor");

        if (backgroundImageName != null) {
            TextureImage bgImage = (TextureImage) Image.getImage(backgroundImageName);
            Point position = AnchorAlignment.align(new Size.Int(bgImage.getWidth(), bgImage.getHeight()), getSize(),
                    backgroundImageAnchor);
            position.offset(backgroundImageOffset);
            Texture2D bgTexture = bgImage.getTexture();
            if (bgImage.getWidth() == getWidth() && bgImage.getHeight() == getHeight() && position.getX() == 0
                    && position.getY() == 0 && bgImage.getX() == 0 && bgImage.getY() == 0
                    && bgTexture.getWidth() == getWidth() && bgTexture.getHeight() == getHeight()) {
                // Looks like the background image is the same as our size. Use it as our
                // texture.
                texture = bgTexture;
                if (bgSprite != null) {
                    removeChild(bgSprite);
                    bgSprite = null;
                }
            }
            else {
                if (bgSprite == null) {
                    bgSprite = new Sprite();
                    insertChild(bgSprite, 0);
                }
                bgSprite.setPosition(position);
                bgSprite.setImage(bgImage);
            }
        }
        else if (bgSprite != null) {
            removeChild(bgSprite);
            bgSprite = null;
        }
    }

    private boolean shouldProcessTouchEvent(TouchEvent.Touch[] touches, TouchEvent event)
    {
        if (event.getType() == 1) {
            for (int i = 0; i < touches.length; i++) {
                if (touches[i].getTouchedNode() != null) {
                    // A touch that is already tracking a node is still delivered.
                    return true;
                }
            }
        }
        return isInteractionEnabled();
    }

    public void addDelegate(SceneDelegate d)
    {
        delegates.addElement(d);
    }

    protected void becomeKey()
    {
        // nothing
    }

    public void bringDelegateToTop(SceneDelegate d)
    {
        if (delegates.removeElement(d)) {
            delegates.addElement(d);
        }
    }

    @Override
    public void doRender(GL10 gl)
    {
        if ((clearBits & GL10.GL_COLOR_BUFFER_BIT) != 0) {
            RGBAColor bgColor = getBackgroundColor();
            gl.glClearColor(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), 0);
        }
        if (clearBits != 0) {
            gl.glClear(clearBits);
        }
        super.doRender(gl);
    }

    @Override
    public RGBAColor getBackgroundColor()
    {
        RGBAColor bgColor = super.getBackgroundColor();
        if (bgColor == null) {
            bgColor = RGBAColor.getBlackColor();
        }
        return bgColor;
    }

    public Vector getDelegates()
    {
        return delegates;
    }

    public View getFocusedView()
    {
        return focusedView;
    }

    @Override
    public boolean keyEvent(KeyEvent event)
    {
        if (!isInteractionEnabled()) {
            return false;
        }
        if (super.keyEvent(event)) {
            return true;
        }
        IterableVector.Enumerator e = delegates.reverseObjectEnumerator();
        while (e.hasMoreElements()) {
            if (((SceneDelegate) e.nextElement()).keyEvent(this, event)) {
                e.finishEnumeration();
                return true;
            }
        }
        e.finishEnumeration();

        View temp = focusedView;
        while (temp != null && temp != this) {
            if (temp.isInteractionEnabled() && temp.keyEvent(event)) {
                return true;
            }
            temp = temp.getSuperView();
        }

        // Try again with the unhandled messages
        e = delegates.reverseObjectEnumerator();
        while (e.hasMoreElements()) {
            SceneDelegate d = (SceneDelegate) e.nextElement();
            if (d.unhandledKeyEvent(this, event)) {
                e.finishEnumeration();
                return true;
            }
        }
        e.finishEnumeration();

        if (event.getCharacter() == '\u0004') {
            return popScene();
        }
        else if (event.getCharacter() == '\n') {
            boolean result = trackballEvent(new TrackballEvent(1, event.getTimestamp(),
                    16384, 0, 0));
            result |= trackballEvent(new TrackballEvent(2, event.getTimestamp(),
                    16384, 0, 0));
            return result;
        }
        return false;
    }

    @Override
    protected void layout()
    {
        super.layout();

        setupNode();
    }

    public void pause()
    {
    // nothing
    }

    protected boolean popScene()
    {
        Director.popScene();
        return true;
    }

    protected void processRemovedTouchedNodes(TouchEvent.Touch[] touches, TouchEvent event)
    {
        for (int i = 0; i < touches.length; i++) {
            Node touchedNode = touches[i].getTouchedNode();
            if (touchedNode != null && !touchedNode.isDescendentOf(this)) {
                View touchedView = (View) touchedNode;
                if (touchedView == focusedView || touchedView.isFocused()) {
                    touchedView.setFocusedInternal(false);
                    focusedView = null;
                }
                touches[i].setTouchedNode(null);
            }
        }
    }

    @Override
    public void relayout()
    {
        super.relayout();
    }

    public boolean removeDelegate(SceneDelegate d)
    {
        return delegates.removeElement(d);
    }

    @Override
    public void render(GL10 gl)
    {
        nextUID = -1;
        super.render(gl);
    }

    protected void resignKey()
    {
        // When a scene isn't the key scene, forget the focused view
        setFocusedView(null);
    }

    public void resume()
    {
    // nothing
    }

    public void sceneDidAppear(boolean animated)
    {
    // nothing
    }

    public void sceneDidDisappear(boolean animated)
    {
    // nothing
    }

    public void sceneWillAppear(boolean animated)
    {
    // nothing
    }

    public void sceneWillDisappear(boolean animated)
    {
    // nothing
    }

    @Override
    public boolean sendChildToBack(View v)
    {
        if (children == null) {
            return false;
        }
        int index = children.indexOf(v);
        if (index > 0) {
            children.removeElementAt(index);
            if (bgSprite != null) {
                children.insertElementAt(v, 1);
            }
            else {
                children.insertElementAt(v, 0);
            }
            return true;
        }
        return false;
    }

    public void sendDelegateToBottom(SceneDelegate d)
    {
        if (delegates.removeElement(d)) {
            delegates.insertElementAt(d, 0);
        }
    }

    public boolean setFocusedView(View view)
    {
        if (view == focusedView) {
            return false;
        }
        if (view != null && !view.isFocusable()) {
            return false;
        }
        if (view != null && !view.canAcceptFocus()) {
            return false;
        }
        if (focusedView != null && !focusedView.canResignFocus()) {
            return false;
        }
        View oldFocus = focusedView;
        focusedView = view;
        if (oldFocus != null) {
            oldFocus.setFocusedInternal(false);
        }
        if (focusedView != null) {
            focusedView.setFocusedInternal(true);
        }
        return true;
    }

    @Override
    public void setRect(float x, float y, float width, float height)
    {
        setClippingEnabled(x != 0 || y != 0);
        super.setRect(x, y, width, height);
    }

    @Override
    public void setRect(int x, int y, int width, int height)
    {
        setClippingEnabled(x != 0 || y != 0);
        super.setRect(x, y, width, height);
    }

    @Override
    public void setRect(Rect r)
    {
        setClippingEnabled(r.getX() != 0 || r.getY() != 0);
        super.setRect(r);
    }

    public boolean swapDelegate(SceneDelegate removeMe, SceneDelegate newDelegate)
    {
        int index = delegates.indexOf(removeMe);
        if (index == -1) {
            return false;
        }
        else {
            delegates.setElementAt(newDelegate, index);
            return true;
        }
    }

    @Override
    public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event)
    {
        if (!shouldProcessTouchEvent(touches, event)) {
            return false;
        }
        if (super.touchEvent(touches, event)) {
            return true;
        }
        if (delegateTouchEvent(touches, event)) {
            return true;
        }

        processRemovedTouchedNodes(touches, event);

        int eventType = event.getType();
        Hashtable touchesTaken = new Hashtable();

        int xOrigin = getX() - (int) (getAnchorPoint().getXf() * getWidth());
        int yOrigin = getY() - (int) (getAnchorPoint().getYf() * getHeight());

        Vector unhandledTouches = null;
        for (int i = 0; i < touches.length; i++) {
            View dest = (View) touches[i].getTouchedNode();
            if (eventType == 0 || dest == null) {
                if (eventType != 1 && eventType != 3) {
                    Point touchPoint = touches[i].getLocation();
                    dest = hitTest(touchPoint.getX() - xOrigin, touchPoint.getY() - yOrigin);
                    if (dest != null && dest != this) {
                        touches[i].setTouchedNode(dest);
                        queueTouch(touchesTaken, touches[i], dest);
                        continue;
                    }
                }
                if (unhandledTouches == null) {
                    unhandledTouches = new Vector();
                }
                unhandledTouches.addElement(touches[i]);
            }
            else {
                queueTouch(touchesTaken, touches[i], dest);
            }
        }
        Vector unhandledAfterSending = sendTouches(touchesTaken, event);
        if (unhandledTouches != null) {
            if (unhandledAfterSending != null) {
                int size = unhandledAfterSending.size();
                for (int i = 0; i < size; i++) {
                    unhandledTouches.addElement(unhandledAfterSending.elementAt(i));
                }
            }
            unhandledAfterSending = unhandledTouches;
        }
        if (unhandledAfterSending != null) {
            TouchEvent.Touch[] unhandled = new TouchEvent.Touch[unhandledAfterSending.size()];
            unhandledAfterSending.copyInto(unhandled);
            return delegateUnhandledTouchEvent(unhandled, event) ? true : unhandled.length < touches.length;
        }
        else {
            return true;
        }
    }

    @Override
    public boolean trackballEvent(TrackballEvent event)
    {
        if (!isInteractionEnabled()
                && !(event.getType() == 2 && focusedView != null)) {
            return false;
        }
        if (super.trackballEvent(event)) {
            return true;
        }

        IterableVector.Enumerator e = delegates.reverseObjectEnumerator();
        while (e.hasMoreElements()) {
            if (((SceneDelegate) e.nextElement()).trackballEvent(this, event)) {
                e.finishEnumeration();
                return true;
            }
        }
        e.finishEnumeration();

        if (focusedView != null && !focusedView.isDescendentOf(this)) {
            setFocusedView(null);
        }

        View temp = focusedView;
        while (temp != null && temp != this) {
            if (temp.isInteractionEnabled() && temp.trackballEvent(event)) {
                return true;
            }
            temp = temp.getSuperView();
        }

        if (focusedView == null) {
            View v = findFocusableChild();
            if (v != null) {
                Point destPoint = View.convertPoint(v, this, Point.POINT_ZERO, tempPoint);
                Rect r = Rect.clone(v.getRect());
                r.setPosition(destPoint);
                if (getRect().doesIntersect(r)) {
                    setFocusedView(v);
                    return true;
                }
            }
        }
        else {
            if (event.getType() == 3) {
                View v = focusedView.nextFocus(event);
                if (v != null && v.isInteractionEnabled() && v.isDescendentOf(this)) {
                    setFocusedView(v);
                    return true;
                }
            }
        }
        return sendUnhandledTrackballEvent(event);
    }

    @Override
    protected void update(float dt)
    {
        IterableVector.Enumerator e = delegates.objectEnumerator();
        while (e.hasMoreElements()) {
            ((SceneDelegate) e.nextElement()).update(this, dt);
        }
        e.finishEnumeration();

        updateChildren(dt);
        updateActions(dt);
    }

}
