package com.jalvoto.db;

import com.jalvoto.log.Log;

/**
 * Initializes database objects with required system objects.
 */
public class Initialization {
  
  /**
   * Log system.
   */
  protected static Log LOG;

  /**
   * Sets the log object used by database objects. 
   */
  public static void initializeLogger(Log log) {
    // Call this before the Logger class is first loaded.
    LOG = log;
  }

  
}
