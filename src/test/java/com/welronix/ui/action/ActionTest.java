/*
 * Checks two actions driven by update with a progress fraction: a background-colour fade blends
 * from the view's own starting colour, and a Z-axis rotation, once rewound, adds its turn on top
 * of the rotation already applied.
 */
package com.welronix.ui.action;

import static org.junit.Assert.assertEquals;

import com.welronix.ui.Object3D;
import com.welronix.ui.View;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {
	@Test
	public void backgroundColorToOneTargetFadesFromTheViewsColour() {
		View view = new View(new Rect.Int(0, 0, 10, 10));
		view.setBackgroundColor(new RGBAColor(1, 0, 0, 1));
		Action fade = new BackgroundColorAction(1, view, new RGBAColor(0, 0, 1, 1));
		// Halfway through, red goes from 1 to 0.5 and blue from 0 to 0.5, so both read 0.5.
		fade.update(0.5f);
		assertEquals(0.5f, view.getBackgroundColor().getRed(), 0.001f);
		assertEquals(0.5f, view.getBackgroundColor().getBlue(), 0.001f);
	}

	@Test
	public void rotationRewoundTurnsFromItsStartAgain() {
		Object3D object = new Object3D();
		Action turn = new RotationAxis3DAction(1, object, (float) Math.PI / 2, RotationAxis3DAction.AXIS_Z, true);
		turn.update(1);
		turn.rewind();
		turn.update(0.5f);
		float[] rotation = new float[9];
		object.getRotation(rotation);
		assertEquals(Math.cos(3 * Math.PI / 4), rotation[0], 0.001f); // a quarter turn, then an eighth
	}
}
