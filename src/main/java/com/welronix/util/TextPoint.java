/*
 * Holds a text position with a font name, anchor and alignment. Each constructor builds a new
 * Point.Int for the position, and fontName becomes "" when no name is passed.
 */
package com.welronix.util;

public class TextPoint
{
    public Point point;
    /**
     * Alignment and anchor stay at the int default of 0 unless the five-argument constructor sets
     * them.
     */
    public int alignment;
    public String fontName;
    public int anchor;

    public TextPoint()
    {
        point = new Point.Int(0, 0);
        fontName = "";
    }

    public TextPoint(int x, int y)
    {
        point = new Point.Int(x, y);
        fontName = "";
    }

    public TextPoint(int x, int y, String fontName)
    {
        point = new Point.Int(x, y);
        this.fontName = fontName;
    }

    public TextPoint(int x, int y, String fontName, int anchor, int alignment)
    {
        point = new Point.Int(x, y);
        this.fontName = fontName;
        this.anchor = anchor;
        this.alignment = alignment;
    }

    public TextPoint(Point point)
    {
        // Stores a new Point.Int built from the argument, not the argument object itself.
        this.point = new Point.Int(point);
        fontName = "";
    }

    public TextPoint(Point point, String fontName)
    {
        this.point = new Point.Int(point);
        this.fontName = fontName;
    }

    public TextPoint(String fontName)
    {
        point = new Point.Int(0, 0);
        this.fontName = fontName;
    }
}
