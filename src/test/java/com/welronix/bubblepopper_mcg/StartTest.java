/*
 * Starts the full game on the simulated device and waits until the main menu is the only scene. It
 * then checks that the Play, Leaderboard and Info buttons lie wholly on screen. On the Director
 * thread it looks up the files behind each found button's normal and clicked backgrounds. It then
 * reads each file's centre pixel to check that the picture is visible there and differs from every
 * other one. fileOf maps a loaded image back to its file through the layout's universal file map,
 * and centrePixel decodes that file with ImageIO.
 */
package com.welronix.bubblepopper_mcg;

import static org.junit.Assert.assertTrue;

import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.system.Image;
import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Control;
import com.welronix.util.Rect;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class StartTest {
	@Test
	public void gameStartsThroughTheSplashToTheMainMenu() {
		Device device = Device.start(ABPApp.class);
		// Waits until the main menu is both the current scene and the only one on the stack, so
		// nothing from start-up lies under it; loading may take up to 60 s.
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && Director.getSceneStack().size() == 1, 60000);
		List<Button> buttons = new ArrayList<>(); // each button that find reaches, for the pictures below
		for (int tag : new int[] { MainScene.PLAY_TAG, MainScene.LEADERBOARD_TAG, MainScene.INFO_TAG }) {
			// buttons.add always returns true, so it records each matching button without changing
			// the predicate's answer.
			Rect r = device.find(v -> v instanceof Button && ((Button) v).tag == tag && buttons.add((Button) v));
			// The rect must start at non-negative x and y, have positive width and end within
			// Device.WIDTH by Device.HEIGHT.
			assertTrue("button " + tag + " on screen at " + r, r.getX() >= 0 && r.getY() >= 0 && r.getWidth() > 0
					&& r.getX() + r.getWidth() <= Device.WIDTH && r.getY() + r.getHeight() <= Device.HEIGHT);
		}
		// each of these buttons shows a picture of its own, and another one while it is pressed
		List<String> files = new ArrayList<>();
		// Backgrounds are read inside waitFor so the node tree is read on the Director thread;
		// returning true ends the wait after one pass.
		device.waitFor(() -> {
			for (Button button : buttons) {
				files.add(fileOf(button.getBackgroundForState(Control.STATE_NORMAL)));
				files.add(fileOf(button.getBackgroundForState(Control.STATE_CLICKED)));
			}
			return true;
		}, 10000);
		List<Integer> colours = new ArrayList<>();
		for (String file : files) {
			int centre = centrePixel(file);
			// The top byte of an ARGB pixel is alpha, so zero means a fully transparent centre.
			assertTrue(file + " shows nothing at its centre", (centre >>> 24) != 0);
			// A picture whose centre colour was already seen counts as a repeat of an earlier
			// button or state.
			assertTrue(file + " looks like another button or state: " + files, !colours.contains(centre));
			colours.add(centre);
		}
	}

	/** The file that the layout's file map gives for an image the game has loaded. */
	private static String fileOf(Image image) {
		// Searches the map's keys, trying only .png and .ctx names, and compares by identity with
		// the object Image.getImage returns for each name.
		LayoutDictionary fileMap = Layout.getUniversalFileMap();
		for (Enumeration<?> names = fileMap.keys(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			if ((name.endsWith(".png") || name.endsWith(".ctx")) && Image.getImage(name) == image) {
				return fileMap.getString(name);
			}
		}
		// Reached only when no key gives back this very image object.
		throw new AssertionError("no file for " + image);
	}

	private static int centrePixel(String file) {
		// The leading slash makes the resource path absolute; try-with-resources closes the stream
		// on both return and failure.
		try (InputStream in = ResourceLoader.getInstance().loadResource("/" + file)) {
			BufferedImage picture = ImageIO.read(in);
			// Integer division picks the centre: a 5x3 picture gives pixel (2, 1).
			return picture.getRGB(picture.getWidth() / 2, picture.getHeight() / 2);
		} catch (java.io.IOException e) {
			throw new AssertionError(file, e);
		}
	}
}
