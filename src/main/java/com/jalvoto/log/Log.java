package com.jalvoto.log;

/**
 * Log that a library's caller hands in through the libraries' initializeLogger calls.
 */
public interface Log {

  /**
   * The two-argument forms also carry the Throwable behind the message.
   */
  void warn(String message);

  void warn(String message, Throwable t);

  void debug(String message);

  void debug(String message, Throwable t);
}
