package com.welronix.system.saving.ordered;

import com.welronix.system.saving.StateSaverException;

/**
 * <code>OrderedSavable</code> objects can be saved using an <code>OrderedStateSaver</code>.
 */

public interface OrderedSavable {
    /**
     * Restores its state from the information available in the <code>OrderedStateLoader</code>.
     */
    public void initWithStateLoader(OrderedStateLoader stateLoader) throws StateSaverException;

    /**
     * Saves its state to the <code>OrderedStateSaver</code>.
     */
    public void saveState(OrderedStateSaver stateSaver);
}
