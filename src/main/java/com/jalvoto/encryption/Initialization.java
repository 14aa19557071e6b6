package com.jalvoto.encryption;

import com.jalvoto.log.Log;

/**
 * Purpose of this is to initialize the encryption library with any outside
 * configuration parameters. The nature of this
 * library is such that you cannot 'guarantee' static initializers
 * aren't fired before you're able to call certain methods.
 * In these cases, you may need to initialize something here first
 */
public class Initialization {
	
	/**
	 * The logger to share with other modules, etc.
	 * probably want to rethink this
	 */
	protected static Log LOG;
	
	/**
	 * Logger copies LOG once, when Logger itself loads, so a call made after that leaves
	 * Logger.LOG at its old value.
	 */
	public static void initializeLogger(Log logger) {
		LOG = logger;
	}
	
}
