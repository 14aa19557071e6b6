/*
 * Checked exception carrying a message and, optionally, the throwable that caused it.
 */
package com.jalvoto;

public class JalvoToException
    extends Exception {
  
  private static final long serialVersionUID = 5458412544696547742L;

  public JalvoToException(String message) {
    super(message);
  }
  
  public JalvoToException(String message, Throwable t) {
    super(message, t);
  }

}
