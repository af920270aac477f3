/*
 * Runs a Runnable once as a zero-duration step; copies share the same Runnable instead of cloning
 * it.
 */
package com.welronix.ui.action;

public class CallFunctionAction extends CommonAction {
    private Runnable runnable;

    public CallFunctionAction(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public Action deepCopy() {
        return new CallFunctionAction(runnable);
    }

    @Override
    protected void doAction() {
        runnable.run();
    }

}
