package com.calvodex.erp.server.util;

import java.security.SecureRandom;

/*
 * Returns random integers in the range [0, 1000000) from a lazily created,
 * shared SecureRandom with its default seeding.
 * */

public class RandomNumberGenerator {
	private static SecureRandom randomGenerator = null;
	public static int GetRandomInteger()
	{
		if ( randomGenerator == null )
				randomGenerator = new SecureRandom();
		// The bound is exclusive, so results run from 0 to 999999.
		return randomGenerator.nextInt(1000000);
	}
}
