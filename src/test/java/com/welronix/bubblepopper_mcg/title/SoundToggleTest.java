/*
 * Checks the title screen's sound toggle end to end. Tapping the on button stops the title music,
 * turns sounds off, stores soundDisabled as true and leaves a popped bubble silent. A pause and
 * resume keep the off button showing and everything silent. Tapping the off button turns sounds
 * and music back on and clears the preference.
 */
package com.welronix.bubblepopper_mcg.title;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.scene.DarkenButton;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.control.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The title screen's sound button mutes music and effects, is remembered, and holds over a pause. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class SoundToggleTest {
	@Test
	public void soundButtonSilencesEverythingUntilTappedAgainEvenOverAPause() {
		Device device = Device.start(ABPApp.class);
		// The title music is looked up before the title screen settles, so its playing state can
		// be checked the moment the transition is over.
		Sound music = Sound.getSoundNamed("mainz.ogg");
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && ReflectionHelpers.getStaticField(Director.class, "currentTransition") == null, 60000);
		assertTrue(music.isPlaying());

		device.tap(v -> v instanceof DarkenButton && ((Button) v).tag == MainScene.SOUND_ON_TAG);
		device.waitFor(() -> !Sound.getSoundsEnabled() && !music.isPlaying(), 5000);
		assertTrue(Preferences.getSharedPreferences().getBoolean("soundDisabled"));
		boolean[] silent = new boolean[1];
		// popRisingBubble runs this check on the Director thread in the frame after the pop, so an
		// empty playing list there means the pop made no sound.
		TitleBubblesAndStatsTest.popRisingBubble(device, b -> silent[0] = Sound.getPlayingSounds().isEmpty());
		assertTrue("a popped bubble is silent", silent[0]);

		device.pause();
		device.resume();
		// A condition that is true at once, used only to let a Director frame pass after the
		// resume before looking for the off button.
		device.waitFor(() -> true, 5000);
		device.find(v -> v instanceof DarkenButton && ((Button) v).tag == MainScene.SOUND_OFF_TAG);
		assertFalse(Sound.getSoundsEnabled() || music.isPlaying());

		device.tap(v -> v instanceof DarkenButton && ((Button) v).tag == MainScene.SOUND_OFF_TAG);
		device.waitFor(() -> Sound.getSoundsEnabled() && music.isPlaying(), 5000);
		assertFalse(Preferences.getSharedPreferences().getBoolean("soundDisabled"));
	}

}
