/*
 * Holds a color as four float components, red, green, blue and alpha, built from floats, from a
 * packed 0xRRGGBB integer or from hue, saturation and value. Named colors are shared instances
 * created on their first request, and Mutable is the subclass whose components can be changed
 * after construction.
 */
package com.welronix.util;

public class RGBAColor {

    /**
     * Each stays null until its getter first runs, then that same instance is returned on every
     * later call.
     */
    static RGBAColor blackColor;
    static RGBAColor blueColor;
    static RGBAColor brownColor;
    static RGBAColor clearColor;
    static RGBAColor cyanColor;
    static RGBAColor darkGrayColor;
    static RGBAColor grayColor;
    static RGBAColor greenColor;
    static RGBAColor lightGrayColor;
    static RGBAColor magentaColor;
    static RGBAColor orangeColor;
    static RGBAColor purpleColor;
    static RGBAColor redColor;
    static RGBAColor whiteColor;
    static RGBAColor yellowColor;

    /**
     * No range is enforced here; getPlatformColor assumes each lies in 0 to 1.
     */
    protected float r, g, b, a;

    public RGBAColor() {
        this(1.0f, 1.0f, 1.0f, 1.0f);
    }

    public RGBAColor(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
    
    public RGBAColor(int color) {
        // Uses only the low 24 bits and always gives full alpha; for example 0xff8000 gives r = 1,
        // g = 128/255 (about 0.502), b = 0.
        this((float) ((color & 0xff0000) >> 16) / 255.0f, (float) ((color & 0xff00) >> 8) / 255.0f, (float) (color & 0xff) / 255.0f, 1.0f);
    }

    public static RGBAColor createRGBAColorFromHSV(float h, float s, float v, float a) {

        // fix up hue to be within the 0-360 degree range
        while (h < 0) {
            h += 360;
        }
        while (h > 360) {
            h -= 360;
        }

        float r, g, b;
        // Each channel is a ramp of height 2 over its 120-degree sector, clipped at 1 below; for h
        // = 30, r = 1.5 and g = 0.5, and after clipping r = 1, giving orange.
        if (h < 120f) {
            r = (120f - h) / 60f;
            g = h / 60f;
            b = 0;
        } else if (h < 240f) {
            r = 0;
            g = (240f - h) / 60f;
            b = (h - 120f) / 60f;
        } else {
            r = (h - 240f) / 60f;
            g = 0;
            b = (360f - h) / 60f;
        }
        r = (r > 1) ? 1 : r;
        g = (g > 1) ? 1 : g;
        b = (b > 1) ? 1 : b;
        // Blends each channel toward 1 by 1 - s, so s = 0 gives white before scaling by value;
        // with s = 0.5 a channel of 0 becomes 0.5.
        r = 1 - s + s * r;
        g = 1 - s + s * g;
        b = 1 - s + s * b;
        
        return new RGBAColor(r * v, g * v, b * v, a);

    }

    public static RGBAColor getBlackColor() {
        if (blackColor == null) {
            blackColor = new RGBAColor(0f, 0f, 0f, 1f);
        }
        return blackColor;
    }

    public static RGBAColor getBlueColor() {
        if (blueColor == null) {
            blueColor = new RGBAColor(0f, 0f, 1f, 1f);
        }
        return blueColor;
    }

    public static RGBAColor getBrownColor() {
        if (brownColor == null) {
            brownColor = new RGBAColor(0.6f, 0.4f, 0.2f, 1f);
        }
        return brownColor;
    }

    public static RGBAColor getClearColor() {
        if (clearColor == null) {
            clearColor = new RGBAColor(0f, 0f, 0f, 0f);
        }
        return clearColor;
    }

    public static RGBAColor getCyanColor() {
        if (cyanColor == null) {
            cyanColor = new RGBAColor(0f, 1f, 1f, 1f);
        }
        return cyanColor;
    }

    public static RGBAColor getDarkGrayColor() {
        if (darkGrayColor == null) {
            darkGrayColor = new RGBAColor(0.33333f, 0.33333f, 0.33333f, 1f);
        }
        return darkGrayColor;
    }

    public static RGBAColor getGrayColor() {
        if (grayColor == null) {
            grayColor = new RGBAColor(0.5f, 0.5f, 0.5f, 1f);
        }
        return grayColor;
    }

    public static RGBAColor getGreenColor() {
        if (greenColor == null) {
            greenColor = new RGBAColor(0f, 1f, 0f, 1f);
        }
        return greenColor;
    }

    public static RGBAColor getLightGrayColor() {
        if (lightGrayColor == null) {
            lightGrayColor = new RGBAColor(0.66667f, 0.66667f, 0.66667f, 1f);
        }
        return lightGrayColor;
    }

    public static RGBAColor getMagentaColor() {
        if (magentaColor == null) {
            magentaColor = new RGBAColor(1f, 0f, 1f, 1f);
        }
        return magentaColor;
    }

    public static RGBAColor getOrangeColor() {
        if (orangeColor == null) {
            orangeColor = new RGBAColor(1f, 0.5f, 0.0f, 1f);
        }
        return orangeColor;
    }

    public static RGBAColor getPurpleColor() {
        if (purpleColor == null) {
            purpleColor = new RGBAColor(0.5f, 0f, 0.5f, 1f);
        }
        return purpleColor;
    }

    public static RGBAColor getRedColor() {
        if (redColor == null) {
            redColor = new RGBAColor(1f, 0f, 0f, 1f);
        }
        return redColor;
    }

    public static RGBAColor getWhiteColor() {
        if (whiteColor == null) {
            whiteColor = new RGBAColor(1f, 1f, 1f, 1f);
        }
        return whiteColor;
    }

    public static RGBAColor getYellowColor() {
        if (yellowColor == null) {
            yellowColor = new RGBAColor(1f, 1f, 0f, 1f);
        }
        return yellowColor;
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object o) {
        // Compares components with exact float equality, so two colors match only when all four
        // floats are identical.
        return o != null && o instanceof RGBAColor && ((RGBAColor) o).r == r && ((RGBAColor) o).g == g && ((RGBAColor) o).b == b && ((RGBAColor) o).a == a;
    }

    /**
     * Returns the alpha component of the color
     * 
     * @return The alpha component, from 0.0 for clear to 1.0 for opaque.
     */
    public float getAlpha() {
        return a;
    }

    public float getBlue() {
        return b;
    }

    public float getGreen() {
        return g;
    }

    public int getPlatformColor() {
        // Packs alpha, red, green and blue into 8 bits each by truncation; opaque white gives all
        // bits set, which as an int is -1, and r = 0.502 gives 128.
        return (((int) (a * 255.0f)) << 24) | (((int) (r * 255.0f)) << 16) | (((int) (g * 255.0f)) << 8) | ((int) (b * 255.0f));
    }

    public float getRed() {
        return r;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return Float.floatToIntBits(r) + 47 * Float.floatToIntBits(g) + 29 * Float.floatToIntBits(b) + 173 * Float.floatToIntBits(a);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return super.toString() + " {r = " + r + "; g = " + g + "; b = " + b + "; a = " + a + "}";
    }
    
    /**
     * Because equals and hashCode read the components, a Mutable should not be changed while held
     * as a key in a hash table; Mutable(RGBAColor) copies a shared named color so it can be edited
     * without touching the shared one.
     */
    public static class Mutable extends RGBAColor {
        
        public Mutable() {
            super();
        }

        public Mutable(float r, float g, float b, float a) {
            super(r, g, b, a);
        }
        
        public Mutable(int color) {
            super(color);
        }

        public Mutable(RGBAColor that) {
            super(that.r, that.g, that.b, that.a);
        }

        public void set(float r, float g, float b, float a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }
        
        public void setAlpha(float a) {
            this.a = a;
        }
        
        public void setBlue(float b) {
            this.b = b;
        }
        
        public void setGreen(float g) {
            this.g = g;
        }
        
        public void setRed(float r) {
            this.r = r;
        }
        
    }

}
