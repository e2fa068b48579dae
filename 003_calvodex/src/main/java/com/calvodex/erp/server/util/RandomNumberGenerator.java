/*
 * Hands out pseudo-random ints from 0 to 999999 using one lazily created shared Random.
 */
package com.calvodex.erp.server.util;

import java.util.Random;

public class RandomNumberGenerator {
	private static Random randomGenerator = null;

	public static int GetRandomInteger() {
		if (randomGenerator == null) {
			randomGenerator = new Random();
		}
		return randomGenerator.nextInt(1000000);
	}
}
