/*
 * Provides instant actions that each perform one side effect and report no duration. update and
 * finish both lead to doAction, guarded by isDone so that the effect happens once until rewind.
 * cancel only marks the action done and skips the effect. The nested classes each supply doAction:
 * a scene push or pop, a menu push, interaction or visibility changes, and removal from the
 * parent.
 */
package com.welronix.ui.action;

import com.welronix.ui.AbstractRenderableNode;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Scene;
import com.welronix.ui.control.Menu;
import com.welronix.ui.transition.Transition;

/**
 * Miscellaneous actions to perform small tasks in a sequence of animations.
 */
public abstract class CommonAction extends Action {

    @Override
    public void cancel() {
        // Because stop sets isDone, a later finish or update will not run doAction either.
        stop();
    }

    protected abstract void doAction();

    @Override
    public void finish() {
        // The guard makes repeated calls harmless; CompositeAction calls finish again on children
        // that have already ended.
        if (!isDone) {
            isDone = true;
            doAction();
        }
    }

    @Override
    public float getDuration() {
        // A duration of 0 lets a sequential ActionRunner run this action even on a tick of zero
        // seconds, and the remaining time passes unchanged to the next action.
        return 0;
    }

    @Override
    public float getElapsed() {
        return 0;
    }

    @Override
    public void rewind() {
        isDone = false;
    }

    @Override
    public void update(float dt) {
        // The time step is ignored; the first update performs the action.
        finish(); // do the action.
    }

    public static class PushPopSceneAction extends CommonAction {
        private Scene newScene;

        private Transition transition;

        public PushPopSceneAction() {
        }

        public PushPopSceneAction(Scene newScene) {
            this.newScene = newScene;
            this.transition = null;
        }

        public PushPopSceneAction(Scene newScene, Transition transition) {
            this.newScene = newScene;
            this.transition = transition;
        }

        public PushPopSceneAction(Transition transition) {
            this.transition = transition;
        }

        @Override
        public Action deepCopy() {
            // Copies share the same scene and transition objects.
            return new PushPopSceneAction(newScene, transition);
        }

        @Override
        protected void doAction() {
            // A null scene, as left by the no-argument and transition-only constructors, pops the
            // current scene instead of pushing one.
            if (newScene != null) {
                Director.pushScene(newScene, transition);
            } else {
                Director.popScene(transition);
            }
        }
    }

    /**
     * Pushes the given menu onto its parent.
     */
    public static class PushMenuAction extends CommonAction {
        private Menu menu;

        private boolean animated;

        public PushMenuAction(Menu menu, boolean animated) {
            this.menu = menu;
            this.animated = animated;
        }

        @Override
        public Action deepCopy() {
            return new PushMenuAction(menu, animated);
        }

        @Override
        protected void doAction() {
            // The menu's parent must be set by the time this runs, not by the time the action is
            // built.
            menu.parent.pushMenu(menu, animated);
        }
    }

    /**
     * Change whether a node's interaction is enabled.
     */
    public static class ChangeEnabledAction extends CommonAction {
        /**
         * These mode codes are stored in actionType. FLIP reads the node's state when the action
         * runs, not when it is built.
         */
        private static final byte DISABLE_INTERACTION = 0;

        private static final byte ENABLE_INTERACTION = 1;

        private static final byte FLIP_INTERACTION = 2;

        private Node node;

        private byte actionType;

        /**
         * Flips interaction.
         */
        public ChangeEnabledAction(Node node) {
            this.node = node;
            actionType = FLIP_INTERACTION;
        }

        public ChangeEnabledAction(Node node, boolean enabled) {
            this.node = node;
            actionType = enabled ? ENABLE_INTERACTION : DISABLE_INTERACTION;
        }

        @Override
        public Action deepCopy() {
            // The copy is built with the flip constructor and then given the original mode, since
            // no constructor takes the mode code directly.
            ChangeEnabledAction action = new ChangeEnabledAction(node);
            action.actionType = actionType;
            return action;
        }

        @Override
        protected void doAction() {
            switch (actionType) {
                case DISABLE_INTERACTION:
                    node.setInteractionEnabled(false);
                    break;
                case ENABLE_INTERACTION:
                    node.setInteractionEnabled(true);
                    break;
                case FLIP_INTERACTION:
                    // For example, a node that is enabled at run time becomes disabled, whatever
                    // its state was when the action was created.
                    node.setInteractionEnabled(!node.isInteractionEnabled());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Make a node invisible or visible.
     */
    public static class ChangeVisibilityAction extends CommonAction {
        private static final byte DISABLE_VISIBILITY = 0;

        private static final byte ENABLE_VISIBILITY = 1;

        private static final byte FLIP_VISIBILITY = 2;

        private AbstractRenderableNode node;

        private byte actionType;

        /**
         * Flips visibility.
         */
        public ChangeVisibilityAction(AbstractRenderableNode node) {
            this.node = node;
            actionType = FLIP_VISIBILITY;
        }

        public ChangeVisibilityAction(AbstractRenderableNode node, boolean visible) {
            this.node = node;
            actionType = visible ? ENABLE_VISIBILITY : DISABLE_VISIBILITY;
        }

        @Override
        public Action deepCopy() {
            // This follows the same pattern as ChangeEnabledAction: the flip constructor, then the
            // mode is copied over.
            ChangeVisibilityAction action = new ChangeVisibilityAction(node);
            action.actionType = actionType;
            return action;
        }

        @Override
        protected void doAction() {
            switch (actionType) {
                case DISABLE_VISIBILITY:
                    node.setVisible(false);
                    break;
                case ENABLE_VISIBILITY:
                    node.setVisible(true);
                    break;
                case FLIP_VISIBILITY:
                    node.setVisible(!node.isVisible());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Removes a node from its position in the tree hierarchy.
     */
    public static class RemoveFromParentAction extends CommonAction {
        private Node node;

        public RemoveFromParentAction(Node node) {
            this.node = node;
        }

        @Override
        public Action deepCopy() {
            return new RemoveFromParentAction(node);
        }

        @Override
        protected void doAction() {
            node.removeFromParent();
        }
    }

}
