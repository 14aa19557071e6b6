/*
 * Maps each sort direction to the short text name it is stored under, and maps the name back. A
 * static map is filled from every constant when the class loads. getDataTableColumnSortStyleByName
 * looks a name up in it exactly and case-sensitively, returns null for an unknown name and throws
 * for null.
 */
package com.jalvoto.db.table;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public enum DataTableColumnSortStyle {
    Ascending("asc"),
    Descending("desc");
    
    private static Map<String, DataTableColumnSortStyle> SORT_STYLE_TYPES = new HashMap<String, DataTableColumnSortStyle>();
        
    private String m_name = null;

    static {
        // The map field is declared above this block, so it already exists here; the constructor
        // cannot fill it because constants are built before static fields.
        Set<DataTableColumnSortStyle> sortStyles = EnumSet.allOf(DataTableColumnSortStyle.class);
        Iterator<DataTableColumnSortStyle> iterator = sortStyles.iterator();
        
        while(iterator.hasNext()) {
            DataTableColumnSortStyle sortStyle = iterator.next();
            SORT_STYLE_TYPES.put(sortStyle.m_name, sortStyle);
        }
    }
    
    DataTableColumnSortStyle(String name) {
        m_name = name;
    }
    
    public String getName() {
        return m_name;
    }
    
    public static DataTableColumnSortStyle getDataTableColumnSortStyleByName(String name) {
        if(name == null) {
            throw new NullPointerException("Cannot determine data table column sort style for null name.");
        }
        
        return SORT_STYLE_TYPES.get(name);
    }
}
