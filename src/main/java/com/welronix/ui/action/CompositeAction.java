/*
 * Runs several actions side by side as one action whose duration is that of the longest child.
 * Each update adds the time to a shared elapsed total, advances the children still inside their
 * duration and finishes those whose duration has passed. The composite is done on the first tick
 * where every child was finished. cancel, stop, finish and rewind are forwarded to every child.
 */
package com.welronix.ui.action;

import java.util.Vector;

/** Composite action that allows several actions to be run at the same time. */
public class CompositeAction extends Action {

  public Vector actions;
  private float elapsed;
  private float duration;

  public CompositeAction(Action one, Action two) {
    actions = new Vector();
    actions.addElement(one);
    actions.addElement(two);
    duration = Math.max(one.getDuration(), two.getDuration());
  }

  public CompositeAction(Action one, Action two, Action three) {
    actions = new Vector();
    actions.addElement(one);
    actions.addElement(two);
    actions.addElement(three);
    duration = Math.max(one.getDuration(), Math.max(two.getDuration(), three.getDuration()));
  }

  public CompositeAction(Vector actions) {
    // The given Vector is stored itself, and duration is fixed here, so children added later do
    // not extend it.
    this.actions = actions;
    duration = 0;
    for (int i = 0; i < actions.size(); i++) {
      Action action = (Action) actions.elementAt(i);
      if (duration < action.getDuration()) {
        duration = action.getDuration();
      }
    }
  }

  public CompositeAction(Action[] actions) {
    this.actions = new Vector(actions.length);
    for (int i = 0; i < actions.length; i++) {
      Action action = actions[i];
      this.actions.addElement(action);
      duration = Math.max(duration, action.getDuration());
    }
  }

  @Override
  public void cancel() {
    for (int i = 0; i < actions.size(); i++) {
      ((Action) actions.elementAt(i)).cancel();
    }
    isDone = true;
  }

  public Action deepCopy() {
    Vector copyActions = new Vector();
    for (int i = 0, size = actions.size(); i < size; i++) {
      copyActions.addElement(((Action) actions.elementAt(i)).deepCopy());
    }
    // The copy starts with zero elapsed and is not done, and it recomputes duration from the
    // copied children.
    return new CompositeAction(copyActions);
  }

  public void finish() {
    if (!isDone) {
      for (int i = 0; i < actions.size(); i++) {
        ((Action) actions.elementAt(i)).finish();
      }
      isDone = true;
    }
  }

  public float getDuration() {
    return duration;
  }

  public float getElapsed() {
    return elapsed;
  }

  public void rewind() {
    for (int i = 0; i < actions.size(); i++) {
      ((Action) actions.elementAt(i)).rewind();
    }
    elapsed = 0;
    isDone = false;
  }

  @Override
  public void stop() {
    super.stop();
    for (int i = 0; i < actions.size(); i++) {
      ((Action) actions.elementAt(i)).stop();
    }
  }

  public void update(float dt) {
    if (!isDone) {
      elapsed += dt;
      // Any child that still needs updating clears this below. For example, with children of 1 and
      // 2 seconds and ticks of 0.6, the first child is finished at elapsed 1.2 and the composite
      // at 2.4, when elapsed is clamped to 2.
      isDone = true;

      for (int i = 0; i < actions.size(); i++) {
        Action action = (Action) actions.elementAt(i);

        // The comparison is strictly greater, so a child whose duration equals elapsed is updated
        // once more, and children that ended earlier get finish again on each later tick.
        if (elapsed > action.getDuration()) {
          action.finish();
        } else {
          action.update(dt);
          isDone = false;
        }
      }

      if (elapsed > duration) {
        elapsed = duration;
      }

    }
  }
}
