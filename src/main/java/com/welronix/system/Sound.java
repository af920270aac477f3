package com.welronix.system;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.welronix.system.layout.Layout;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Plays a sound loaded from a file and keeps track of all operations to
 * ensure that only one sound plays at a time.
 */

public class Sound
{

	/**
	 * One SoundData exists per mapped file name and owns that file's single MediaPlayer, so every
	 * Sound for the same file shares one player.
	 */
	private static class SoundData
	{

		private static Hashtable soundTable;
		
		private MediaPlayer player;
		private boolean loaded;
		private String soundName;

		private Vector listeners;

		protected SoundData(String theSoundName)
		{
			soundName = theSoundName;
		}

		/**
		 * Names go through the universal file map before lookup, so two names that map to the same
		 * file get the same SoundData. The map is fetched again if it is still empty.
		 */
		public static SoundData getSoundNamed(String theSoundName)
		{
			synchronized (soundTable)
			{
				if(soundNames.isEmpty())
					soundNames = Layout.getUniversalFileMap();
				SoundData data = (SoundData) soundTable.get((String) soundNames.get(theSoundName));
				if(data == null)
					soundTable.put(soundNames.get(theSoundName), data = new SoundData((String) soundNames.get(theSoundName)));
				return data;
			}
		}

		private boolean loadSound()
		{
			synchronized (this)
			{
				if(!loaded)
				{
					// The raw resource name is the file name without its extension, so "click.wav"
					// becomes "click". The name must contain a dot.
					String name = soundName.substring(0, soundName.lastIndexOf('.'));
					
					int identifier = ConcreteApplication.getConcreteApplication().getApplicationContext().getResources().getIdentifier(name, "raw",
							ConcreteApplication.getConcreteApplication().getPackage());
					
					try
					{
						player = MediaPlayer.create(ConcreteApplication.getConcreteApplication().getApplicationContext(), identifier);
						// On failure, loaded stays false, so the next call tries to load again.
						loaded = player != null;
					} catch(Exception e)
					{
						System.err.println("Error loading sound " + soundName);
						e.printStackTrace();
					}
				}
				return loaded;
			}
		}

		private void stop()
		{
			try
			{
				if(player != null)
				{
					player.stop();
					// A stopped MediaPlayer must be prepared again before it can start, so stop is
					// always followed by prepare.
					player.prepare();
				}
			} catch(Exception e)
			{
			}
		}

		public String toString()
		{
			return "Sound Data for " + soundName;
		}
	}

	private static boolean masterSoundsEnabled = false;
	private static boolean vibrateEnabled = true;
	private static float masterVolume;

	private static Sound lastSound;

	private static Hashtable soundNames;

	/**
	 * Gets the current playing sound's priority. If none are playing, returns
	 * Integer.MAX_VALUE;
	 */
	public static int getCurrentSoundPriority()
	{
		// Smaller numbers win. With no sound playing, Integer.MAX_VALUE lets any priority through.
		return isSoundPlaying() ? lastSound.priority : Integer.MAX_VALUE;
	}

	/**
	 * Gets the master volume all Sounds will take on.
	 * 
	 * @return the master volume.
	 */
	public static float getMasterVolume()
	{
		return masterVolume;
	}

	/**
	 * Queries if all sounds are enabled. If this field is false, playing a
	 * sound does nothing.
	 * 
	 * @return true if sounds are enabled, false otherwise.
	 */
	public static boolean getSoundsEnabled()
	{
		return masterSoundsEnabled;
	}

	/**
	 * Queries if the device should vibrate for notifications of various sorts
	 * 
	 * @return if the device should generate vibration for notifications.
	 */
	public static boolean getVibrateEnabled()
	{
		return vibrateEnabled;
	}

	public static void initStatics()
	{
		SoundData.soundTable = new Hashtable();
		
		masterSoundsEnabled = false;
		vibrateEnabled = true;
		masterVolume = 0;
		lastSound = null;

		Preferences pref = Preferences.getSharedPreferences();

		// The default master volume of 0.8 applies only when no volume has been stored.
		pref.setDefault("soundVolume", 0.8);
		masterSoundsEnabled = !pref.getBoolean("soundDisabled");
		vibrateEnabled = !pref.getBoolean("vibrateDisabled");
		masterVolume = (float) pref.getDouble("soundVolume");

		soundNames = Layout.getUniversalFileMap();
	}

	/**
	 * Queries if a Sound is playing.
	 * 
	 * @return true if a sound is playing, false otherwise.
	 */
	public static boolean isSoundPlaying()
	{
		return lastSound == null ? false : lastSound.isPlaying();
	}

	private void resetVolume()
	{
		/*
		 * only the last sound played owns the player's volume
		 */
		if((lastSound == this) && (data.player != null))
			data.player.setVolume(masterVolume * volume, masterVolume * volume);
	}

	/**
	 * Sets the volume for all Sounds. Immediately takes effect on the last
	 * Sound played. Future sounds take on this volume.
	 * 
	 * @param volume
	 *            the new master volume
	 */
	public static void setMasterVolume(float volume)
	{
		masterVolume = volume;
		Preferences.getSharedPreferences().set("soundVolume", volume);
		if(lastSound != null)
			lastSound.resetVolume();
	}

	/**
	 * Sets if any sounds are enabled. If this field is false, playing a sound
	 * does nothing.
	 * 
	 * @param on
	 *            true to enable sound playback, false to disable it.
	 */
	public static void setSoundsEnabled(boolean on)
	{
		if(on != masterSoundsEnabled)
		{
			masterSoundsEnabled = on;
			// Disabling stops every loaded player, not only the last one played, because several
			// players may still be sounding.
			if(!on)
			{
				// Stop each sound individually.
				for(Enumeration e = SoundData.soundTable.elements(); e.hasMoreElements();)
				{
					((SoundData) e.nextElement()).stop();
				}
			}
			Preferences.getSharedPreferences().set("soundDisabled", !on);
		}
	}

	/**
	 * Sets if the device should vibrate for notifications of various sorts
	 * 
	 * @param vibrate
	 *            boolean to set vibration on or off
	 */
	public static void setVibrateEnabled(boolean vibrate)
	{
		vibrateEnabled = vibrate;
		Preferences.getSharedPreferences().set("vibrateDisabled", !vibrate);
	}

	/**
	 * Tells the device to vibrate for 400 milliseconds
	 */
	public static void vibrate()
	{
		vibrate(400);
	}

	/**
	 * Tells the device to vibrate for a given number of milliseconds
	 * 
	 * @param milliseconds
	 *            length of the vibration in milliseconds
	 */
	public static void vibrate(int milliseconds)
	{
		if(vibrateEnabled)
		{
			Vibrator v = (Vibrator) ConcreteApplication.getConcreteApplication().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(milliseconds);
		}
	}

	private SoundData data;
	private int priority;
	private boolean loop;
	private float volume = 1f;
	private Listener listener;

	/**
	 * Instantiates a sound that has a given name.
	 * Note that the name must be a key into the universal file map. See {@link Layout} for a discussion of the universal
	 * file map.
	 * 
	 * @param name
	 *            the name of the sound
	 */
	public Sound(String name)
	{
		this(name, 0, false, null);
	}

	/**
	 * Instantiates a sound that has a given name and priority.
	 * 
	 * @param name
	 *            the name of the sound
	 * @param priority
	 *            the priority of the sound
	 */
	public Sound(String name, int priority)
	{
		this(name, priority, false, null);
	}

	/**
	 * Instantiates a sound that has a given name, priority, and loop
	 * condition.
	 * 
	 * @param name
	 *            the name of the sound
	 * @param priority
	 *            the priority of the sound
	 * @param loop
	 *            if true, the sound will keep looping until stopped
	 */
	public Sound(String name, int priority, boolean loop)
	{
		this(name, priority, loop, null);
	}

	/**
	 * Instantiates a sound that has a given name, priority, loop condition and
	 * a given Listener that will have its soundStopped method called when the
	 * sound has completed playing. If newListener is null, then no listener
	 * will be called.
	 * 
	 * @param name
	 *            the name of the sound
	 * @param priority
	 *            the priority of the sound
	 * @param loop
	 *            if true, the sound will keep looping until stopped
	 * @param newListener
	 *            the new Listener
	 */
	public Sound(String name, int priority, boolean loop, Listener newListener)
	{
		data = SoundData.getSoundNamed(name);
		this.priority = priority;
		this.loop = loop;
		this.listener = newListener;
	}

	/**
	 * Instantiates a sound that has a given name and loop condition.
	 * 
	 * @param name
	 *            the name of the sound
	 * @param loop
	 *            if true, the sound will keep looping until stopped
	 */
	public Sound(String name, boolean loop)
	{
		this(name, 0, loop, null);
	}

	/**
	 * Gets this sound's volume level.
	 * 
	 * @return returns this sound's volume level.
	 */
	public float getVolume()
	{
		return volume;
	}

	/**
	 * Determines if this sound is currently playing.
	 * 
	 * @return true if the sound is currently playing, false otherwise.
	 */
	public boolean isPlaying()
	{
		// A shared player may have been taken over by another Sound with the same data, so only
		// the last Sound played counts as playing.
		return lastSound == this && data.player != null ? data.player.isPlaying() : false;
	}

	/**
	 * Loads this sound's data if it has not been loaded yet.
	 */
	public void load()
	{
		data.loadSound();
	}

	/**
	 * Plays the sound immediately.
	 */
	public void play()
	{
		// A sound plays only if its priority is less than or equal to the current one. For
		// example, with priority 5 playing, 3 and 5 start but 7 is skipped. A player that is
		// already playing is never restarted.
		if(masterSoundsEnabled && (getCurrentSoundPriority() >= priority) && (data.loaded || data.loadSound()) && !data.player.isPlaying())
		{

			if(listener != null)
			{
				if(data.listeners == null)
				{
					data.listeners = new Vector();
					// The completion callback is attached only once per list, when a new listener
					// list is created.
					data.player.setOnCompletionListener(new SoundPlayerListener());
				}
				data.listeners.addElement(listener);
			}
			data.player.setLooping(loop);
			resetVolume();
			synchronized (Sound.class)
			{
				try
				{
					// The previous player is stopped only when it is a different file. The same
					// file is already known not to be playing.
					if(lastSound != null && lastSound.data != this.data)
					{
						if(lastSound.data.player != null)
						{
							lastSound.data.player.stop();
							lastSound.data.player.prepare();
						}
					}
					lastSound = this;
					data.player.setVolume(masterVolume * volume, masterVolume * volume);
					// Rewinding is needed because the shared player may stop partway through a
					// previous play.
					data.player.seekTo(0);
					data.player.start();
				} catch(Exception e)
				{
					System.err.println("Error starting (" + this + "): " + e);
				}
			}
		}
	}

	/**
	 * Sets the volume level for only this sound. The range is [0-1]. Numbers
	 * less than 0 or greater than 1 are converted to that bound.
	 * 
	 * @param newVolume
	 *            the new volume level.
	 */
	public void setVolume(float newVolume)
	{
		// cap volume.
		if(newVolume > 1)
		{
			newVolume = 1;
		} else if(newVolume < 0)
		{
			newVolume = 0;
		}

		if(volume != newVolume)
		{
			volume = newVolume;
			if(isPlaying())
			{
				resetVolume();
			}
		}
	}

	/**
	 * Stops the sound from playing.
	 */
	public void stop()
	{
		try
		{
			// This does nothing unless this Sound was the last one played, so stopping an old
			// Sound cannot cut off a newer one.
			if(lastSound == this && data.player != null && data.player.isPlaying())
			{
				data.player.stop();
				data.player.prepare();
			}
		} catch(Exception e)
		{
			System.err.println("Error stopping sound " + this + ": " + e);
		}
	}

	/**
	 * Returns this sound in human readable form.
	 * 
	 * @return this sound in human readable form.
	 */
	public String toString()
	{
		return "Sound: " + data.soundName;
	}

    private class SoundPlayerListener implements MediaPlayer.OnCompletionListener
    {
		public void onCompletion(MediaPlayer mp)
		{
			// No listeners are waiting, so the callback is removed. The next play with a listener
			// attaches a new one.
			if(data.listeners == null)
			{
				// No listeners are registered, so stop receiving completion events.
				data.player.setOnCompletionListener(null);
			} else
			{
				Vector curListeners = data.listeners;
				// The list is detached before notifying, so a listener that plays again registers
				// into a fresh list. Each listener fires once per completion.
				data.listeners = null;
				for(int i = 0, size = curListeners.size(); i < size; i++)
				{
					((Sound.Listener) curListeners.elementAt(i)).soundStopped(Sound.this);
				}
			}
		}
    }
	/**
	 * The Listener interface can be used to allow an object to find out when
	 * certain actions have occurred in the Sound. This enables a programmer to
	 * synchronize other actions with events that happen in a Sound.
	 * 
	 */
	public static interface Listener
	{

		/**
		 * Called when a Sound stops playing.
		 * 
		 * @param sound
		 *            the Sound that stopped.
		 */
		public void soundStopped(Sound sound);
	}
}
