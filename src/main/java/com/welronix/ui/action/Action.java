package com.welronix.ui.action;

/** An abstract class and is the base for all the action objects */
public abstract class Action {

  /**
   * Set by stop() and by subclasses when playback reaches the end. ActionRunner removes an action
   * once this reads true.
   */
  protected boolean isDone;

  /** Cancel this action, leaving the current state where it was. */
  public abstract void cancel();

  /**
   * Create a deep copy of this Action, or a new Action of the same type with its properties equal to the current
   * Action.
   *
   * @return The copy of the Action
   */
  public abstract Action deepCopy();

  /**
   * Perform any cleanup.
   */
  public void doFinalize() {
  }

  /**
   * Finish the action immediately, leaving the state as if it had finished playing.
   */
  public void finish() {
    // Finishing is one update that spans the whole duration. Subclasses that clamp elapsed time to
    // the duration therefore end on their final state.
    update(getDuration());
  }

  /**
   * Get the duration of the action.
   *
   * @return Duration
   */
  public abstract float getDuration();

  /**
   * Get the elapsed time of the action.
   *
   * @return Elapsed time
   */
  public abstract float getElapsed();

  /**
   * Has the object finished playing yet?
   *
   * @return Has the object finished playing?
   */
  public boolean isDone() {
    return isDone;
  }

  /**
   * Rewind the action to the beginning.
   */
  public abstract void rewind();

  /**
   * Stop the action at the current state.
   */
  public void stop() {
    isDone = true;
  }

  /**
   * Update the elapsed time.
   *
   * @param seconds The amount of time passed
   */
  public abstract void update(float seconds);

}
