package com.jalvoto.encryption.utils;

import com.jalvoto.encryption.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Presents a "one-way" hashing algorithm where a mangled value cannot be undone.
 * Intended to be used like a Java String using the method:
 * String.hashCode(), where the returned value is to be stored as a password or key, 
 * for two strings which must be hidden.
 * 
 * Uses a digest (MD5 or SHA-512) of the salted input encoded as UTF-16LE,
 * then turns the resulting byte array into the corresponding garbled string.
 *
 */
public final class Mangler {
	
	/**
	 * Changing either algorithm, a salt or the UTF-16LE charset changes every mangled value, so
	 * values stored earlier would no longer match.
	 */
	private static final String MD5_DIGEST_ALGORITHM = "MD5";
	private static final String SHA512_DIGEST_ALGORITHM = "SHA-512";
	// salt placed before the input
	private static final String SALT_0 = "SALT_0_PLACEHOLDER";
	
	// salt placed after the input
	private static final String SALT_1 = "SALT_1_PLACEHOLDER";
	
	// salt placed after the input's last character
	private static final String SALT_2 = "SALT_2_PLACEHOLDER";
	
	private static final String STRING_FORMAT_UTF16_LE = "UTF-16LE";
	
	private Mangler() {
	}
	
	/**
	 * Creates a mangling hash using the MD5 digest from a non-decoded, UTF-16 format. 
	 * Returns this as a string, or null if there was an error in the digest.
	 * 
	 * @param String toMangle
	 * @return String _mangled or null if the mangle failed or the parameter was null
	 */
	public static String mangle(String toMangle) {
		// MD5 gives 16 bytes: six groups of four characters plus "**", 26 characters before any
		// "kk" becomes "~". Failures are only logged and return null.
		String mangled = null;
		if (toMangle != null) {
			byte[] thedigest;
			String _toMangle = SALT_0 + toMangle + SALT_1;
	    	try {
	    		MessageDigest md = MessageDigest.getInstance(MD5_DIGEST_ALGORITHM);
				thedigest = md.digest(_toMangle.getBytes(STRING_FORMAT_UTF16_LE));
				mangled = Garbler.garbleBytes(thedigest, Garbler.Encoding.ENCODING_BASE64_0);
			} catch (UnsupportedEncodingException uee) {
				Logger.LOG.warn("Encoding not supported: " + STRING_FORMAT_UTF16_LE, uee);
			} catch (NoSuchAlgorithmException nsae) {
				Logger.LOG.warn("Cipher algorithm not supported: " + MD5_DIGEST_ALGORITHM, nsae);
			}
		}
		return mangled;
	}
	
	/**
	 * @param String toMangle
	 * @return String _mangled or null if the mangle failed or the parameter was null
	 */
	public static String secureMangle(String toMangle) {
		String mangled = null;
		if (toMangle != null) {
			byte[] thedigest;
			// Adds the input's last character, or nothing for "": "abc" hashes SALT_0 + "abc" +
			// SALT_1 + "c" + SALT_2.
			String _toMangle = SALT_0 + toMangle + SALT_1 + toMangle.substring(Math.max(toMangle.length()-1, 0)) + SALT_2; 
	    	try {
	    		// SHA-512 gives 64 bytes, so 90 characters before any "kk" becomes "~".
	    		MessageDigest md = MessageDigest.getInstance(SHA512_DIGEST_ALGORITHM);
				thedigest = md.digest(_toMangle.getBytes(STRING_FORMAT_UTF16_LE));
				mangled = Garbler.garbleBytes(thedigest, Garbler.Encoding.ENCODING_BASE64_0);
			} catch (UnsupportedEncodingException uee) {
				Logger.LOG.warn("Encoding not supported: " + STRING_FORMAT_UTF16_LE, uee);
			} catch (NoSuchAlgorithmException nsae) {
				Logger.LOG.warn("Cipher algorithm not supported: " + SHA512_DIGEST_ALGORITHM, nsae);
			}
		}
		return mangled;
	}
	
	/**
	 * @param String toMangle
	 * @param length
	 * @return String _mangled or null if the mangle failed or the parameter was null
	 */
	public static String secureMangle(String toMangle, int length) {
		String mangled = null;
		if (toMangle != null) {
			byte[] thedigest;
			String _toMangle = SALT_0 + toMangle + SALT_1 + toMangle.substring(Math.max(toMangle.length()-1, 0)) + SALT_2; 
	    	try {
	    		MessageDigest md = MessageDigest.getInstance(SHA512_DIGEST_ALGORITHM);
				thedigest = md.digest(_toMangle.getBytes(STRING_FORMAT_UTF16_LE));
				mangled = Garbler.garbleBytes(thedigest, Garbler.Encoding.ENCODING_BASE64_0);
				// garbleBytes never returns null for ENCODING_BASE64_0. length must not be
				// negative: substring then throws StringIndexOutOfBoundsException, which these
				// catches don't handle. A length at or above the output size leaves it whole.
				if (mangled.length() > length) {
					mangled = mangled.substring(0, length);
				}
			} catch (UnsupportedEncodingException uee) {
				Logger.LOG.warn("Encoding not supported: " + STRING_FORMAT_UTF16_LE, uee);
			} catch (NoSuchAlgorithmException nsae) {
				Logger.LOG.warn("Cipher algorithm not supported: " + SHA512_DIGEST_ALGORITHM, nsae);
			}
		}
		return mangled;
	}
	
}
