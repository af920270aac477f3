/*
 * Loads a bitmap font from a binary resource into per-character metrics and kerning pairs, then
 * uses that data to measure text and wrap it into lines. Construction reads the stream block by
 * block, filling the character and kerning tables, the line metrics and the page image. A static
 * registry maps each face to its ascending list of sizes and each face_size name to a lazily
 * loaded font. initStatics builds that registry, and relayout rebuilds it whenever the default
 * layout changes. initStatics must run before any static lookup, because the two registry tables
 * are null until then.
 */
package com.welronix.system;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.util.IntVector;
import com.welronix.util.LittleEndianDataInputStream;
import com.welronix.util.RGBAColor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ConcreteFont
{
    /**
     * Block type bytes that readBinaryFile switches on; the switch does nothing for any other
     * type.
     */
    private static final int INFO_CODE = 1;
    private static final int COMMON_CODE = 2;
    private static final int PAGES_CODE = 3;
    private static final int CHARS_CODE = 4;
    private static final int KERNINGS_CODE = 5;

    /**
     * Maps fullFontName keys (face_size) to a Hashtable holding file, face and size, plus
     * loadedFont once getFont has built the font.
     */
    protected static Hashtable fonts;

    /**
     * Maps each face to an IntVector of its sizes, kept ascending by relayout, so index 0 is the
     * smallest size and the last index the largest.
     */
    protected static Hashtable fontFamilies;

    /**
     * File map from the layout's fonts dictionary; relayout looks up each metadata entry's file
     * here.
     */
    private static LayoutDictionary filemap;

    /**
     * Glyph metrics keyed by character, filled by readChars.
     */
    private Hashtable<Character, CharacterInfo> charToCharacterInfoMap = new Hashtable<Character, CharacterInfo>();
    /**
     * Two-level kerning table, from first character to second character to the pair's adjustment,
     * filled by readKernings.
     */
    private Hashtable<Character, Hashtable<Character, KerningInfo>> charToKerningTable = new Hashtable<Character, Hashtable<Character,KerningInfo>>();
    private boolean kerningEnabled = true;
    protected Image image;
    private int lineHeight;
    private int baseline;
    private String name;
    private int size;
    private int capHeight;

    /**
     * Glyph used for characters the font lacks: the '?' entry, or the space entry when there is no
     * '?'.
     */
    private CharacterInfo nonDisplayableCharacterInfo;

    /**
     * Metrics of one glyph as read from a chars block: x, y, width and height are unsigned, while
     * xoffset, yoffset and xadvance are signed. The measuring code advances the pen by xadvance
     * and treats max(xadvance, width) as the room a glyph covers.
     */
    public static class CharacterInfo
    {
        public char character;
        public int x;
        public int y;
        public int width;
        public int height;
        public int xoffset;
        public int yoffset;
        public int xadvance;

        public String toString()
        {
            return "character=" + character +
                ";	x=" + x +
                ";	y=" + y +
                ";	width=" + width +
                ";	height=" + height +
                ";	xoffset=" + xoffset +
                ";	yoffset=" + yoffset +
                ";	xadvance=" + xadvance;
        }
    }

    /**
     * One kerning pair; amount is added to the pen position between first and second.
     */
    private static class KerningInfo
    {
        public char first;
        public char second;
        public int amount;
    }

    /**
     * Shares rather than clones the source font's character and kerning tables and its image, so a
     * change to those tables shows in both fonts; kerningEnabled is copied by value and can then
     * differ.
     */
    protected ConcreteFont(ConcreteFont fontToCopy)
    {
        charToCharacterInfoMap = fontToCopy.charToCharacterInfoMap;
        charToKerningTable = fontToCopy.charToKerningTable;
        kerningEnabled = fontToCopy.kerningEnabled;
        image = fontToCopy.image;
        lineHeight = fontToCopy.lineHeight;
        baseline = fontToCopy.baseline;
        name = fontToCopy.name;
        size = fontToCopy.size;
        capHeight = fontToCopy.capHeight;
        nonDisplayableCharacterInfo = fontToCopy.nonDisplayableCharacterInfo;
    }

    /**
     * Builds the resource path as /fonts/<name>_<size>.bfnt, so font name body at size 12 reads
     * /fonts/body_12.bfnt.
     */
    public ConcreteFont(String fontName, int fontSize) throws java.io.IOException
    {
        this(fontName, fontSize, "/fonts/" + fontName + "_" + fontSize + ".bfnt");
    }

    public ConcreteFont(String fontName, int fontSize, String fontFile) throws java.io.IOException
    {
        name = fontName;
        size = fontSize;
        InputStream inputStream = ResourceLoader.getInstance().loadResource(fontFile);
        if (inputStream == null) throw new IllegalArgumentException("Specified file name doesn't exist: " + fontFile);
        readBinaryFile(inputStream);

        // The fallback glyph is chosen only after the whole file has been read, so it can come
        // from any chars block.
        nonDisplayableCharacterInfo = charToCharacterInfoMap.get(new Character('?'));
        if (nonDisplayableCharacterInfo == null)
        {
            // In case the font doesn't have a "?" character anywhere, just use a space.
            nonDisplayableCharacterInfo = charToCharacterInfoMap.get(new Character(' '));
        }
    }

    /**
     * Returns the pen advance, which is the fallback glyph's advance for characters the font
     * lacks; it is 0 only for '\n' when the font has no glyph for it, or when no fallback exists.
     */
    public int charWidth(char c)
    {
        CharacterInfo characterInfo = getCharacterInfo(c);
        if (characterInfo == null) return 0;

        return characterInfo.xadvance;
    }

    /**
     * return the width of the specified range of characters in the string.
     */
    public int charWidthOnly(String text, int start, int len)
    {
        return charWidthOnly(text, start, len, '\0');
    }

    /**
     * return the width of the specified range of characters in the string. If
     * firstChar is not zero then it is used as a character preceding
     * text.charAt(start) for use in determining kerning.
     */
    public int charWidthOnly(String text, int start, int len, char firstChar)
    {
        int offset = 0;
        char previousCharacter = firstChar;

        if (len == 0) return 0;

        // A preceding character shifts the start by its xadvance minus its width: an xadvance of
        // 10 and a width of 12 start the run at -2.
        if (firstChar != '\0')
        {
            CharacterInfo characterInfo = getCharacterInfo(firstChar);
            if (characterInfo != null)
            {
                offset = offset - characterInfo.width + charWidth(firstChar);
            }
        }

        // Sums each character's kerning with the previous one plus its advance; unlike
        // stringWidth, it ignores the first glyph's xoffset and any ink that overhangs the last
        // advance.
        for (int i = start; i < start + len; i++)
        {
            offset += getKerning(previousCharacter, text.charAt(i)) + charWidth(text.charAt(i));
            previousCharacter = text.charAt(i);
        }

        return offset;
    }

    public int getBaselinePosition()
    {
        return baseline;
    }

    public int getCapHeight()
    {
        return capHeight;
    }

    public int getHeight()
    {
        return lineHeight;
    }

    public int getCharacterCount()
    {
        return charToCharacterInfoMap.size();
    }

    /**
     * Unknown characters fall back to the substitute glyph, except '\n', which returns null when
     * the font has no glyph for it, so a line break measures as zero width.
     */
    public CharacterInfo getCharacterInfo(char aCharacter)
    {
        CharacterInfo characterInfo = charToCharacterInfoMap.get(new Character(aCharacter));
        if (characterInfo == null && aCharacter != '\n')
        {
            characterInfo = nonDisplayableCharacterInfo;
        }

        return characterInfo;
    }

    public Enumeration<Character> getFontCharacters()
    {
        return charToCharacterInfoMap.keys();
    }

    /**
     * A line may break between c1 and c2 after an Asian character or a space, before '(', or
     * between '(' and a space, but never right before punctuation, so that marks stay with the
     * preceding text.
     */
    private static boolean canSplitCharacters(char c1, char c2)
    {
        return ((isAsianCharacter(c1) || c1 == ' ' || c2 == '(' || (c1 == '(' && c2 == ' ')) && !isCharPunctuation(c2));
    }

    private static int fontHeight(ConcreteFont font)
    {
        return font.getHeight();
    }

    /**
     * Tries sizes from the largest down to the second smallest and returns the first whose full
     * text width fits maxWidth; when none fit, it returns the smallest without testing it. For
     * sizes [12, 16, 24], with text 100 wide at 24 and 70 wide at 16, a maxWidth of 80 gives 16.
     */
    public static int fontSize(String fontFamily, int maxWidth, String text)
    {
        IntVector sizes = (IntVector) fontFamilies.get(fontFamily);
        for (int index = sizes.size() - 1; index > 0; index--)
        {
            ConcreteFont font = getFont(fontFamily, sizes.elementAt(index).intValue());
            if (font.stringWidth(text) <= maxWidth)
            {
                return sizes.elementAt(index).intValue();
            }
        }
        return sizes.elementAt(0).intValue();
    }

    /**
     * Returns the font whose size lies between the desired height and the next larger size.
     */
    public static ConcreteFont getFontForHeight(String fontFamily, int desiredHeight)
    {
        // With sizes [12, 16, 24], a height of 18 gives 16 and a height of 30 gives 24; a height
        // below the smallest size matches no pair either and so also gives 24.
        IntVector sizes = (IntVector) fontFamilies.get(fontFamily);
        int sizesSize = sizes.size();
        for (int index = 0; index < sizesSize - 1; index++)
        {
            int thisFontSize = sizes.elementAt(index).intValue();
            int nextFontSize = sizes.elementAt(index + 1).intValue();
            if (thisFontSize <= desiredHeight && nextFontSize > desiredHeight)
            {
                return getFont(fontFamily, thisFontSize);
            }
        }

        // no matching size found, use the largest one
        return getFont(fontFamily, sizes.elementAt(sizesSize - 1).intValue());
    }

    public static int getFontHeight(String fontFamily, int fontSize)
    {
        return fontHeight(getFont(fontFamily, fontSize));
    }

    /**
     * Looks up this font's name as a family in the static registry, so it finds a size only if
     * relayout registered a font with this face.
     */
    public ConcreteFont getFontOfSize(int fontSize)
    {
        return getFont(name, fontSize);
    }

    public Image getImage()
    {
        return image;
    }

    /**
     * Returns 0 when kerning is off or when the pair is absent from either level of the table.
     */
    public int getKerning(char aCharacter, char anotherCharacter)
    {
        if (kerningEnabled)
        {
            int result = 0;
            Hashtable kerningTable = charToKerningTable.get(new Character(aCharacter));
            if (kerningTable != null)
            {
                KerningInfo kerningInfo = (KerningInfo) kerningTable.get(new Character(anotherCharacter));
                if (kerningInfo != null)
                {
                    result = kerningInfo.amount;
                }
            }
            return result;
        }
        else
        {
            return 0;
        }
    }

    public String getName()
    {
        return name;
    }

    public int getSize()
    {
        return size;
    }

    /**
     * Moves x left so that the range ends at x for RIGHT or is centred on x for HCENTER, using the
     * stringWidth extent; any other horizontal value leaves x unchanged.
     */
    protected int getX(String text, int start, int len, int x, int alignment)
    {
        // the Top left is default
        switch (alignment & AnchorAlignment.HORIZONTAL_MASK)
        {
            case AnchorAlignment.RIGHT:
                x -= stringWidth(text, start, len);
                break;
            case AnchorAlignment.HCENTER:
                x -= stringWidth(text, start, len) / 2;
                break;
        }
        return x;
    }

    /**
     * BOTTOM lifts the text by the full line height. VCENTER lifts it so the middle of the
     * capitals lands on y: with baseline 20 and capHeight 14, the caps span 6 to 20 below the top,
     * so y moves up by 7 + 6 = 13.
     */
    protected int getY(int y, int alignment)
    {
        // the Top left is default
        switch (alignment & AnchorAlignment.VERTICAL_MASK)
        {
            case AnchorAlignment.BOTTOM:
                y -= lineHeight;
                break;
            case AnchorAlignment.VCENTER:
                y -= (getCapHeight() / 2) + (getBaselinePosition() - getCapHeight());
                break;
        }
        return y;
    }

    /**
     * Returns white for every font.
     */
    public RGBAColor getFontColor()
    {
        return RGBAColor.getWhiteColor();
    }

    public boolean isKerningEnabled()
    {
        return kerningEnabled;
    }

    public void setKerningEnabled(boolean kerningEnabled)
    {
        this.kerningEnabled = kerningEnabled;
    }

    /**
     * Computes where the offset is of the first letter.
     */
    public int leftOffset(String text)
    {
        // Empty text has no first glyph, so it reports 0.
        if (text.length() > 0)
        {
            CharacterInfo characterInfo = getCharacterInfo(text.charAt(0));
            if (characterInfo != null)
            {
                return characterInfo.xoffset;
            }
        }
        return 0;
    }

    /**
     * Computes the smallest offset of the first letter over all lines.
     */
    public static int leftOffset(String text, ConcreteFont font, IntVector breaks)
    {
        int offset = 0;
        if (text.length() > 0)
        {
            CharacterInfo characterInfo = font.getCharacterInfo(text.charAt(0));
            offset = characterInfo != null ? characterInfo.xoffset : 0;
            // Each break except the last is the exclusive end of a line and therefore the index of
            // the next line's first character; the last break is the end of the text and is
            // skipped.
            int endIndex = breaks.size() - 1;
            for (int i = 0; i < endIndex; i++)
            {
                CharacterInfo otherCharacterInfo = font.getCharacterInfo(text.charAt(breaks.elementAt(i).intValue()));
                if (otherCharacterInfo != null && otherCharacterInfo.xoffset < offset)
                {
                    offset = otherCharacterInfo.xoffset;
                }
            }
        }
        return offset;
    }

    /**
     * Takes in the text, wrapWidth and font, and fills breaks with the offsets
     * where the string should be broken to fit into wrapWidth.
     */
    public static void formatString(String text, int wrapWidth, ConcreteFont font, IntVector breaks)
    {
        // Clears earlier results first; null text, empty text or a zero wrap width leave breaks
        // empty.
        breaks.removeAllElements();
        if (text == null || text.length() == 0 || wrapWidth == 0) return;

        // Each pass of the outer loop lays out one line starting at index, and the break it adds
        // is that line's exclusive end. With wrapWidth 30 and every glyph 10 wide, "ab cd" yields
        // breaks [3, 5]: the space at index 2 fits exactly and marks a split point, then 'c'
        // overflows, so the first line ends after the space.
        int len = text.length();
        int index = 0;
        while (index < len)
        {
            // i stays one past the character being measured, so storing i as a break ends the line
            // after currentCharacter.
            int i = index + 1; // One past the index of the current character
            char previousCharacter = '\0';
            char currentCharacter = i <= len ? text.charAt(i - 1) : '\0';

            int measuredWidth = 0;
            int oldX = 0;
            int oldIndex = 0;
            boolean complete = false;
            while (i <= len)
            {
                int currentIndex = i - 1;
                char nextCharacter = i < len ? text.charAt(i) : '\0';
                // A newline ends the line after itself, so it stays on the line it closes;
                // complete records that this break is already stored.
                if (currentCharacter == '\n')
                {
                    breaks.addElement(i);
                    complete = true;
                    break;
                }

                // The fallback glyph must exist here, which holds when the font has a '?' or a
                // space entry.
                CharacterInfo characterInfo = font.getCharacterInfo(currentCharacter);
                int currentCharacterWidth = characterInfo.xadvance;
                if (currentIndex > index)
                {
                    // kerning and letter widths apply to previous letter
                    currentCharacterWidth += font.getKerning(previousCharacter, currentCharacter);
                }
                else
                {
                    // The first glyph of a line adds its xoffset instead of kerning.
                    currentCharacterWidth += characterInfo.xoffset;
                }

                // A glyph overflows when its advance, or its ink width if that is larger, would
                // pass wrapWidth; spaces never overflow, so trailing spaces stay on the line they
                // follow.
                if (Math.max(currentCharacterWidth, characterInfo.width) + measuredWidth > wrapWidth && currentCharacter != ' ')
                {
                    // The last split point wins; oldIndex breaks right after the character that
                    // allowed the split.
                    if (oldX != 0)
                    {
                        i = oldIndex;
                        break;
                    }
                    else if (isCharPunctuation(currentCharacter))
                    {
                        // carry the preceding character onto the next line together with the punctuation
                        i -= 2;
                        // When the preceding character is a space, the break moves back one more
                        // place, so the character before that space moves to the next line as
                        // well.
                        if (previousCharacter == ' ') i--;
                    }
                    else
                    {
                        // Breaks before the overflowing character.
                        i--;
                    }
                    break;
                }

                measuredWidth += currentCharacterWidth;

                // Records the latest split point; a '/' also allows a break right after it.
                if (canSplitCharacters(currentCharacter, nextCharacter) || currentCharacter == '/')
                {
                    oldX = measuredWidth;
                    oldIndex = i;
                }

                i++;
                previousCharacter = currentCharacter;
                currentCharacter = nextCharacter;
            }

            // Guarantees progress, since a line always takes at least one character, even one
            // wider than wrapWidth; a pass that runs off the end is clamped to the text length.
            if (i <= index) i = index + 1;
            if (i > len) i = len;

            if (!complete) breaks.addElement(i);
            index = i;
        }
    }

    public static String fullFontName(String fontName, int fontSize)
    {
        return fontName + "_" + fontSize;
    }

    /**
     * <p>Gets the largest size font of the specified family.</p>
     * @return The largest size font of the specified family. The returned object could be null if the specified font cannot be found.
     */
    public static ConcreteFont getFont(String fontFamily)
    {
        IntVector sizes = (IntVector) fontFamilies.get(fontFamily);
        return getFont(fontFamily, sizes.elementAt(sizes.size() - 1).intValue());
    }

    /**
     * Loads each registered font on its first request and stores it under loadedFont, locking on
     * that font's info table so concurrent callers build it only once; an unregistered name
     * returns null. The stored file name is used with a leading '/'.
     */
    public static ConcreteFont getFont(String fontName, int fontSize)
    {
        ConcreteFont f;
        String fullName = fullFontName(fontName, fontSize);
        Hashtable info = (Hashtable) fonts.get(fullName);
        if (info == null)
        {
            f = null;
        }
        else
        {
            synchronized (info)
            {
                f = (ConcreteFont) info.get("loadedFont");
                if (f == null)
                {
                    try
                    {
                        f = new ConcreteFont((String)info.get("face"), ((Integer)info.get("size")).intValue(), "/"+(String)info.get("file"));
                    }
                    catch (IOException e)
                    {
                        System.err.println("Error loading font ("+info.get("file")+"): "+e);
                    }
                    info.put("loadedFont", f);
                }
            }
        }
        return f;
    }

    /**
     * Same search as fontSize, but it returns the font rather than its size.
     */
    public static ConcreteFont getFont(String fontFamily, int maxWidth, String text)
    {
        IntVector sizes = (IntVector) fontFamilies.get(fontFamily);
        for (int index = sizes.size() - 1; index > 0; index--)
        {
            ConcreteFont font = getFont(fontFamily, sizes.elementAt(index).intValue());
            if (font.stringWidth(text) <= maxWidth) return font;
        }
        return getFont(fontFamily, sizes.elementAt(0).intValue());
    }

    /**
     * Creates empty registries, fills them from the current layout and registers a listener that
     * rebuilds them on each layout change; call it before any static lookup.
     */
    public static void initStatics()
    {
        fontFamilies = new Hashtable();
        fonts = new Hashtable();
        filemap = null;

        relayout();

        Layout.getDefaultLayout().addLayoutListener(new Layout.LayoutListener()
        {
            public void layoutChanged(LayoutDictionary newLayout)
            {
                relayout();
            }
        });
    }

    private static boolean isAsianCharacter(char c)
    {
        // Treats code points 0x2E80 to 0x9FFF and 0xAC00 to 0xFAFF as Asian, and a line may break
        // after any of them.
        return ((c >= 0x2e80 && c < 0xa000) || (c >= 0xac00 && c < 0xfb00));
    }

    private static boolean isCharPunctuation(char c)
    {
        // Covers the ASCII sentence marks plus the listed full-width marks and ranges;
        // formatString keeps these away from the start of a line where it can.
        return (c == '.' || c == ',' || c == '!' || c == '?' || c == ':' || c == ';' || c == '\u3002' || c == '\u3001' || c == '\uff01' || c == '\uff0c'
                || (c >= '\u300c' && c <= '\u3011') || (c >= '\u2010' && c <= '\u201f') || (c >= '\uff10' && c <= '\uff1f') || (c >= '\uff60' && c <= '\uff64'));
    }

    private void loadImage(String fileName)
    {
        // A missing page name or an image that will not load aborts construction with
        // IllegalArgumentException, which readBinaryFile does not catch.
        if (fileName == null) throw new IllegalArgumentException("No page (bitmap) found in font file");

        image = Image.getImage(fileName);

        if (image == null) throw new IllegalArgumentException("Unable to load bitmap specified in font file");
    }

    private boolean readBinaryFile(InputStream inputStream)
    {
        LittleEndianDataInputStream dataInputStream = new LittleEndianDataInputStream(inputStream);
        try
        {
            // The stream must start with the bytes 'B', 'M' and 'F', followed by a version byte of
            // 3 or 4; anything else returns false, and reading stops at the first byte that does
            // not match.
            if (dataInputStream.readByte() == 'B' && dataInputStream.readByte() == 'M' && dataInputStream.readByte() == 'F')
            {
                byte thisByte = dataInputStream.readByte();
                if (thisByte != 3 && thisByte != 4)
                {
                    System.err.println("Unsupported file version: " + thisByte);
                    return false;
                }
                // blocks are read until the end of the stream is reached
                while (true)
                {
                    int blockType = dataInputStream.readUnsignedByte();
                    int size = dataInputStream.readInt();
                    switch (blockType)
                    {
                        case INFO_CODE:
                            readInfo(dataInputStream, size);
                            break;
                        case COMMON_CODE:
                            readCommon(dataInputStream, size);
                            break;
                        case PAGES_CODE:
                            readPages(dataInputStream, size);
                            break;
                        case CHARS_CODE:
                            readChars(dataInputStream, size);
                            break;
                        case KERNINGS_CODE:
                            readKernings(dataInputStream, size);
                            break;
                        default:
                            break;
                    }
                }
            }
            else
            {
                return false;
            }
        }
        catch (EOFException e)
        {
            /* noop */
        }
        catch (IOException ioe)
        {
            return false;
        }
        return true;
    }

    private void readChars(LittleEndianDataInputStream dataInputStream, int size) throws IOException
    {
        // Each record is 20 bytes (a 4-byte character, four unsigned shorts, three signed shorts
        // and 2 skipped bytes), so a 200-byte block holds 10 glyphs. Characters are cut to 16
        // bits, and a later duplicate replaces an earlier one.
        int numChars = size / 20;

        for (int i = 0; i < numChars; i++)
        {
            CharacterInfo characterInfo = new CharacterInfo();
            characterInfo.character = (char) dataInputStream.readInt();
            characterInfo.x = dataInputStream.readUnsignedShort();
            characterInfo.y = dataInputStream.readUnsignedShort();
            characterInfo.width = dataInputStream.readUnsignedShort();
            characterInfo.height = dataInputStream.readUnsignedShort();
            characterInfo.xoffset = dataInputStream.readShort();
            characterInfo.yoffset = dataInputStream.readShort();
            characterInfo.xadvance = dataInputStream.readShort();
            dataInputStream.skip(2);

            charToCharacterInfoMap.put(new Character(characterInfo.character), characterInfo);
        }
    }

    /**
     * A block larger than 15 bytes also carries capHeight in its next 2 bytes; otherwise capHeight
     * equals baseline. The skip accounts for the bytes already read, so a 15-byte block skips 11
     * bytes after its first 4.
     */
    private void readCommon(LittleEndianDataInputStream dataInputStream, int size) throws IOException
    {
        lineHeight = dataInputStream.readUnsignedShort();
        baseline = dataInputStream.readUnsignedShort();

        if (size > 15)
        {
            capHeight = dataInputStream.readUnsignedShort();

            dataInputStream.skip(size - 6);
        }
        else
        {
            capHeight = baseline;

            dataInputStream.skip(size - 4);
        }
    }

    private void readInfo(LittleEndianDataInputStream dataInputStream, int size) throws IOException
    {
        dataInputStream.skip(size);
    }

    private void readKernings(LittleEndianDataInputStream dataInputStream, int size) throws IOException
    {
        // Each pair is 10 bytes (two 4-byte characters and a signed short amount), so a 50-byte
        // block holds 5 pairs; a repeated pair replaces the earlier amount.
        int numKernings = size / 10;

        for (int i = 0; i < numKernings; i++)
        {
            KerningInfo kerningInfo = new KerningInfo();
            kerningInfo.first = (char) dataInputStream.readInt();
            kerningInfo.second = (char) dataInputStream.readInt();
            kerningInfo.amount = dataInputStream.readShort();

            Hashtable kerningTable = charToKerningTable.get(new Character(kerningInfo.first));
            if (kerningTable == null)
            {
                kerningTable = new Hashtable();
                charToKerningTable.put(new Character(kerningInfo.first), kerningTable);
            }
            kerningTable.put(new Character(kerningInfo.second), kerningInfo);
        }
    }

    private void readPages(LittleEndianDataInputStream dataInputStream, int size) throws IOException
    {
        // Loads the page image named by the first string in the block, through Image.getImage.
        loadImage(dataInputStream.readUTF8());
    }

    /**
     * Rebuilds both registries from the fonts dictionary of the default resources, and the clears
     * drop every loaded font, so later getFont calls reload from the new file map. When that
     * dictionary is absent, it only prints a warning and keeps whatever was registered before.
     */
    private static void relayout()
    {
        LayoutDictionary resources = Layout.getDefaultResources();
        LayoutDictionary r = resources.getDictionary("fonts", false);
        if (r == null)
        {
            System.err.println("*** No font resource information available. No text will be displayed." +
            		" Did you include font information in the layout for this screen size? Is layout.plist included?");
        }
        else
        {
            // Clear out what we know about previously known fonts and sizes.
            fonts.clear();
            fontFamilies.clear();

            filemap = r.getDictionary("filemap");

            LayoutDictionary mapping = r.getDictionary("metadatamap");
            for (Enumeration e = mapping.keys(); e.hasMoreElements();)
            {
                String fontName = (String) e.nextElement();
                LayoutDictionary info = mapping.getDictionary(fontName);
                String face = info.getString("face");
                if (face == null)
                {
                    // Every metadata entry needs a face and a matching file map entry; otherwise
                    // the rebuild stops with IllegalStateException and leaves the registries
                    // partly filled.
                    throw new IllegalStateException("No face specified for " + fontName);
                }
                int size = info.getInt("size");
                IntVector sizes = (IntVector) fontFamilies.get(face);
                if (sizes == null)
                {
                    // make a new size vector
                    sizes = new IntVector();
                    fontFamilies.put(face, sizes);
                }
                // the sizes arrays are always sorted with largest last
                int index;
                // Insertion keeps sizes ascending: adding 16 to [12, 24] stops at 12 and inserts
                // at index 1, giving [12, 16, 24]. An equal size goes after its match, so
                // duplicates remain.
                for (index = sizes.size() - 1; index >= 0; index--)
                {
                    if (sizes.elementAt(index).intValue() <= size)
                    {
                        break;
                    }
                }
                sizes.insertElementAt(new Integer(size), index + 1);

                Hashtable fontInfo = new Hashtable();
                Object value = filemap.get(fontName);
                if (value == null)
                {
                    throw new IllegalStateException("Bad configuration - font meta data is specified for " + fontName + " but the file doesn't actually exist.");
                }
                fontInfo.put("file", value);
                fontInfo.put("face", face);
                fontInfo.put("size", new Integer(size));
                // The key matches fullFontName(face, size), which getFont uses for lookup; a later
                // entry with the same face and size replaces this one.
                String fullFontName = face + "_" + size;
                fonts.put(fullFontName, fontInfo);
            }
        }
    }

    public int stringWidth(String text)
    {
        return stringWidth(text, 0, text.length());
    }

    public int stringWidth(String text, int start, int len)
    {
        return stringWidth(text, start, len, '\0');
    }

    /**
     * return the width of the specified range of characters in the string. If
     * firstChar is not zero then it is used as a character preceding
     * text.charAt(start) for use in determining kerning.
     */
    public int stringWidth(String text, int start, int len, char firstChar)
    {
        int maxOffset = 0;
        int offset = 0;
        char previousCharacter = firstChar;

        // Returning here, before charAt(start), keeps an empty range from reading past the end of
        // the text.
        if (len == 0) return 0;

        if (firstChar != '\0')
        {
            CharacterInfo characterInfo = getCharacterInfo(firstChar);
            if (characterInfo != null)
            {
                offset = offset - characterInfo.width + charWidth(firstChar);
            }
        }

        // The result is the rightmost extent of any glyph rather than the final pen position, and
        // the pen starts at the first glyph's xoffset.
        CharacterInfo characterInfo = getCharacterInfo(text.charAt(start));
        if (characterInfo != null)
        {
            offset += characterInfo.xoffset;
        }
        maxOffset = offset;

        // With 'A' (xoffset 1, xadvance 8, width 9) and 'B' (xadvance 7, width 7) kerned by -1,
        // the extents are 1 + 9 = 10 and then 9 - 1 + 7 = 15, so the result is 15.
        for (int i = start; i < start + len; i++)
        {
            char character = text.charAt(i);

            offset += getKerning(previousCharacter, character);

            characterInfo = getCharacterInfo(character);
            if (characterInfo != null)
            {
                int letterSize = Math.max(characterInfo.xadvance, characterInfo.width);
                maxOffset = Math.max(maxOffset, offset + letterSize);
                offset += characterInfo.xadvance;
            }
            previousCharacter = character;
        }
        return maxOffset;
    }

    public String toString()
    {
        return super.toString() + " {" + getName() + " " + getSize() + "}";
    }
}
