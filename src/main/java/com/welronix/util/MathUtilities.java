package com.welronix.util;

public class MathUtilities
{
	/**
	 * Holds 0! through 12!, since 13! exceeds the int range. factorial accepts only k from 0 to
	 * 12.
	 */
	private static final int factorials[] =
	{
		1, 1, 2, 6, 24, 120, 720, 5040, 40320, 362880, 3628800, 39916800, 479001600
	};

	/**
	 * Computes the binomial coefficient C(n, k) = n! / (k! * (n - k)!).
	 */
	public static int binomial(int n, int k)
	{
		// Use the identity C(n, k) = C(n, n-k) to ensure that k <= n/2, which makes the product below as short as possible
		int nMinusK = n - k;
		if (k > nMinusK)
		{
			// Reflect
			int temp = nMinusK;
			nMinusK = k;
			k = temp;
		}

		// Build C(n-k+i, i) for i = 1..k, one factor of n!/(n-k)! at a time.
		long product = 1;
		for (int i = 1; i <= k; i++)
		{
			// Multiplies before dividing so each division is exact. C(5,2) has nMinusK 3: step 1
			// gives 4, and step 2 gives 4*5/2 = 10. Results above the int range are truncated by
			// the final cast.
			product = product * (nMinusK + i) / i;
		}
		// Each step's product is divisible by i, so the integer division is exact.
		return (int) product;
	}

	public static int factorial(int k)
	{
		return factorials[k];
	}

	/**
	 * Returns true when 0, 1, 2, 4, 8, etc. is passed.
	 */
	public static boolean isPowerOfTwo(int number)
	{
		// 0 is special-cased because nextPowerOfTwo(0) returns 1. Negative numbers give false.
		return (number == 0) ? true : (nextPowerOfTwo(number) == number);
	}

	/**
	 * Returns the index of the highest set bit, treating the number as unsigned: 17 gives 4, 0
	 * gives 0 and negatives give 31.
	 */
	public static int log2(int number)
	{
		// Do a binary search for the answer.
		// At each iteration the answer must lie in the interval [lo, hi]
		int lo = 0;
		int hi = 31;
		while (hi > lo)
		{
			// Rounding mid up makes lo = mid always advance. Rounding down could leave lo == mid
			// when hi = lo + 1 and loop forever.
			int mid = (lo + hi + 1) / 2;
			if (number >>> mid != 0)
			{
				lo = mid;
			}
			else
			{
				hi = mid - 1;
			}
		}
		// lo == hi: that single value must be the answer, so return it
		return lo;
	}

	/**
	 * If the number passed in is a power of two, it is returned exactly. Otherwise, the following power of two is
	 * returned. For instance, pass in 17, get 32.
	 */
	public static int nextPowerOfTwo(int number)
	{
		if (number < 2)
		{
			return 1;
		}
		// Copy the highest 1 to all of the lower bits to give a number that looks like 00..0011..11, then add 1 to
		// turn that into 00..0100..00, which is the next power of two at or above "number".
		number--;
		number |= number >> 1;
		number |= number >> 2;
		number |= number >> 4;
		number |= number >> 8;
		number |= number >> 16;
		return number + 1;
	}

	public static double pow(double a, double b)
	{
		return Math.pow(a, b);
	}

	public static double pow(double a, int b)
	{
		return Math.pow(a, b);
	}

	/**
	 * Rounds half away from zero, clamping to the int range; NaN gives 0.
	 * 
	 * @param number
	 *            the float
	 * @return the int result
	 */
	public static int round(float number)
	{
		if (Float.isNaN(number))
			return 0;
		// The int limits are promoted to float (-2^31 and 2^31), so these bounds also catch values
		// just past the range.
		if (number <= Integer.MIN_VALUE)
			return Integer.MIN_VALUE;
		if (number >= Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		// Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
		return number > 0 ? (int) (number + 0.5f) : (int) (number - 0.5f);
	}

}
