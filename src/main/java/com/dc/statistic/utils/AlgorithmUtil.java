/*
 * Returns the MD5 of a string's UTF-8 bytes as 32 lowercase hex digits.
 */
package com.dc.statistic.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 
 * 算法工具类
 * 
 */
public class AlgorithmUtil {

	/**
	 * 32位小写MD5
	 */
	public static String MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// Signum 1 keeps the digest positive, and %032x restores leading zero digits that
			// BigInteger drops; e.g. a digest starting 0x0a prints as 0a.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
