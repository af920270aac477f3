/*
 * Extends the standard random generator with helpers that draw from a range [min, max) by adding
 * min to a scaled uniform value, plus a shared instance for common use.
 */
package com.welronix.util;

public class Random extends java.util.Random {

    public static final Random sharedRandom = new Random();

    public Random() {
        super();
    }

    public Random(long seed) {
        super(seed);
    }

    public boolean nextBoolean() {
        // Takes a single random bit and returns true when it is zero.
        return next(1) == 0;
    }

    public double nextDouble(double range) {
        return nextDouble() * range;
    }

    public double nextDouble(double min, double max) {
        return nextDouble(max - min) + min;
    }

    public float nextFloat(float range) {
        return nextFloat() * range;
    }

    public float nextFloat(float min, float max) {
        return nextFloat(max - min) + min;
    }

    public Point.Float nextFloatPoint(float minX, float maxX, float minY, float maxY) {
        return new Point.Float(nextFloat(minX, maxX), nextFloat(minY, maxY));
    }

    public int nextInt(int min, int max) {
        // max is exclusive and must exceed min, since nextInt rejects a bound of zero or less.
        return nextInt(max - min) + min;
    }

    public Point.Int nextIntPoint(int minX, int maxX, int minY, int maxY) {
        return new Point.Int(nextInt(minX, maxX), nextInt(minY, maxY));
    }

    public long nextLong(long range) {
        long value;
        long result;
        do {
            value = nextLong() >>> 1;
            // Shifting drops the sign bit so value is never negative; the sum below overflows to
            // negative just when value lies in the final partial block of range.
            result = value % range;
            // Reject values from the incomplete last block so every
            // result is equally likely.
        } while (value - result + (range - 1) < 0);
        return result;
    }

    public long nextLong(long min, long max) {
        return nextLong(max - min) + min;
    }

}
