/*
 * Callback that is handed a DataColumn through afterColumn.
 */
package com.jalvoto.db.table;

import com.jalvoto.db.model.DataColumn;

public interface PutColumnAction {
    public abstract void afterColumn(DataColumn column);
}
