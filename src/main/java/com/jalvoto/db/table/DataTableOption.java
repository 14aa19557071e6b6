/*
 * Names the table settings kept on a table's options line, each with the short text name written
 * in that line. A static map filled from every constant at class load lets
 * getDataTableOptionByName find an option by exact name.
 */
package com.jalvoto.db.table;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public enum DataTableOption {
    ColumnOrder("columnorder"),
    SortStyle("sortstyle"),
    SortColumn("sortcolumn");
    
    private static final int OPTION_MAP_SIZE = 32;
    private static Map<String, DataTableOption> OPTION_TYPES = new HashMap<String, DataTableOption>(OPTION_MAP_SIZE);
        
    private String m_name = null;

    static {
        Set<DataTableOption> dataTableOptions = EnumSet.allOf(DataTableOption.class);
        Iterator<DataTableOption> iterator = dataTableOptions.iterator();
        
        while(iterator.hasNext()) {
            DataTableOption dto = iterator.next();
            OPTION_TYPES.put(dto.m_name, dto);
        }
    }
    
    DataTableOption(String name) {
        m_name = name;
    }
    
    public String getName() {
        return m_name;
    }
    
    /**
     * Returns null for an unknown name; setOptions in DataTableManager relies on that to skip
     * unknown option names in a stored line.
     */
    public static DataTableOption getDataTableOptionByName(String name) {
        if(name == null) {
            throw new NullPointerException("Cannot determine data table option for null name.");
        }
        
        return OPTION_TYPES.get(name);
    }
}
