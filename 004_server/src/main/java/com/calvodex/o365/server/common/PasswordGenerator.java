package com.calvodex.o365.server.common;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Random passwords for accounts the product creates (for example migrated users).
 */
public class PasswordGenerator {

	private static final PasswordGenerator INSTANCE = new PasswordGenerator();
	private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
	private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String DIGITS = "0123456789";
	private static final String SPECIAL = "!@#$%^&*()-_=+[]{};:,.?";
	private final SecureRandom random = new SecureRandom();

	private PasswordGenerator() {
	}

	public static PasswordGenerator getInstance() {
		return INSTANCE;
	}

	/**
	 * A password of minLength to maxLength characters with at least minDigits digits and, when
	 * useSpecial, at least minSpecial special characters; onlyDigits gives digits only. letterCase
	 * is "lower", "upper" or "mixed" (mixed has at least one of each case). Characters in exclude
	 * (such as look-alikes "iloO10LI") are never used.
	 */
	public String generatePassword(int minLength, int maxLength, int minDigits, int minSpecial, boolean useSpecial, boolean onlyDigits, String letterCase, String exclude) {
		String letters = "upper".equalsIgnoreCase(letterCase) ? UPPER : "lower".equalsIgnoreCase(letterCase) ? LOWER : LOWER + UPPER;
		String digits = strip(DIGITS, exclude);
		String special = strip(SPECIAL, exclude);
		int length = minLength + random.nextInt(Math.max(1, maxLength - minLength + 1));
		List<Character> chars = new ArrayList<Character>();
		if (onlyDigits) {
			add(chars, digits, length);
		} else {
			add(chars, digits, minDigits);
			if (useSpecial) {
				add(chars, special, minSpecial);
			}
			if ("mixed".equalsIgnoreCase(letterCase)) {
				add(chars, strip(LOWER, exclude), 1);
				add(chars, strip(UPPER, exclude), 1);
			}
			String all = strip(letters, exclude) + digits + (useSpecial ? special : "");
			add(chars, all, length - chars.size());
		}
		Collections.shuffle(chars, random);
		StringBuilder password = new StringBuilder();
		for (Character c : chars) {
			password.append(c);
		}
		return password.toString();
	}

	private void add(List<Character> chars, String from, int count) {
		for (int i = 0; i < count && !from.isEmpty(); i++) {
			chars.add(from.charAt(random.nextInt(from.length())));
		}
	}

	private static String strip(String chars, String exclude) {
		StringBuilder kept = new StringBuilder();
		for (char c : chars.toCharArray()) {
			if (exclude == null || exclude.indexOf(c) < 0) {
				kept.append(c);
			}
		}
		return kept.toString();
	}
}
