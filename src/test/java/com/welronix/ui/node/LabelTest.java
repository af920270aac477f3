/*
 * Checks how a Label sizes itself to its text, with and without wrapping, against widths and row
 * heights measured with the label's own font.
 */
package com.welronix.ui.node;

import static org.junit.Assert.assertEquals;

import com.welronix.system.ConcreteFont;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LabelTest {
	private Label label;
	private ConcreteFont font;

	@Before
	public void setUp() throws Exception {
		ViewTestSetup.start();
		label = new Label("ab ab");
		font = label.getFont();
	}

	@Test
	public void sizeToFitWithoutWrappingTakesTheWidestRow() {
		label.sizeToFit();
		assertEquals(font.stringWidth("ab ab"), label.getWidth());
		assertEquals(font.getHeight(), label.getHeight());

		label.setText("ab\nabc");
		label.sizeToFit();
		assertEquals(font.stringWidth("abc"), label.getWidth());
		assertEquals(2 * font.getHeight(), label.getHeight());
	}

	@Test
	public void sizeToFitWithWrappingKeepsTheWidthAndTakesTheRows() {
		// One pixel narrower than "ab ab", so the text cannot fit on one row and breaks at the
		// space into two rows.
		int width = font.stringWidth("ab ab") - 1;
		label.setWraps(true);
		label.setWidth(width);
		label.sizeToFit();
		assertEquals(width, label.getWidth());
		assertEquals(2 * font.getHeight(), label.getHeight());
		// The text width is the widest wrapped row, "ab", not the label's set width.
		assertEquals(font.stringWidth("ab"), label.getTextWidth());
	}
}
