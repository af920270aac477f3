package com.welronix.host;

import android.content.Context;
import android.media.SoundPool;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stands in for the device's audio decoder. Robolectric's MediaPlayer needs media info, which
 * mediaInfo() takes from the sound file (Device installs it); Robolectric's SoundPool never finishes
 * a load, which this shadow reports as done once the loading call has returned (the game waits for it).
 * A test class that starts the game names it: @Config(shadows = SoundStandIn.class).
 */
@Implements(SoundPool.class)
public class SoundStandIn extends ShadowSoundPool {
	/** Duration when the file does not tell (a short sound: the game plays it through SoundPool). */
	private static final int UNKNOWN_DURATION = 1000;

	@Implementation
	protected int load(Context context, int resId, int priority) {
		int soundId = super.load(context, resId, priority);
		// From another thread: the game records the id under a lock held until load() has returned.
		new Thread(() -> notifyResourceLoaded(resId, true), "Sound load").start();
		return soundId;
	}

	/** MediaPlayer.create(context, resId) asks for "android.resource://<package>/<resId>". */
	static MediaInfo mediaInfo(DataSource source) {
		String uri = ReflectionHelpers.getField(source, "dataSource");
		int duration = UNKNOWN_DURATION;
		try (InputStream in = RuntimeEnvironment.getApplication().getResources()
				.openRawResource(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1)))) {
			duration = durationMillis(in.readAllBytes());
		} catch (Exception e) {
			// not a raw resource or not a file we can read: keep the plain value
		}
		return new MediaInfo(duration, 0);
	}

	/** From a WAV header (data size / byte rate) or an Ogg Vorbis file (last granule / sample rate). */
	private static int durationMillis(byte[] b) {
		ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		if (tag(b, 0, "RIFF")) {
			int byteRate = 0;
			for (int p = 12; p + 8 <= b.length; p += 8 + ((le.getInt(p + 4) + 1) & ~1)) {
				if (tag(b, p, "fmt ")) {
					byteRate = le.getInt(p + 16);
				} else if (tag(b, p, "data") && byteRate > 0) {
					return (int)(le.getInt(p + 4) * 1000L / byteRate);
				}
			}
		} else if (tag(b, 0, "OggS")) {
			int rate = le.getInt(27 + (b[26] & 0xff) + 12);
			for (int p = b.length - 4; p > 0; p--) {
				if (tag(b, p, "OggS")) {
					return (int)(le.getLong(p + 6) * 1000 / rate);
				}
			}
		}
		return UNKNOWN_DURATION;
	}

	private static boolean tag(byte[] b, int at, String tag) {
		for (int i = 0; i < 4; i++) {
			if (at + i >= b.length || b[at + i] != tag.charAt(i)) {
				return false;
			}
		}
		return true;
	}
}
