package com.welronix.system.saving.propertylist;

import com.welronix.system.saving.StateSaverException;

/**
 * <code>PLSavable</code> objects can be saved using an <code>PLStateSaver</code>.
 */

public interface PLSavable {
    /**
     * Restores its state from the information available in the <code>PLStateLoader</code>.
     */
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException;

    /**
     * Saves its state to the <code>PLStateSaver</code>.
     */
    public void saveState(PLStateSaver stateSaver);
}
