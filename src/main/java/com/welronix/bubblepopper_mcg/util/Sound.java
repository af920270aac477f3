/*
 * Sound playback facade that caches one Sound per remapped resource name and picks a backend by
 * length. getSoundNamed measures each raw resource with a MediaPlayer. A resource lasting 5
 * seconds or more is kept as a LongSound; a shorter one has its player released and becomes a
 * SoundEffect played through one shared SoundPool. Switches for sound, music and vibration are
 * read from Preferences when the class loads and are written back whenever they change. A single
 * music slot plays only while it is set, playMusic has been called and music is enabled, and the
 * pause and resume hooks registered with Director pause whatever is playing and later resume
 * exactly that set.
 */
package com.welronix.bubblepopper_mcg.util;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 Note: This will only support one instance of music at a time. You should stop
 any other music before starting any other music.
 */
public abstract class Sound {
    /**
     * Overwritten from preferences by the static initializer, so this initial false does not last
     * past class loading.
     */
    private static boolean masterSoundsEnabled = false;
    private static boolean vibrateEnabled = true;
    private static boolean musicEnabled = true;
    /**
     * Blocks new play calls and the no-argument vibrate; sounds already playing are not stopped.
     */
    public static boolean preventNewSoundsAndVibration = false;

    /**
     * Set by playMusic and cleared by stopMusic; it records that music is wanted, separately from
     * whether music is enabled.
     */
    static private boolean playingMusic;
    
    protected boolean loops;
    protected int priority;

    /**
     * Snapshot taken by pauseAllSounds; null when nothing is waiting to be resumed.
     */
    static private Vector <Sound> resumeOnResume;
    
    public static void pauseAllSounds() {
        // The list is taken before pausing because paused sounds stop reporting isPlaying and
        // could not be found afterwards.
        resumeOnResume = Sound.getPlayingSounds();
        if (resumeOnResume != null) {
            int count = resumeOnResume.size();
            for (int i = 0; i < count; i++) {
                Sound sound = resumeOnResume.elementAt(i);
                sound.pause();
            }
        }
    }

    public static void resumeAllSounds() {
        if (resumeOnResume != null) {
            int count = resumeOnResume.size();
            for (int i = 0; i < count; i++) {
                Sound sound = resumeOnResume.elementAt(i);
                sound.resume();
            }
        }
        // Cleared so that a second resume without a pause in between does nothing.
        resumeOnResume = null;
    }

    static {
        Preferences prefs = Preferences.getSharedPreferences();
        prefs.setDefault("soundVolume", 0.8);
        prefs.setDefault("musicVolume", 1);
        // The stored keys are negated, so true in "soundDisabled" turns sounds off.
        masterSoundsEnabled = !prefs.getBoolean("soundDisabled");
        vibrateEnabled = !prefs.getBoolean("vibrateDisabled");
        musicEnabled = !prefs.getBoolean("musicDisabled");
        
        // Maps requested names to actual file names; getSoundNamed resolves every name through it.
        soundNames = Layout.getUniversalFileMap();
        // These hooks tie pausing and resuming of sounds to the renderer's pause and resume.
        Director.runBeforeRenderPause(new Runnable() {
            public void run() {
                Sound.pauseAllSounds();
            }
        });
        Director.runBeforeRenderResume(new Runnable() {
            public void run() {
                Sound.resumeAllSounds();
            }
        });
    }
    
    /**
     * Volume hook; both backends apply the returned value to the left and right channels.
     */
    protected float getPlayVolume() {
        return 1;
    }
    
    protected abstract void resetVolume();
    
    public interface Listener {
        void soundStopped(Sound sound);
    }
    
    protected String soundName;
    private static Vibrator vibrator;
    private static LayoutDictionary soundNames;
    
    protected Sound(String name) {
        soundName = name;
    }

    private static Sound music;
    
    /**
     * Cache keyed by the remapped file name; its monitor also serializes lookups, sound enabling
     * and music enabling.
     */
    private static Hashtable<String, Sound> soundTable = new Hashtable<String, Sound>();
    
    public static Sound getSoundNamed(String tempName) {
        synchronized (soundTable) {
            String finalName = (String)soundNames.get(tempName);
            Sound sound = soundTable.get(finalName);
            if (sound == null) {
                // Resource names carry no extension, so "pop.ogg" looks up the raw resource "pop".
                String uniqueName = finalName.substring(0,finalName.lastIndexOf('.'));
                ConcreteApplication app = ConcreteApplication.getConcreteApplication();
                Context context = app.getApplicationContext();
                Resources resources = context.getResources();
                int resId = resources.getIdentifier(uniqueName, "raw", app.getPackage());
                // getIdentifier returns 0 when no such resource exists.
                if (resId == 0) {
                    throw new RuntimeException("Couldn't find sound file named " + tempName + " was looking for remapped resource named " + finalName);
                }
                try {
                    MediaPlayer player = MediaPlayer.create(context, resId);
                    int duration = player.getDuration();
                    // Durations are in milliseconds; below 5000 the player is released and only
                    // the length is kept for the SoundPool backend.
                    if (duration < 5000) {
                        player.release();
                        sound = new SoundEffect(finalName,duration);
                    } else {
                        sound = new LongSound(finalName, player);
                    }
                    soundTable.put(finalName, sound);
                }
                catch(Exception e) {
                    System.err.println("Error loading sound " + finalName);
                    e.printStackTrace();
                }
            }
            return sound;
        }
    }
    
    /**
     * Only a real change stops sounds or writes the preference; the system-level sound switch is
     * updated on every call.
     */
    public static void setSoundsEnabled(boolean enabled) {
        if (enabled != masterSoundsEnabled) {
            synchronized (soundTable) {
                masterSoundsEnabled = enabled;
                if (!enabled) {
                    Enumeration<Sound> enumeration = soundTable.elements();
                    while (enumeration.hasMoreElements()) {
                        Sound sound = enumeration.nextElement();
                        // Disabling stops every cached sound, music included; enabling restarts
                        // only the music.
                        sound.stop();
                    }
                } else {
                    ensureMusicPlaying();
                }
            }
            Preferences.getSharedPreferences().set("soundDisabled", !enabled);
        }
        com.welronix.system.Sound.setSoundsEnabled(enabled);
    }
    
    public static boolean getSoundsEnabled() {
        return masterSoundsEnabled;
    }

    public static void vibrate() {
        if (!Sound.preventNewSoundsAndVibration) vibrate(400);
    }

    public static void vibrate(int milliseconds) {
        if (vibrateEnabled) {
            if (vibrator == null) {
                // The Vibrator service is fetched on first use and reused afterwards.
                vibrator = (Vibrator)ConcreteApplication.getConcreteApplication().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            }
            vibrator.vibrate(milliseconds);
        }
    }
    
    public static boolean getVibrateEnabled() {
        return vibrateEnabled;
    }
    
    public static void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
        Preferences.getSharedPreferences().set("vibrateDisabled", !enabled);
    }
    
    /**
     * Builds a fresh list from the cache on each call and never returns null.
     */
    public static Vector<Sound> getPlayingSounds() {
        Vector<Sound> playing = new Vector<Sound>();
        Enumeration<Sound> enumeration = soundTable.elements();
        while (enumeration.hasMoreElements()) {
            Sound sound = enumeration.nextElement();
            if (sound.isPlaying()) {
                playing.addElement(sound);
            }
        }
        return playing;
    }
    
    
    public abstract boolean isPlaying();

    public abstract void play();
    public abstract void pause();
    public abstract void resume();
    public abstract void stop();

    public abstract boolean isPaused();

    public abstract float getDuration();

    /**
     * In the shown backends only SoundEffect reads priority, remapping it in play.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return this.priority;
    }

    public boolean getLoops() {
        return loops;
    }

    /**
     * Read by play; SoundEffect.isPlaying also uses it to treat a looping sound as never ending.
     */
    public void setLoops(boolean b) {
        loops = b;
    }

    public void load() {}

    public String toString() {
        return soundName;
    }
    
    /**
     * Backend for sounds of 5 seconds or more; it keeps its own MediaPlayer for its whole
     * lifetime.
     */
    static private class LongSound extends Sound{
        private MediaPlayer player;
        private boolean paused;
        
        protected LongSound(String name, MediaPlayer player) {
            super(name);
            this.player = player;
        }
        
        public void play() {
            if (!Sound.preventNewSoundsAndVibration && masterSoundsEnabled) {
                float vol = getPlayVolume();
                try {
                    player.setVolume(vol, vol);
                    // Every play restarts from the beginning instead of continuing.
                    player.seekTo(0);
                    player.setLooping(getLoops());
                    player.start();
                } catch (IllegalStateException x) {
                    System.out.println("Failed to play sound: " + soundName);
                    x.printStackTrace();
                }
            }
        }
        
        public void stop() {
            try {
                paused = false;
                player.stop();
                // A stopped MediaPlayer must be prepared again before start is allowed, so stop
                // leaves the player ready for the next play.
                player.prepare();
            } catch (Exception x) {
                System.out.println("Failed to stop sound: " + soundName);
                x.printStackTrace();
            }
        }
        
        public void pause() {
            try {
                player.pause();
                paused = true;
            } catch (IllegalStateException x) {
                System.out.println("Failed to pause sound: " + soundName);
                x.printStackTrace();
            }
        }
        
        public void resume() {
            if (Sound.masterSoundsEnabled) {
                try {
                    // Starts only if pause set the flag, so resuming a stopped or never-played
                    // sound does nothing; the flag is cleared even while sounds are disabled.
                    if (paused) {
                        player.start();
                    }
                } catch (IllegalStateException x) {
                    System.out.println("Failed to resume sound: " + soundName);
                    x.printStackTrace();
                }
            }
            paused = false;
        }
        
        public boolean isPlaying() {
            return player.isPlaying();
        }
        
        public boolean isPaused() {
            return paused;
        }
        
        public float getDuration() {
            return player.getDuration();
        }

        protected void resetVolume() {
            float vol = getPlayVolume();
            if (this == music) {
                vol *= 1f;
            }
            player.setVolume(vol, vol);
        }
        
    }
    
    /**
     * Backend for short sounds played through the shared SoundPool; because SoundPool reports no
     * end of playback, the playing state is estimated from startTime and duration.
     */
    static class SoundEffect extends Sound {
        /**
         * Stream of the current playback, or -1 when there is none.
         */
        int playingStream = -1;
        /**
         * Sample ID returned by SoundPool.load; -1 until load has run.
         */
        int soundID = -1;
        private boolean paused;
        long startTime;
        long pauseTime;
        int duration;
        /**
         * Set by SoundLoadListener, or at once when no load callback exists; it is waited on under
         * this object's monitor.
         */
        boolean loaded;
        /**
         * The pool and both tables are shared by all effects and are created together on the first
         * load.
         */
        private static SoundPool pool;
        /**
         * Maps sample IDs to effects so the load callback can tell which effect finished loading.
         */
        private static Hashtable<Integer, SoundEffect> soundAssignments;
        /**
         * Maps stream IDs to the effect that last played on them.
         */
        private static Hashtable<Integer, SoundEffect> streamAssignments;
        
        /**
         * Found by reflection; null when SoundPool lacks the method, in which case play polls
         * until the sample is ready.
         */
        private static Method setOnLoadCompleteListener;
        static
        {
            try
            {
                setOnLoadCompleteListener = SoundPool.class.getMethod("setOnLoadCompleteListener",Class.forName("android.media.SoundPool$OnLoadCompleteListener"));
            }
            catch (Throwable e)
            {
                System.err.println("Sound: On load complete listener not available (expected on < 2.2). Using wait workaround.");
            }
    
        }
        
        /**
         * Lets load hand the table to a listener created through Class.forName without referring
         * to the listener class directly.
         */
        static interface SoundLoadListenerInterface{
            public void setSoundAssignments(Hashtable<Integer, SoundEffect> soundAssignments);
        }
        
        
        protected SoundEffect(String name, int duration) {
            super(name);
            this.duration = duration;
        }
        
        public void play() {
            if (!Sound.preventNewSoundsAndVibration && Sound.masterSoundsEnabled) {
                if(!loaded){
                    this.load();
                }
                float vol = getPlayVolume();
                int remappedPriority;
                // Smaller non-negative values get a higher SoundPool priority: 0 maps to
                // Integer.MAX_VALUE and 10 to Integer.MAX_VALUE - 10; negative values also get the
                // maximum.
                if (priority < 0) {
                    remappedPriority = Integer.MAX_VALUE;
                } else {
                    remappedPriority = (Integer.MAX_VALUE - priority);
                }
                // A loop count of -1 repeats until stopped and 0 plays once; rate 1 is normal
                // speed.
                playingStream = pool.play(soundID, vol, vol, remappedPriority, loops ? -1 : 0, 1);
                // pool.play returns 0 while the sample is not yet loaded, so without a load
                // callback this retries every 15 ms.
                while(setOnLoadCompleteListener == null && playingStream == 0){ // We have to poll for load working...
                    try
                    {
                        Thread.sleep(15);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    playingStream = pool.play(soundID, vol, vol, remappedPriority, loops ? -1 : 0, 1);
                }
                startTime = System.currentTimeMillis();
                // If this stream ID was recorded for another effect, that effect forgets it so it
                // cannot later stop or pause this playback.
                SoundEffect oldEffect = streamAssignments.get(playingStream);
                if(oldEffect != this && oldEffect != null){
                    oldEffect.playingStream = -1;
                }
                streamAssignments.put(playingStream, this);
            }
        }
        
        public void stop() {
            if (playingStream != -1) {
                pool.stop(playingStream);
                playingStream = -1;
            }
            paused = false;
        }
        
        public boolean isPlaying() {
            if (paused || playingStream == -1)
                return false;
            // A looping effect counts as playing until stopped; any other effect counts as playing
            // until duration ms have passed, after which the stream is cleared. Started at 1000
            // with duration 800, a check at 1900 returns false.
            if (loops || (System.currentTimeMillis() < startTime + duration)) {
                return true;
            } else {
                playingStream = -1;
                return false;
            }
            
        }

        public boolean isPaused() {
            if (paused) {
                // A paused flag left over after the stream was cleared is dropped here.
                if (playingStream == -1) paused = false;
                else return true;
            }
            return false;
        }
        
        public void pause() {
            if (isPlaying()) {
                pool.pause(playingStream);
                pauseTime = System.currentTimeMillis();
                paused = true;
            }
            
        }
        
        public void resume() {
            if (paused && playingStream != -1) {
                paused = false;
                pool.resume(playingStream);
                // Moves the estimated start forward by the paused time: started at 1000, paused at
                // 2000 and resumed at 5000 gives startTime 4000, so a 3000 ms sound counts as
                // playing until 7000.
                startTime += System.currentTimeMillis() - pauseTime;
            }
        }
        
        public float getDuration() {
            // Stored in milliseconds and returned in seconds, so 800 becomes 0.8.
            return duration*.001f;
        }
        
        /**
         * Synchronized so the thread can wait on this effect's monitor; wait releases it, letting
         * the listener's synchronized block on the same effect set loaded and notify.
         */
        public synchronized void load()
        {
            // This is the actual id that soundpool gives us back and also the one the SoundLoadListener gets called with
            if(soundID == -1){
                ConcreteApplication app = ConcreteApplication.getConcreteApplication();
                Context context = app.getApplicationContext();
                if(pool == null){
                    // At most 5 streams play at once across all effects.
                    pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0); // Create sound pool here so we can register listeners as soon as it is initialized
                    // Our listener relies on the two tables being here so create them in place
                    soundAssignments = new Hashtable<Integer, SoundEffect>();
                    streamAssignments = new Hashtable<Integer, SoundEffect>();
                    if (setOnLoadCompleteListener != null)
                    {
                        try
                        {
                            // Loaded by name, so the listener and its callback type are only
                            // touched when the registration method was found.
                            Class<?> listenerClass = Class.forName("com.welronix.bubblepopper_mcg.util.SoundLoadListener");
                            SoundLoadListenerInterface listener = (SoundLoadListenerInterface)listenerClass.newInstance();
                            listener.setSoundAssignments(soundAssignments);
                            setOnLoadCompleteListener.invoke(pool, listener);
                        }
                        catch (ClassNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IllegalAccessException e)
                        {
                            e.printStackTrace();
                        }
                        catch (InstantiationException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IllegalArgumentException e)
                        {
                            e.printStackTrace();
                        }
                        catch (InvocationTargetException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                String uniqueName = soundName.substring(0,soundName.lastIndexOf('.'));
                synchronized(soundAssignments){ //Need to lock here or there might be a race condition if the loading results come back before we get this insert
                    soundID = pool.load(context, context.getResources().getIdentifier(uniqueName, "raw", app.getPackage()), 1);
                    soundAssignments.put(soundID, this);
                }
                // With a callback, this blocks until SoundLoadListener marks this effect loaded;
                // without one, loaded is set at once and play polls instead.
                if(setOnLoadCompleteListener != null){
                    while(!loaded){
                        try
                        {
                            wait();
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                }
                else
                {
                    loaded = true;
                }
            }
        }
        
        protected void resetVolume() {
            // Only an effect with a current stream can take a new volume.
            if (isPlaying() || isPaused()) {
                float vol = getPlayVolume();
                if (this == music) {
                    vol *= 1f;
                }
                pool.setVolume(playingStream, vol, vol);
            }
        }
    }
    
    /**
     * Persisted and applied only on a real change; disabling stops the music but keeps
     * playingMusic, so re-enabling restarts it.
     */
    static public void setMusicEnabled(boolean enabled) {
        if (enabled != musicEnabled) {
            synchronized (soundTable) {
                musicEnabled = enabled;
                if (enabled) {
                    ensureMusicPlaying();
                } else if (music != null) {
                    music.stop();
                }
            }
            Preferences.getSharedPreferences().set("musicDisabled", !enabled);
        }
    }
    
    static public boolean getMusicEnabled() {
        return musicEnabled;
    }
    
    /**
     * Sets the music to loop and starts it only when all three conditions hold and it is not
     * already playing.
     */
    static public void ensureMusicPlaying() {
        if (music != null && playingMusic && musicEnabled) {
            if (!music.isPlaying()) {
                music.setLoops(true);
                music.play();
            }
        }
    }
    
    /**
     * A null filename stops and clears the music. Requesting the sound that is already set does
     * nothing. Any other sound becomes the music and starts if playingMusic and musicEnabled allow
     * it.
     */
    static public void setMusic(String filename) {
        if (filename != null) {
            Sound tmp = Sound.getSoundNamed(filename);
            if (tmp != music) {
                if (tmp == null) {
                    music.stop();
                    music = null;
                }
                music = tmp;
                ensureMusicPlaying();
            }
        } else if (music != null) {
            music.stop();
            music = null;
        }
    }

    

    public void play(int priority, boolean loop, Listener listener) {
        setLoops(loop);
        play();
    }

    public void play(int priority) {
        play();
    }
    
    /**
     * Returns the first playing non-music sound found; Hashtable enumeration order is not
     * specified, so with several playing, which one comes back is not fixed.
     */
    public static Sound getCurrentlyPlayingSound()
    {
        for (Sound curSound : getPlayingSounds())
        {
            if (curSound != music)
            {
                return curSound;
            }
        }
        return null;
    }
    
    static public void playMusic() {
        playingMusic = true;
        ensureMusicPlaying();
    }
    
    static public void stopMusic() {
        // Cleared before stopping so ensureMusicPlaying will not restart the music.
        playingMusic = false;
        if (music != null) {
            music.stop();
        }
    }
}
