package com.welronix.ui.node;

import com.welronix.system.AnchorAlignment;
import com.welronix.system.ConcreteFont;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.FontTextureAtlas;
import com.welronix.ui.View;
import com.welronix.util.IntVector;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import javax.microedition.khronos.opengles.GL10;

/**
 * A view drawing text in a bitmap font. The text is laid out in rows of the font's line height;
 * with wrapping on, rows break at the label's width (ConcreteFont.formatString), otherwise only
 * at '\n'. The rows are placed in the label's rect by the AnchorAlignment bits set with
 * setAlignment. The glyphs are drawn from the font's FontTextureAtlas, tinted with the label's color.
 * Labels do not take touches.
 */
public class Label extends View {
	/** Display mode for an over-long row: its end is kept in view rather than its start. */
	private static final int DISPLAY_MODE_SHOW_END = 8;
	private static final int DISPLAY_MODE_NORMAL = 7;

	private String text;
	private ConcreteFont font;
	private int alignment;
	private boolean wraps;
	private int displayMode = DISPLAY_MODE_NORMAL;

	private IntVector breaks = new IntVector();
	private int[] rowStarts = new int[1];
	private int[] rowEnds = new int[1];
	private int rowCount;
	private boolean layoutNeeded = true;
	private int layoutWidth;

	private AtlasSpriteGroup glyphs;
	private boolean glyphsNeedUpdate = true;
	private float glyphsWidth, glyphsHeight;

	public Label(String text) {
		this(text, null);
	}

	/**
	 * @param style the layout properties entry of the label's style, merged over "ui.Label"; its
	 *            "font" is the label's font and its "fontColor", if any, the label's color.
	 */
	public Label(String text, String style) {
		setInteractionEnabled(false);
		LayoutDictionary dictionary = Layout.getDefaultLayout().getMergedChildDictionary(style, "ui.Label");
		font = dictionary.getFont("font");
		RGBAColor color = dictionary.getColor("fontColor");
		if (color != null)
			setColor(color);
		setText(text);
	}

	@Override
	protected void doRender(GL10 gl) {
		if (glyphs != null)
			glyphs.doRender(gl);
	}

	public ConcreteFont getFont() {
		return font;
	}

	/**
	 * Returns the index of the character boundary nearest to the given point, in the label's coordinates.
	 */
	public int getIndexForPoint(Point point) {
		layoutText();
		int row = (int) Math.floor((point.getYf() - getRowsY()) / font.getHeight());
		row = Math.max(0, Math.min(row, rowCount - 1));
		float x = point.getXf() - getRowX(row);
		int pen = 0;
		char previous = 0;
		for (int i = rowStarts[row]; i < rowEnds[row]; i++) {
			char c = text.charAt(i);
			int advance = font.getKerning(previous, c) + font.charWidth(c);
			if (x < pen + advance / 2f)
				return i;
			pen += advance;
			previous = c;
		}
		return rowEnds[row];
	}

	public int getNumberOfRows() {
		layoutText();
		return rowCount;
	}

	/**
	 * Sets out to the insertion point before the character at index: x is where that character's pen
	 * position is, y is the top of its row, both in the label's coordinates.
	 */
	public Point getPointForIndex(int index, Point out) {
		int row = getRowForIndex(index);
		index = Math.max(rowStarts[row], Math.min(index, rowEnds[row]));
		out.set(getRowX(row) + font.charWidthOnly(text, rowStarts[row], index - rowStarts[row]),
				getRowsY() + row * font.getHeight());
		return out;
	}

	public int getRowForIndex(int index) {
		layoutText();
		for (int row = 0; row < rowCount - 1; row++) {
			if (index < rowStarts[row + 1])
				return row;
		}
		return rowCount - 1;
	}

	public String getText() {
		return text;
	}

	/**
	 * Returns the width of the widest row, without trailing spaces.
	 */
	public int getTextWidth() {
		layoutText();
		int width = 0;
		for (int row = 0; row < rowCount; row++)
			width = Math.max(width, getRowWidth(row));
		return width;
	}

	public boolean getWraps() {
		return wraps;
	}

	@Override
	public void render(GL10 gl) {
		if (visible && font != null)
			updateGlyphs();
		super.render(gl);
	}

	/**
	 * @param alignment AnchorAlignment bits: horizontal for each row, vertical for the rows together.
	 */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
		glyphsNeedUpdate = true;
	}

	/**
	 * Sets how a row wider than the label is shown: 8 keeps its end in view (as while editing it),
	 * 7 shows it from its aligned start.
	 */
	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
		glyphsNeedUpdate = true;
	}

	public void setFont(ConcreteFont font) {
		this.font = font;
		glyphs = null;
		layoutNeeded = true;
	}

	public void setText(String text) {
		this.text = (text != null ? text : "");
		layoutNeeded = true;
	}

	public void setWraps(boolean wraps) {
		this.wraps = wraps;
		layoutNeeded = true;
	}

	/**
	 * Makes the label as high as its rows; without wrapping it also takes the width of its widest row,
	 * with wrapping it keeps the width it wraps at.
	 */
	@Override
	public void sizeToFit() {
		layoutText();
		setSize(wraps ? getWidth() : getTextWidth(), rowCount * font.getHeight());
	}

	/**
	 * Width a run of characters needs by the measure ConcreteFont.formatString wraps with.
	 */
	private int getFittingWidth(int start, int end) {
		int width = 0;
		int pen = 0;
		char previous = 0;
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			ConcreteFont.CharacterInfo info = font.getCharacterInfo(c);
			if (info == null)
				continue;
			int advance = info.xadvance + (i > start ? font.getKerning(previous, c) : info.xoffset);
			width = Math.max(width, pen + Math.max(advance, info.width));
			pen += advance;
			previous = c;
		}
		return width;
	}

	private int getRowWidth(int row) {
		int end = rowEnds[row];
		while (end > rowStarts[row] && text.charAt(end - 1) == ' ')
			end--;
		return getFittingWidth(rowStarts[row], end);
	}

	private int getRowX(int row) {
		int width = getWidth();
		int rowWidth = getRowWidth(row);
		if (displayMode == DISPLAY_MODE_SHOW_END && rowWidth > width)
			return width - rowWidth;
		switch (alignment & AnchorAlignment.HORIZONTAL_MASK) {
		case AnchorAlignment.HCENTER:
			return (width - rowWidth) / 2;
		case AnchorAlignment.RIGHT:
			return width - rowWidth;
		}
		return 0;
	}

	private int getRowsY() {
		int rowsHeight = rowCount * font.getHeight();
		switch (alignment & AnchorAlignment.VERTICAL_MASK) {
		case AnchorAlignment.VCENTER:
			return (getHeight() - rowsHeight) / 2;
		case AnchorAlignment.BOTTOM:
			return getHeight() - rowsHeight;
		}
		return 0;
	}

	/**
	 * Breaks the text into rows if the text, font, wrapping or (when wrapping) the width changed.
	 * A row holds the characters from its start to its end; a '\n' ends its row and belongs to none.
	 * Empty text, or text ending in '\n', ends with an empty row.
	 */
	private void layoutText() {
		if (!layoutNeeded && (!wraps || getWidth() == layoutWidth))
			return;
		layoutWidth = getWidth();
		int length = text.length();
		if (font == null || length == 0) {
			breaks.removeAllElements();
		}
		else if (wraps) {
			// formatString never finishes if a row cannot take a few characters: wrap no narrower
			int wrapWidth = layoutWidth;
			for (int i = 0; i < length; i++)
				wrapWidth = Math.max(wrapWidth, getFittingWidth(i, Math.min(i + 3, length)));
			ConcreteFont.formatString(text, wrapWidth, font, breaks);
		}
		else {
			ConcreteFont.formatString(text, Integer.MAX_VALUE, font, breaks);
		}
		rowCount = breaks.size();
		if (length == 0 || text.charAt(length - 1) == '\n')
			rowCount++;
		if (rowStarts.length < rowCount) {
			rowStarts = new int[rowCount];
			rowEnds = new int[rowCount];
		}
		int start = 0;
		for (int row = 0; row < breaks.size(); row++) {
			int end = breaks.elementAt(row).intValue();
			rowStarts[row] = start;
			rowEnds[row] = (end > start && text.charAt(end - 1) == '\n') ? end - 1 : end;
			start = end;
		}
		if (rowCount > breaks.size()) {
			rowStarts[rowCount - 1] = length;
			rowEnds[rowCount - 1] = length;
		}
		layoutNeeded = false;
		glyphsNeedUpdate = true;
	}

	/**
	 * Puts one AtlasSprite per visible character into the glyph group, where the rows place it.
	 */
	private void updateGlyphs() {
		layoutText();
		if (!glyphsNeedUpdate && glyphs != null && glyphsWidth == getWidthf() && glyphsHeight == getHeightf())
			return;
		if (glyphs == null) {
			FontTextureAtlas atlas = FontTextureAtlas.getAtlasForFont(font);
			glyphs = new AtlasSpriteGroup(atlas);
			texture = atlas.getTexture();
		}
		glyphs.removeAllChildren();
		int y = getRowsY();
		for (int row = 0; row < rowCount; row++) {
			int pen = getRowX(row);
			char previous = 0;
			for (int i = rowStarts[row]; i < rowEnds[row]; i++) {
				char c = text.charAt(i);
				ConcreteFont.CharacterInfo info = font.getCharacterInfo(c);
				if (i > rowStarts[row])
					pen += font.getKerning(previous, c);
				if (info.width > 0 && info.height > 0) {
					AtlasSprite glyph = new AtlasSprite();
					glyphs.addChild(glyph);
					glyph.setCharacter(info.character);
					glyph.setPosition(pen + info.xoffset, y + info.yoffset);
				}
				pen += info.xadvance;
				previous = c;
			}
			y += font.getHeight();
		}
		glyphsWidth = getWidthf();
		glyphsHeight = getHeightf();
		glyphsNeedUpdate = false;
	}

}
