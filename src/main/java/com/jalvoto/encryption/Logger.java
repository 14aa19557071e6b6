package com.jalvoto.encryption;

import com.jalvoto.log.Log;

/**
 * Being final, LOG keeps whatever Initialization held when this class loaded, even null.
 */
public class Logger {
	/**
	 * The global reference for this library to all other classes
	 * in case they need logging.
	 * 
	 * Taken from Initialization when this class is loaded, so
	 * Initialization.initializeLogger must be called before that.
	 */
	public static final Log LOG = Initialization.LOG;
}
