/*
 * Copies Initialization's log once, when this class first loads.
 */
package com.jalvoto.db;

import com.jalvoto.log.Log;

public class Logger {
  public static final Log LOG = Initialization.LOG;
}
