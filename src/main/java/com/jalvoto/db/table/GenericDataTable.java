package com.jalvoto.db.table;

import com.jalvoto.db.model.DataTable;

import java.util.List;

/**
 * This class represents an generic data table.
 * 
 */
public class GenericDataTable extends DataTable {
    /**
     * Adds nothing to DataTable; used by the loader to build tables read from file.
     */
    public GenericDataTable(String id, List<String> columnIds) {
        super(id, columnIds);
    }
}
