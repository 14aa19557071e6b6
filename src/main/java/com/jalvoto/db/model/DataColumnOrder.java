/*
 * Selects between two column orderings; Display and Storage are the only values.
 */
package com.jalvoto.db.model;

public enum DataColumnOrder {
  Display,
  Storage
}
