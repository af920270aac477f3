package com.welronix.ui;

import com.welronix.ui.action.Action;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TouchEvent.Touch;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.util.IterableVector;

import java.util.Vector;

/**
 * The base class for any object that wants to be part of the UI system. This provides the basic hierarchical and action
 * system for UI objects. It's not intended to stand alone; most of the functionality will make sense only when used in
 * a View, which provides special rendering, etc.
 * 
 */
public abstract class Node
{
    /**
     * An abstraction for iterating over nodes. This can be used to find all nodes matching a certain pattern or
     * requirement. Check out {@link Node#iterateNodes(NodeIterator)} to see how to use this.
     */
    public interface NodeIterator
    {
        /** The return value from iterateNode() that tells the search to stop completely */
        public static final int STOP = -1;
        /** The return value from iterateNode() that tells the search to continue normally */
        public static final int CONTINUE = 0;
        /**
         * The return value from iterateNode() that tells the search to avoid going into the node's children, but
         * continue searching otherwise.
         */
        public static final int SKIP_CHILDREN = 1;

        /**
         * This should not really be called directly; it's used by {@link Node#iterateNodes(NodeIterator)} to actually
         * visit the nodes.
         * 
         * @param node The node to evaluate
         * @return One of {@link #STOP}, {@link #CONTINUE}, or {@link #SKIP_CHILDREN}.
         */
        public int iterateNode(Node node);
    }

    /**
     * A shared vector used so that we don't have to allocate a vector for each node that doesn't have children or
     * animations. Because it's shared, this vector should NEVER EVER be modified!
     */
    private static IterableVector ZERO_VECTOR = new IterableVector()
    {
        public void addElement(Object obj)
        {
            throw new UnsupportedOperationException("This vector must NOT be modified.");
        }

        public void insertElementAt(Object obj, int index)
        {
            throw new UnsupportedOperationException("This vector must NOT be modified.");
        }
    };

    /** contains checks for == equality */
    private static boolean contains(Object[] array, Object object)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == object)
                return true;
        }
        return false;
    }

    /** The parent node. The scene graph is constructed of nodes, each of which can have a parent */
    protected Node parent;

    /** The children of this node. This will be null until the first child is added */
    protected IterableVector children;

    /**
     * The children of this node that need updating. This will be a shared vector if it's empty, so don't modify the
     * vector directly! Use {@link #setChildNeedsUpdates(Node, boolean)} instead.
     */
    private IterableVector updatableChildren = ZERO_VECTOR;
    /**
     * The animations for this node. This will be a shared vector if it's empty, so don't modify the vector directly!
     * Use {@link #addAction(Action)} or {@link #removeAction(Action)}.
     */
    private Vector animations = ZERO_VECTOR;
    /** Animations that were removed while we were updating. */
    private Vector removedAnimations = null;
    /** Animations that were added while we were updating. */
    private Vector addedAnimations = null;
    /** Set to true while we are iterating over animations, which makes us (potentially) modify removedAnimations */
    private boolean animating;

    /** True if interaction is enabled for this node. */
    protected boolean interactionEnabled = true;

    /**
     * The touch (from a multi-touch environment) that we are tracking events for. This is used for nodes that don't
     * specifically handle multi-touch.
     */
    private Touch singleTouch;

    /**
     * Called by trackBallEvent() for a trackball movement event. Nodes using trackball should override this.
     * 
     * @param trackBallEvent The TrackballEvent that initiated this event
     */
    public boolean trackballMove(TrackballEvent trackBallEvent)
    {
        return false;
    }

    /**
     * Called by trackBallEvent() for a trackball click event. Nodes using trackball should override this.
     * 
     * @param trackBallEvent The TrackballEvent that initiated this event
     */
    public boolean trackballClick(TrackballEvent trackBallEvent)
    {
        return false;
    }

    /**
     * Called by trackBallEvent() for a trackball unclick event. Nodes using trackball should override this.
     * 
     * @param trackBallEvent The TrackballEvent that initiated this event
     */
    public boolean trackballUnclick(TrackballEvent trackBallEvent)
    {
        return false;
    }

    /**
     * Enqueue/dequeue animations. As with any node, we can have an action like a delay that suspends a further action
     * until the delay passes. This is also fundamental in the construction of complex animations.
     * 
     * @param action The action to enqueue
     */
    public void addAction(Action action)
    {
        if (!animating)
        {
            if (animations == ZERO_VECTOR)
            {
                if (!needsUpdates())
                    setNeedsUpdates(true);
                animations = new Vector();
            }
            animations.addElement(action);
        }
        // actions added while updating are queued and added after the update
        else
        {
            if (addedAnimations == null)
            {
                addedAnimations = new Vector();
            }
            addedAnimations.addElement(action);
        }
    }

    /**
     * Adds a single child node to the end of the array of children, adopting the child if necessary. If nodes have
     * their own updating mechanism or update method, they should override this to make sure that the child will be
     * updated.
     * 
     * <p>
     * You will probably want to call this from your implementations of the append() methods.
     * 
     * @param child The object to be added
     * @throws IllegalArgumentException if child is null
     */
    protected void addChildNode(Node child)
    {
        setupChild(child);
        children.addElement(child);
        if (child.needsUpdates())
            setChildNeedsUpdates(child, true);
    }

    /**
     * Raises a child to the highest level, putting it on top of all objects it can potentially overlap.
     * 
     * @param child The child to bring to the front
     * @return true if the child has been found and brought to the front, false otherwise
     */
    public boolean bringChildToFront(Object child)
    {
        if (children == null)
            return false;
        int index = children.indexOf(child);
        if (index >= 0)
        {
            children.removeElementAt(index);
            children.addElement(child);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Cancels ALL actions, including those of children, and removes them from our list of active actions.
     */
    public void cancelAllActions()
    {
        for (int i = 0; i < animations.size(); i++)
        {
            Action action = (Action) animations.elementAt(i);
            action.cancel();
        }
        animations.removeAllElements();
        int count = getChildrenNodes().size();
        for (int i = 0; i < count; i++)
        {
            Node n = (Node) children.elementAt(i);
            n.cancelAllActions();
        }
        if (!needsUpdates())
            setNeedsUpdates(false);
    }

    /**
     * Called by keyEvent() when the enter key is pressed. Subclasses should override this to handle enter presses;
     * otherwise, the events will be passed up the responder chain.
     * 
     * @param event The KeyEvent object that was passed along
     */
    public boolean enterPressed(KeyEvent event)
    {
        return false;
    }

    /**
     * Called by keyEvent() when the escape key is pressed. Subclasses should override this to handle escape presses;
     * otherwise, the events will be passed up the responder chain.
     * 
     * @param event The KeyEvent object that was passed along
     */
    public boolean escapePressed(KeyEvent event)
    {
        return false;
    }

    /**
     * Updates all active actions to be finished, calling all completion blocks and stopping updates to the actions.
     * Completion blocks are called exactly once, so this does not cause duplicate calls to completion blocks.
     * 
     * Note that if any of the completion blocks for this node's actions create new actions, they will still be executed
     * by this method, though any other actions are included.
     */
    public void finishActions()
    {
        Vector oldAnimations;
        do
        {
            oldAnimations = animations;
            animations = ZERO_VECTOR;
            for (int i = 0, count = oldAnimations.size(); i < count; i++)
            {
                Action action = (Action) oldAnimations.elementAt(i);
                action.finish();
            }
            // If we had any animations created while we were finishing the old ones, do them too.
        }
        while (animations != ZERO_VECTOR);
        // restore the animations vector, and remove all elements from it
        animations = oldAnimations;
        animations.removeAllElements();
        if (!needsUpdates())
            setNeedsUpdates(false);
    }

    /**
     * Updates all active actions, including those of children, to be finished, calling all completion blocks and
     * stopping updates to the actions. Completion blocks are called exactly once, so this does not cause duplicate
     * calls to completion blocks.
     * 
     * Note that if any of the completion blocks for this node's actions create new actions, they will still be executed
     * by this method, though any other actions are included.
     */
    public void finishAllActions()
    {
        finishActions();
        IterableVector.Enumerator en = getChildrenNodes().objectEnumerator();
        while (en.hasMoreElements())
        {
            Node n = (Node) en.nextElement();
            n.finishAllActions();
        }
        en.finishEnumeration();
        if (!needsUpdates())
            setNeedsUpdates(false);
    }

    /** Get the vector of children under this node. If there are no children, the vector is empty. */
    public IterableVector getChildrenNodes()
    {
        return children != null ? children : ZERO_VECTOR;
    }

    /**
     * Gets the remaining time this node is "busy" with actions. This doesn't include delays, but it does include all
     * animations.
     */
    public float getLongestRemainingActionTime()
    {
        float max = 0.0f;
        for (int i = 0; i < animations.size(); i++)
        {
            Action action = (Action) animations.elementAt(i);
            max = action.getDuration() - action.getElapsed() > max ? (action.getDuration() - action.getElapsed()) : max;
        }
        return max;
    }

    /**
     * Returns the node at the given index. This is better than calling (Node)getChildrenNodes().elementAt(index)
     * because it handles the case where there are no children without allocating a vector.
     * 
     * @param index Index of the child to return
     */
    protected Node getNodeAt(int index)
    {
        if (index < 0 || children == null || children.size() <= index)
            return null;
        return (Node) children.elementAt(index);
    }

    /** Return the number of children nodes. This is better than calling getChildrenNodes().size() */
    public int getNumberOfChildren()
    {
        return (children == null) ? 0 : children.size();
    }

    /** Get the parent node for this node. The parent is set automatically through addChildNode/insertChildNode. */
    public Node getParentNode()
    {
        return parent;
    }

    /**
     * Gets the index of the given object in our children. This object is allowed to be any object type, though it
     * should almost certainly be a Node or a descendant of Node Can be overridden by subclasses for better performance.
     */
    protected int indexOfChild(Object obj)
    {
        return children == null ? -1 : children.indexOf(obj);
    }

    /**
     * Inserts the given child at the given index in the children vector, shifting anything above the given index up by
     * one, adopting the child if necessary. Can be overridden by subclasses for better performance.
     * 
     * @param child The child to be added
     * @param index The index of the element to come into place
     * @throws ArrayIndexOutOfBoundsException if index is not between 0 and size(), inclusive
     * @throws IllegalArgumentException if child is null
     */
    protected void insertChildNode(Node child, int index)
    {
        setupChild(child);
        children.insertElementAt(child, index);
        if (child.needsUpdates())
            setChildNeedsUpdates(child, true);
    }

    /** Returns true if the receiver is a descendent of the given node */
    public boolean isDescendentOf(Node node)
    {
        return parent == node ? true : (parent != null ? parent.isDescendentOf(node) : false);
    }

    /**
     * Returns true if interaction is enabled for this node and all its parents.
     * 
     * @see #setInteractionEnabled(boolean)
     */
    public boolean isInteractionEnabled()
    {
        return (parent != null ? parent.isInteractionEnabled() && interactionEnabled : interactionEnabled);
    }

    /**
     * Iterates over the receiver's subtree, beginning with the receiver itself, calling the given iterator once on each
     * node. The NodeIterator's iterateNode() method will be called once for each node, and the return value will
     * specify how to proceed.
     * 
     * <p>
     * Here's an example showing how to get a vector of all nodes in a subtree that are views of a certain type:
     * 
     * <pre>
     * final IterableVector results = new IterableVector();
     * root.iterateNodes(new Node.NodeIterator() {
     * 	public int iterateNode(Node node)
     * 	{
     * 		if (node instanceof MyView)
     * 		{
     * 			results.addElement(node);
     * 		}
     * 		return Node.NodeIterator.CONTINUE;
     * 	}
     * });
     * </pre>
     * 
     * @param iter The NodeIterator to call
     * @return 0 if iteration should continue, or a non-zero value if it was stopped
     */
    public int iterateNodes(NodeIterator iter)
    {
        int result = iter.iterateNode(this);
        if (result != NodeIterator.CONTINUE)
        {
            // positive values are reduced by one for each level they bubble up
            if (result >= 1)
                result--;
            return result;
        }
        if (getChildrenNodes().size() > 0)
        {
            IterableVector.Enumerator childEnumerator = children.objectEnumerator();
            while (childEnumerator.hasMoreElements())
            {
                Node child = (Node) childEnumerator.nextElement();
                int bubbleUp = child.iterateNodes(iter);
                if (bubbleUp != 0)
                {
                    childEnumerator.finishEnumeration();
                    if (bubbleUp > 1)
                        bubbleUp--;
                    return bubbleUp;
                }
            }
            childEnumerator.finishEnumeration();
        }
        return 0;
    }

    /**
     * Passes the event to subclasses based on the character of the key pressed.
     * 
     * @param event The KeyEvent that initiated this event
     */
    public boolean keyEvent(KeyEvent event)
    {
        return switch (event.getCharacter())
        {
            case '\u0004' -> escapePressed(event);
            case '\n' -> enterPressed(event);
            case '\u0095' -> menuPressed(event);
            default -> false;
        };
    }

    /**
     * Lays out this node. The default implementation does nothing, but subclasses that maintain any cached layout
     * should override this.
     */
    protected void layout()
    {}

    /**
     * Called by keyEvent() when the menu key is pressed. Subclasses should override this to handle menu presses;
     * otherwise, the events will be passed up the responder chain.
     * 
     * @param event The KeyEvent object that was passed along
     */
    public boolean menuPressed(KeyEvent event)
    {
        return false;
    }

    /** Returns true if this node needs to be updated for actions or child updates. */
    protected boolean needsUpdates()
    {
        return (updatableChildren != ZERO_VECTOR || animations != ZERO_VECTOR);
    }

    /**
     * Instructs this node to relayout. The default behavior is to relayout its entire subtree. This is ok for simple
     * cases, but subclasses should override this so only needed layouts are performed.
     */
    public void relayout()
    {
        layout();
        relayoutChildren();
    }

    /**
     * Calls relayout on each child. Subclasses may want to call this from within their layout() override to relayout
     * children when the ordering or clipping of the children needs updating. This will eventually call layout on each
     * of the children in the subtree.
     */
    protected void relayoutChildren()
    {
        if (children != null)
        {
            int count = children.size();
            for (int i = 0; i < count; i++)
            {
                Node n = (Node) children.elementAt(i);
                n.relayout();
            }
        }
    }

    /** Removes the given action. The request is ignored if the action is not in our list of actions. */
    public void removeAction(Action action)
    {
        // we want to call doFinalize regardless of whether the action is
        // active
        action.doFinalize();
        if (!animating)
        {
            if (animations.removeElement(action))
            {
                if (animations.size() == 0)
                {
                    animations = ZERO_VECTOR;
                    if (!needsUpdates())
                        setNeedsUpdates(false);
                }
            }
        }
        else
        {
            if (removedAnimations == null)
            {
                removedAnimations = new Vector();
            }
            removedAnimations.addElement(action);
        }
    }

    /** Removes ALL actions from our list of animations. */
    public void removeAllActions()
    {
        if (!animating)
        {
            animations = ZERO_VECTOR;
            if (!needsUpdates())
                setNeedsUpdates(false);
        }
        else
        {
            int count = animations.size();
            if (removedAnimations == null && count > 0)
                removedAnimations = new Vector(count);
            for (int i = 0; i < count; i++)
            {
                removedAnimations.addElement(animations.elementAt(i));
                ((Action) animations.elementAt(i)).doFinalize();
            }
        }
    }

    /**
     * Removes all children may incur overhead depending on the implementation, but can be overridden to improve
     * performance.
     */
    public void removeAllChildren()
    {
        if (children != null)
        {
            int size = children.size();
            for (int i = 0; i < size; i++)
            {
                Node n = (Node) children.elementAt(i);
                n.parent = null;
            }
            children.removeAllElements();
            if (updatableChildren != null && updatableChildren.size() != 0)
            {
                updatableChildren.removeAllElements();
                if (!needsUpdates())
                    setNeedsUpdates(false);
            }
        }
    }

    /**
     * Remove a child from this node. Returns true if the child was found and removed or false if not. Subclasses
     * should override this to update things like background views.
     * 
     * @param child The child to remove.
     * @return true if the child was found and removed, false otherwise.
     */
    public boolean removeChild(Node child)
    {
        if (children != null && children.removeElement(child))
        {
            child.parent = null;
            setChildNeedsUpdates(child, false);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Remove the child at the given index. May incur overhead depending on the implementation, but can be overridden to
     * improve performance. Subclasses should override this to update things like background views. Overrides may want
     * to return right away if it is determined that this call does not affect the given index.
     * 
     * @param index The index that we want to remove at
     * @throws IndexOutOfBoundsException if index does not represent a valid child index
     */
    public void removeChildAt(int index)
    {
        Node child;
        if (children == null)
        {
            throw new IndexOutOfBoundsException("Index (" + index + ") exceeds bounds (0)");
        }
        else
        {
            child = (Node) children.elementAt(index);
            children.removeElementAt(index);
        }
        child.parent = null;
        setChildNeedsUpdates(child, false);
    }

    /** Removes this node from its parent, if it has one. */
    public void removeFromParent()
    {
        if (parent != null)
            parent.removeChild(this);
    }

    /**
     * Sets up a child for adding. This means ensuring it's not null, pulling it from its parent node if necessary, and
     * making sure the Vector exists.
     */
    private void setupChild(Node child)
    {
        if (child == null)
            throw new IllegalArgumentException("Child must NOT be null.");
        if (child.parent != null)
            child.removeFromParent();
        if (children == null)
            children = new IterableVector();
        child.parent = this;
    }

    /**
     * Lowers a child to the back, putting it behind all of its siblings.
     * 
     * @param child The child to push to the back
     * @return true if the child has been found and brought to the back, false otherwise
     */
    public boolean sendChildToBack(Object child)
    {
        if (children == null)
            return false;
        int index = children.indexOf(child);
        if (index > 0)
        {
            children.removeElementAt(index);
            children.insertElementAt(child, 0);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Note that the given child needs updates (actions or children that need updates: basically calls update()).
     */
    protected void setChildNeedsUpdates(Node child, boolean needsUpdates)
    {
        if (needsUpdates)
        {
            if (updatableChildren == ZERO_VECTOR)
            {
                boolean parentNeedsUpdates = needsUpdates();
                updatableChildren = new IterableVector();
                if (!parentNeedsUpdates)
                    setNeedsUpdates(true);
            }
            updatableChildren.addElement(child);
        }
        else
        {
            updatableChildren.removeElement(child);
            if (updatableChildren.size() == 0)
            {
                updatableChildren = ZERO_VECTOR;
                if (!needsUpdates())
                    setNeedsUpdates(false);
            }
        }
    }

    /**
     * Sets the focus node for the top level of the view hierarchy. The request is passed up to the parent.
     * 
     * @param focusedNode the View serving as the focus node or null if there is no focus node
     * @param allowFocusOverride if true, the existing focused node may be replaced. If false, this method has no effect
     *        if there already is a focusNode.
     */
    protected void setFocusedNode(Node focusedNode, boolean allowFocusOverride)
    {
        if (parent != null)
        {
            parent.setFocusedNode(focusedNode, allowFocusOverride);
        }
    }

    /**
     * Set whether interaction is enabled (touch, trackball) for this node. Subclasses may interpret the meaning of this
     * in their own way. Disabling interaction on a focused view removes the focus from its scene. If interaction is
     * disabled for a node, it is automatically disabled for all its children.
     * 
     * @see #isInteractionEnabled()
     */
    public void setInteractionEnabled(boolean enabled)
    {
        interactionEnabled = enabled;
        if (!enabled && this instanceof View)
        {
            View view = (View) this;
            if (view.isFocused() && view.getScene() != null)
            {
                view.getScene().setFocusedView(null);
            }
        }
    }

    /**
     * Note that this node needs updates (actions or children that need updates: basically calls update()).
     * 
     * @param needsUpdates true if this node needs updates, false otherwise
     */
    protected void setNeedsUpdates(boolean needsUpdates)
    {
        Node parent = getParentNode();
        if (parent != null)
        {
            parent.setChildNeedsUpdates(this, needsUpdates);
        }
    }

    public boolean touchCancel(Touch touch, TouchEvent event)
    {
        return false;
    }

    public boolean touchCancel(Touch[] touch, TouchEvent event)
    {
        return false;
    }

    /**
     * Called for a touch click event. Nodes using touch should override this.
     * 
     * @param touchEvent The TouchEvent that initiated this event
     */
    public boolean touchClick(TouchEvent touchEvent)
    {
        return false;
    }

    public boolean touchDown(Touch touch, TouchEvent event)
    {
        return false;
    }

    public boolean touchDown(Touch[] touch, TouchEvent event)
    {
        return false;
    }

    /**
     * This is the primary dispatch point for touch events.
     * 
     * <p>
     * The default implementation first calls {@link #tryMultiTouchEvent(Touch[], TouchEvent)} and returns
     * if that returns true. Otherwise, we filter the touches down to those which belong to this node and if any
     * remain, we call the touch-specific method for the single tracked touch, i.e. touchDown, touchMove, touchUp, or
     * touchCancel. The return value of this is returned.
     * <p>
     * 
     * @param allTouches The touches that this view should be handling (may be empty)
     * @param event The TouchEvent that generated this call
     * @return true if the event was handled, otherwise false.
     */
    public boolean touchEvent(Touch[] allTouches, TouchEvent event)
    {
        boolean handled = tryMultiTouchEvent(allTouches, event);
        if (!handled)
        {
            Touch currentTouch[] = event.getTouchesForNode(this);
            if ((currentTouch.length > 0 && contains(currentTouch, singleTouch))
                    || (currentTouch.length == 1 && event.getType() == 0))
            {
                switch (event.getType())
                {
                    case 3:
                        handled = touchCancel(singleTouch, event);
                        singleTouch = null;
                    break;
                    case 0:
                        // only call touchDown if we aren't already tracking a touch
                        if (singleTouch == null || !contains(currentTouch, singleTouch))
                        {
                            singleTouch = currentTouch[0];
                            handled = touchDown(singleTouch, event);
                        }
                    break;
                    case 2:
                        handled = touchMove(singleTouch, event);
                    break;
                    case 1:
                        handled = touchUp(singleTouch, event);
                        singleTouch = null;
                    break;
                }
            }
        }
        return handled;
    }

    /**
     * Sends the touch event to the multi-touch variants of touchDown, touchUp, touchMove and touchCancel.
     * 
     * @param allTouches The touches that we got from the event (i.e. all tracked touches, not just ones that this View
     *        would handle)
     * @param event The TouchEvent that generated this call
     * @return true if the event was handled
     */
    private boolean tryMultiTouchEvent(Touch[] allTouches, TouchEvent event)
    {
        switch (event.getType())
        {
            case 3:
                return touchCancel(allTouches, event);
            case 0:
                return touchDown(allTouches, event);
            case 2:
                return touchMove(allTouches, event);
            case 1:
                return touchUp(allTouches, event);
            default:
                return false;
        }
    }

    public boolean touchMove(Touch touch, TouchEvent event)
    {
        return false;
    }

    public boolean touchMove(Touch[] touch, TouchEvent event)
    {
        return false;
    }

    /**
     * Called for a touch unclick event. Nodes using touch should override this.
     * 
     * @param touchEvent The TouchEvent that initiated this event
     */
    public boolean touchUnclick(TouchEvent touchEvent)
    {
        return false;
    }

    public boolean touchUp(Touch touch, TouchEvent event)
    {
        return false;
    }

    public boolean touchUp(Touch[] touch, TouchEvent event)
    {
        return false;
    }

    /**
     * Dispatches the event to trackballClick, trackballUnclick or trackballMove based on its type.
     * 
     * @param trackballEvent The TrackballEvent that initiated this event
     */
    public boolean trackballEvent(TrackballEvent trackballEvent)
    {
        return switch (trackballEvent.getType())
        {
            case 1 -> trackballClick(trackballEvent);
            case 2 -> trackballUnclick(trackballEvent);
            case 3 -> trackballMove(trackballEvent);
            default -> false;
        };
    }

    /**
     * Updates this node's actions and then the children that need updates.
     */
    protected void update(float secondsSinceLastUpdate)
    {
        updateActions(secondsSinceLastUpdate);

        updateChildren(secondsSinceLastUpdate);
    }

    /**
     * Updates all active actions, dropping those that are done and applying any additions and removals that were made
     * during the update.
     */
    protected void updateActions(float secondsSinceLastUpdate)
    {
        if (animations != ZERO_VECTOR)
        {
            int count = animations.size();
            animating = true;
            int goodIdx = 0;
            for (int i = 0; i < count; i++)
            {
                Action action = (Action) animations.elementAt(i);
                action.update(secondsSinceLastUpdate);
                if (!action.isDone())
                {
                    animations.setElementAt(action, goodIdx);
                    goodIdx++;
                }
                else
                {
                    action.doFinalize();
                }
            }
            animations.setSize(goodIdx);
            if (removedAnimations != null)
            {
                for (int i = 0, n = removedAnimations.size(); i < n; i++)
                    animations.removeElement(removedAnimations.elementAt(i));
                removedAnimations = null;
            }
            if (addedAnimations != null)
            {
                for (int i = 0, n = addedAnimations.size(); i < n; i++)
                    animations.addElement(addedAnimations.elementAt(i));
                addedAnimations = null;
            }
            animating = false;
            if (animations.size() == 0)
            {
                animations = ZERO_VECTOR;
                if (!needsUpdates())
                    setNeedsUpdates(false);
            }
        }
    }

    /** Default implementation goes through all children that need updates and calls update on them. */
    protected void updateChildren(float secondsSinceLastUpdate)
    {
        IterableVector.Enumerator en = updatableChildren.objectEnumerator();
        while (en.hasMoreElements())
        {
            Node child = (Node) en.nextElement();
            child.update(secondsSinceLastUpdate);
        }
        en.finishEnumeration();
    }
}
