package com.jalvoto.encryption.utils;

/**
 * convenience class to allow for garbling at the
 * command line
 *
 */
public class Garble1 {
	
	public static void main(String[] args) {
		for (String arg: args) {
			// Garbles twice, first alphabet then second, so output runs longer than Garble0's for
			// the same argument.
			System.out.println(Garbler.garble(arg, Garbler.Encoding.ENCODING_BASE64_1));
		}
	}
	
}
