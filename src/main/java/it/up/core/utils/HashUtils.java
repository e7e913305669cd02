/*
 * Computes a cryptographic digest of bytes or a string and renders it as lowercase or uppercase
 * hex. The SHA-512 and SHA-256 overloads all funnel into computeMessageDigestAsHexString, which
 * calls computeMessageDigest and hands the raw bytes to StringUtils.byteArrayToHexString.
 */
package it.up.core.utils;

import java.security.MessageDigest;

public class HashUtils {
	/**
	 * Returns null when MessageDigest.getInstance rejects szDigestName, e.g. an unknown algorithm
	 * name; otherwise the full digest, 64 bytes for SHA-512 and 32 for SHA-256.
	 */
	public static byte[] computeMessageDigest(String szDigestName, byte[] aInput) {
		byte[] bs = null;
		MessageDigest md;
		
		try {
			md = MessageDigest.getInstance(szDigestName);
		}
		catch (Exception e) {
			return bs;
		}
		
		md.update(aInput);

		bs = md.digest();
		return bs;
	}
	
	public static String computeMessageDigestAsHexString(String szDigestName, byte[] aInput, boolean bUppercaseHex) {
		byte[] aOutput = computeMessageDigest(szDigestName, aInput);
		return (aOutput == null) ? null : StringUtils.byteArrayToHexString(aOutput, bUppercaseHex);
	}
	
	public static String computeSHA512AsHexString(byte[] aInput, boolean bUppercaseHex) {
		return computeMessageDigestAsHexString("SHA-512", aInput, bUppercaseHex);
	}
	
	public static String computeSHA512AsHexString(byte[] aInput) {
		return computeSHA512AsHexString(aInput, false);
	}
	
	public static String computeSHA512AsHexString(String szInput, boolean bUppercaseHex) {
		// A null string gives an empty string rather than null; getBytes uses the platform default
		// charset, so non-ASCII text can hash differently under another default.
		return (szInput == null) ? "" : computeSHA512AsHexString(szInput.getBytes(), bUppercaseHex);
	}

	public static String computeSHA512AsHexString(String szInput) {
		return (szInput == null) ? "" : computeSHA512AsHexString(szInput.getBytes(), false);
	}

	public static String computeSHA256AsHexString(byte[] aInput, boolean bUppercaseHex) {
		return computeMessageDigestAsHexString("SHA-256", aInput, bUppercaseHex);
	}
	
	public static String computeSHA256AsHexString(byte[] aInput) {
		return computeSHA256AsHexString(aInput, false);
	}
	
	public static String computeSHA256AsHexString(String szInput, boolean bUppercaseHex) {
		return (szInput == null) ? "" : computeSHA256AsHexString(szInput.getBytes(), bUppercaseHex);
	}

	public static String computeSHA256AsHexString(String szInput) {
		return (szInput == null) ? "" : computeSHA256AsHexString(szInput.getBytes(), false);
	}
}
