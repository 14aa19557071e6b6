package com.jalvoto.encryption.utils;

import com.jalvoto.encryption.Logger;
import com.jalvoto.java.util.StringUtils;
import com.jalvoto.java.util.collections.LruHashMap;

import java.io.UnsupportedEncodingException;

/**
 * Performs string encoding and decoding via different substitution
 * ciphers. To keep the string being encoded intact, will take whatever
 * characters are passed in and pass them through a pre-encoding UTF-16. Likewise,
 * decoded bytes are turned back into a string with the corresponding UTF-16
 * before passing them out.
 * No security precautions have been taken with the encoded string,
 * which are just rearrangements of the original string.
 *
 */
public final class Garbler {
	/**
	 * Each alphabet needs 64 distinct characters: garbling indexes it with a 6-bit value and
	 * ungarbling maps back with indexOf. Neither may hold '*' or '~', which mark padding and the
	 * "kk" shorthand.
	 */
	private static final String BASE_64_0_STRING = "kaylnousehibcdfgjmpqrtvwxz0123456789MATHEWJSONCRKBDFGILPQUVXYZ()";
	private static final String BASE_64_1_STRING = "oejmpuibcxzyh56789PKBYMSUILZQCRATVXONDFGHEWJ01234dfgswkaqrtvln()";
	
	private static final int BITS_6 = 6;
	private static final int BITS_8 = 8;
	private static final int BITS_12 = 12;
	private static final int BITS_16 = 16;
	private static final int BITS_18 = 18;
	private static final int MASK_0011_1111 = 63;
	private static final int UNSIGNED_BYTE_MAX_VALUE = 256;
	private static final int DEFAULT_CACHE_SIZE = 256;
	private static final int MASK_00FF = 255;
	private static final char[] BASE_64_0_CHARS = BASE_64_0_STRING.toCharArray();
	private static final char[] BASE_64_1_CHARS = BASE_64_1_STRING.toCharArray();

	private static final String STRING_FORMAT_UTF16_LE = "UTF-16LE";
	/**
	 * Used only for ENCODING_BASE64_0; ENCODING_BASE64_1 results are recomputed on every call.
	 */
	private static final LruHashMap<String,String> GARBLE_CACHE = new LruHashMap<String,String>(DEFAULT_CACHE_SIZE);
	private static final LruHashMap<String,String> UNGARBLE_CACHE = new LruHashMap<String,String>(DEFAULT_CACHE_SIZE);
	
	private Garbler() {
	}
	
	/**
	 * Types of algorithm encoding available based on the locally defined
	 * character arrays above.
	 */
	public static enum Encoding{
		ENCODING_PLAINTEXT,
		ENCODING_BASE64_0,
		ENCODING_BASE64_1,
	}
	
	/**
	 * This takes a String, look up its corresponding byte array 
	 * and return the string representation of that byte array using
	 * the character arrays above.
	 * 
	 * This call is meant to be used on an individual basis for a single string.
	 * 
	 * TODO make this configurable to an implementing application: for example
	 * an application could provide its own string encoding, algorithm, character set,
	 * etc., so it can provide its own instance of a Garbler.
	 * 
	 * @param toGarble
	 * @param encoding
	 * @return garbled string or empty string on failure
	 */
	public static String garble(String toGarble, Encoding encoding){
		String result;
		if ("".equals(toGarble)) {
			result = "";
		} else {
			// encoding must not be null, since switching on a null enum throws
			// NullPointerException. Empty input returns "" for every encoding.
			switch (encoding) {
				case ENCODING_BASE64_0 : result = GARBLE_CACHE.get(toGarble);
										if (result == null) {
											result = garble(toGarble, BASE_64_0_CHARS);
											GARBLE_CACHE.put(toGarble, result);
										}
										break;
				// The second pass garbles the UTF-16LE bytes of the first pass's text, so ungarble
				// must undo BASE_64_1 first, then BASE_64_0.
				case ENCODING_BASE64_1: result = garble(garble(toGarble, BASE_64_0_CHARS), BASE_64_1_CHARS);
										break;
				// ENCODING_PLAINTEXT returns the input unchanged.
				default: result = toGarble;
										break;
			}			
		}
		return result;				
	}
	
	/**
	 * Takes an array of bytes and returns their string representation
	 * via the encoding character arrays listed above.
	 * 
	 * For an encoding that has no character array, returns null.
	 * 
	 * The encoding is supposed to be a well known and agreed upon encoding by
	 * both the byte array creator and this receiver.
	 * @param toGarble
	 * @param encoding
	 * @return garbled string or null for an unsupported encoding
	 */
	public static String garbleBytes(byte[] toGarble, Encoding encoding){
		String result;
		switch (encoding) {
			case ENCODING_BASE64_0 : result = garbleBytes(toGarble, BASE_64_0_CHARS);
									break;
			// The bytes are garbled once with the first alphabet; only the resulting text goes
			// through the second pass.
			case ENCODING_BASE64_1: result = garble(garbleBytes(toGarble, BASE_64_0_CHARS), BASE_64_1_CHARS);
									break;
			// Unlike garble, which returns the input, an unsupported encoding gives null here.
			default: result = null;
									break;
		}						
		return result;
	}
	
    /**
     * Writes the given message to the library logger as a warning.
     */
	public static void loggerTest(String string) {
        Logger.LOG.warn(string);
    }
    
	/**
	 * Returns the pre-UTF-16 decoded version of ungarble,  
	 * otherwise known as LITERALLY ungarble, hence the name. 
	 * Called on an individual string at a time.
	 * TODO allow the encoding strings to be passed in as parameters to 
	 * make this callable outside of the library.
	 * 
	 * @param toUngarble
	 * @param encoding
	 * @return ungarbled String or empty string on failure.
	 */
	public static String ungarble(String toUngarble, Encoding encoding){
		String result;
		if ("".equals(toUngarble)) {
			result = "";
		} else {
			switch (encoding) {
				case ENCODING_BASE64_0 : result = UNGARBLE_CACHE.get(toUngarble);
										if (result == null){ 
											result = ungarble(toUngarble, BASE_64_0_STRING);
											UNGARBLE_CACHE.put(toUngarble, result);
										}
										break;
				// Reverse order of garble: the second alphabet first, then the first.
				case ENCODING_BASE64_1:	result = ungarble(
										ungarble(toUngarble, BASE_64_1_STRING),
										BASE_64_0_STRING
										);
										break;
				default:		 		result = toUngarble;
										break;
			}			
		}
		return result;
	}
	/**
	 * Returns the corresponding byte array of ungarble, PRIOR to the conversion to a string.
	 * we do this to support in case we ever decide to encrypt and decrypt byte arrays from a particular
	 * UTF-16 encoded String.
	 */
	public static byte[] ungarbleBytes(String toUngarble, Encoding encoding){
		byte[] result;
		switch (encoding) {
			case ENCODING_BASE64_0 : result = ungarbleBytes(toUngarble, BASE_64_0_STRING);
									break;
			// Mirrors garbleBytes: the second alphabet gives back text, and only the first
			// alphabet's pass yields raw bytes.
			case ENCODING_BASE64_1:result = ungarbleBytes(
									ungarble(toUngarble, BASE_64_1_STRING),
									BASE_64_0_STRING
									);
									break;
			// An unsupported encoding yields an empty array, never null.
			default:				result = new byte[0];
			break;
		}		
		return result;
	}
	
	/**
	 * Encodes the string as UTF-16LE bytes and garbles them with the given
	 * character array.
	 * @param toGarble
	 * @param encoding
	 * @return garbled string, or empty string for null, empty or unencodable input
	 */
	private static String garble(String toGarble, char[] encoding) {
		String garbled;
		// Null or empty input returns "" without using the alphabet.
		if (toGarble != null && toGarble.length() >= 1) {
			byte[] bytes;
			try {
				// UTF-16LE writes two bytes per char and no byte-order mark, so ungarble must
				// decode with the same charset. Java platforms must support it, so the catch is
				// not expected to run.
				bytes = toGarble.getBytes(STRING_FORMAT_UTF16_LE);
			} catch (UnsupportedEncodingException uee) {
				Logger.LOG.warn("Garbling failed on source.", uee);
				return "";
			}
			garbled = garbleBytes(bytes, encoding);
		} else {
			garbled = "";
		}
		return garbled;
	}
	
	/**
	 * Takes in a byte array and the encoding character array associated with it,
	 * and returns a garbled string based on the shifts.
	 * This is the helper method for garble(String toGarble, char[] encoding);
	 * @param b
	 * @param encoding
	 * @return
	 */
	private static String garbleBytes(byte[] b, char[] encoding) {
		// Packs each three bytes into 24 bits and emits four 6-bit characters. A short last group
		// is zero-filled, still gives four characters, and is followed by one '*' per missing
		// byte. For bytes 0x41 0x00, result is 0x410000: four characters, then one '*'. Every "kk"
		// in the output becomes "~", which ungarbleBytes expands back. b must hold at least one
		// byte, since b[0] is read before any length check.
		StringBuilder toReturn = new StringBuilder();
		int b0 = 0;
		int b1;
		int b2;
		int result;

		int ix = 0;
		while (true) {
			b1 = -1;
			b2 = -1;
			b0 = b[ix];
			// Java bytes are signed; adding 256 turns -1 into 255 so the shifts don't carry sign
			// bits into the group.
			if (b0 < 0) {
				b0 += UNSIGNED_BYTE_MAX_VALUE; 
			}
			ix++;
			if (ix < b.length) {
				b1 = b[ix];
				if (b1 < 0) {
					b1 += UNSIGNED_BYTE_MAX_VALUE; 
				}
			} else {
				result = b0 << BITS_16;
				break;
			}
			ix++;
			if (ix < b.length) {
				b2 = b[ix];
				if (b2 < 0) {
					b2 += UNSIGNED_BYTE_MAX_VALUE;
				}
			} else {
				result = b0 << BITS_16 | b1 << BITS_8;
				break;
			}
			ix++;
			result = b0 << BITS_16 | b1 << BITS_8 | b2;
			// A full group is written here only when more bytes follow; the last group, full or
			// partial, is always written after the loop.
			if (ix < b.length) {
				toReturn.append(encoding[result >> BITS_18 & MASK_0011_1111]);
				toReturn.append(encoding[result >> BITS_12 & MASK_0011_1111]);
				toReturn.append(encoding[result >> BITS_6 & MASK_0011_1111]);
				toReturn.append(encoding[result & MASK_0011_1111]);
			} else {
				break;
			}	
		}
		toReturn.append(encoding[result >> BITS_18 & MASK_0011_1111]);
		toReturn.append(encoding[result >> BITS_12 & MASK_0011_1111]);
		toReturn.append(encoding[result >> BITS_6 & MASK_0011_1111]);
		toReturn.append(encoding[result & MASK_0011_1111]);
		//b1 is still -1 if the last group had only one byte
		if (b1 < 0) {
				toReturn.append('*');
		}

		//b2 is still -1 if the last group had only one or two bytes
		if (b2 < 0) {
			toReturn.append('*');
		}
		//replacing all instances of "kk" with "~"
		return toReturn.toString().replaceAll("kk", "~");
	}
	
	/**
	 * Takes in a string of encoded bytes and returns the byte array version
	 * of the decoded string.
	 * For a null or empty string it returns a byte array of zero length.
	 * @param toUngarble
	 * @param encoding
	 * @return
	 */
	private static byte[] ungarbleBytes(String toUngarble, String encoding) {
		byte[] toReturn;
		if (StringUtils.isEmpty(toUngarble)) {
			toReturn = new byte[0];
		} else {
			// Expanding '~' back to "kk" undoes the last step of garbleBytes and must happen
			// before decoding.
			String unGarbleMe = toUngarble.replaceAll("~","kk");
			//allows us to drop bytes from the result we return
			//since the long shift we do can create a byte array larger than
			//the original, since bits might be left over.
			int bytes_to_drop = 0;
			// "**" is checked first because a string ending in "**" also ends in "*".
			if (unGarbleMe.endsWith("**")) {
				bytes_to_drop = 2;
				unGarbleMe = unGarbleMe.substring(0,unGarbleMe.length() - bytes_to_drop);
			}
			else if (unGarbleMe.endsWith("*")) {
				bytes_to_drop = 1;
				unGarbleMe = unGarbleMe.substring(0,unGarbleMe.length() - bytes_to_drop);
			}
			int i_ix = 0,o_ix = 0,result;
			int strLen = unGarbleMe.length();
			// Assumes the remaining length is a multiple of four, as garbleBytes emits. For 4
			// original bytes: 8 characters plus "**", so 6 bytes are decoded and 2 dropped.
			int bytesLen = (strLen * 3) >> 2; 
			char[] kars = unGarbleMe.toCharArray();
			int kar0, kar1, kar2, kar3;
	        toReturn = new byte[bytesLen];

	        while (i_ix < strLen) {
	            kar0 = encoding.indexOf(kars[i_ix++]);
	            // Missing characters count as zero, but each pass still writes three bytes.
	            kar1 = i_ix < strLen ? encoding.indexOf(kars[i_ix++]) : 0;
	            kar2 = i_ix < strLen ? encoding.indexOf(kars[i_ix++]) : 0;
	            kar3 = i_ix < strLen ? encoding.indexOf(kars[i_ix++]) : 0;
	            result = kar0 << BITS_18 | kar1 << BITS_12 | kar2 << BITS_6 | kar3;
	            //keep only the low eight bits for each output byte
	            toReturn[o_ix++] = (byte)((result >> BITS_16) & MASK_00FF);
	            toReturn[o_ix++] = (byte)((result >> BITS_8) & MASK_00FF);
	            toReturn[o_ix++] = (byte)(result & MASK_00FF);
	        }
	        //drop the trailing bytes that were only padding
	        if (bytes_to_drop > 0) {
	        	// The dropped bytes are the zero fill garbleBytes added to the last group.
	        	byte[] temp = new byte[toReturn.length - bytes_to_drop];
	        	System.arraycopy(toReturn, 0, temp, 0, toReturn.length - bytes_to_drop);
	        	toReturn = temp;
	        }
		}
		return toReturn;
	}
	
	/**
	 * Returns the pre-UTF-16 decoded version of ungarble,  
	 * otherwise known as LITERALLY ungarble, hence the name.
	 * @param toUngarble
	 * @param encoding
	 * @return
	 */
	private static String ungarble(String toUngarble, String encoding) {
		String ungarbled;
		if ("".equals(toUngarble)) {
			ungarbled = "";
		} else {
			byte[] toReturn = ungarbleBytes(toUngarble, encoding);
	        if (toReturn.length > 0) {
	        	try {
					ungarbled = new String(toReturn, STRING_FORMAT_UTF16_LE);
				} catch (UnsupportedEncodingException uee) {
					Logger.LOG.warn("String to ungarble could not be decoded using format: " + STRING_FORMAT_UTF16_LE, uee);
					ungarbled = "";
				} catch (RuntimeException re) {
					// Logs the input and alphabet, then rethrows so the caller still sees the
					// failure.
					Logger.LOG.warn("Unknown runtime exception ungarbling: " + toUngarble + ", using: " + encoding, re);
					throw re;
				}
	        }
	        else {
	        	//nothing was decoded
	        	ungarbled = "";
	        }
		}
		return ungarbled;
	}
}
