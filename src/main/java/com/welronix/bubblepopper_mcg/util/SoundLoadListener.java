/*
 * Load-complete callback for the shared SoundPool: it finds the effect by sample ID in the table
 * given through setSoundAssignments, marks it loaded and wakes the thread waiting in
 * SoundEffect.load. The table must be set before the pool calls back, because the lookup locks on
 * it.
 */
package com.welronix.bubblepopper_mcg.util;

import android.media.SoundPool;

import java.util.Hashtable;

class SoundLoadListener implements SoundPool.OnLoadCompleteListener, Sound.SoundEffect.SoundLoadListenerInterface{
    
    Hashtable<Integer, Sound.SoundEffect> soundAssignments;
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
    {
        Sound.SoundEffect effect;
        synchronized(soundAssignments){  //Lock here or we might have a race condition with the initial insert
            effect = soundAssignments.get(sampleId);
        }
        // Logged when the sample ID has no entry in the table.
        if(effect == null){
            System.err.println("Unable to get sound id: " + sampleId);
        }
        else
        {
            synchronized(effect){
                effect.loaded = true;
                effect.notifyAll();
            }
        }
        
    }
    
    @Override
    public void setSoundAssignments(Hashtable<Integer, Sound.SoundEffect> soundAssignments)
    {
        this.soundAssignments = soundAssignments;
    }
    
}
