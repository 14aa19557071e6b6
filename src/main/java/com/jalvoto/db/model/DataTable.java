package com.jalvoto.db.model;

import com.jalvoto.db.Logger;
import com.jalvoto.db.table.DataTableColumnSortStyle;
import com.jalvoto.db.table.DataTableOption;
import com.jalvoto.db.table.PutColumnAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A set of procedures on a grid-based set of data. The table contains an ID, a
 * set of names and an associated set of data that relates the cells with IDs to
 * their corresponding data.
 */
public abstract class DataTable {

    private static final String COLUMN_ID_NOT_NULL = "columnId can not be null";
    private static final String ROW_ID_NOT_NULL = "rowId can not be null";
    public static final String TABLE_ID_COLUMN = "adj?kmns";

    private final String m_id;
    /**
     * The list order is the storage order; the display order is kept separately in each column's
     * display order value and read through getOrderedColumns.
     */
    private final List<DataColumn> m_columns;
    /**
     * Maps a row id to a map of column id to cell value. Row maps can hold keys for columns the
     * table no longer has, and can lack keys for columns it does have.
     */
    private final Map<String, Map<String, String>> m_data;
    private final Map<DataTableOption, String> m_options;

    protected DataTable(String tableId, List<String> columnIds) {
        if (tableId == null) {
            throw new NullPointerException("DataTable id cannot be null.");
        }
        if (columnIds == null) {
            throw new NullPointerException(
                    "DataTable column ids cannot be null.");
        }
        m_id = tableId;
        m_columns = new ArrayList<>();
        for (String columnId : columnIds) {
            m_columns.add(new DataColumn(columnId, columnId, "", ""));
        }
        m_options = new HashMap<>();
        m_data = new HashMap<>();
    }

    /**
     * Creates a table that shares the columns, data and options of the given
     * table; nothing is copied. Can be used to convert from one subclass to
     * another.
     *
     * @param other the table to share state with.
     */
    protected DataTable(DataTable other) {
        // Both tables alias the same column list, row map and option map, so a change made through
        // either one is seen by the other.
        m_columns = other.m_columns;
        m_data = other.m_data;
        m_id = other.m_id;
        m_options = other.m_options;
    }

    /**
     * Returns the id associated with this table.
     *
     * @return This tables ID.
     */
    public final String getId() {
        return m_id;
    }

    /**
     * Returns the number of columns that this table contains. This includes
     * hidden columns.
     *
     * @return The number of columns.
     */
    public final int getColumnCount() {
        return m_columns.size();
    }

    /**
     * Returns the number of rows that this table contains. This includes hidden
     * rows.
     *
     * @return The number of rows.
     */
    public final int getRowCount() {
        return m_data.size();
    }

    /**
     * Returns a list of DataColumn objects that contain metadata for the
     * table's columns.
     *
     * @return A list of DataColumns.
     */
    public final List<DataColumn> getColumns(DataColumnOrder dco) {

        List<DataColumn> toReturn;

        switch (dco) {

            case Display:
                toReturn = getColumnsOrderedForDisplay();
                break;

            case Storage:
                toReturn = Collections.unmodifiableList(m_columns);
                break;

            default:
                toReturn = Collections.emptyList();
        }

        return toReturn;
    }

    private List<DataColumn> getColumnsOrderedForDisplay() {

        // Columns come out in display order with the TABLE_ID_COLUMN entry left out, so the result
        // can hold one fewer column than getColumnCount reports.
        List<DataColumn> toReturn = new ArrayList<>(m_columns.size());

        for (DataColumn c : getOrderedColumns()) {

            if (!TABLE_ID_COLUMN.equals(c.getId())) {

                toReturn.add(c);
            }
        }

        return toReturn;
    }

    /**
     * Adds a column with the given ID with the default name, description, and default value.
     *
     * @param columnId The ID of the column to add.
     */
    public final void addColumn(String columnId) {

        if (columnId == null) {
            throw new NullPointerException("Cannot add a column with a null id");
        }

        addColumn(new DataColumn(columnId, columnId, "", ""));
    }

    public final void addColumn(DataColumn column) {

        if (column == null) {
            throw new NullPointerException("Cannot add a null column");
        }

        String columnId = column.getId();

        for (DataColumn dc : m_columns) {

            if (columnId.equals(dc.getId())) {
                throw new IllegalArgumentException("Column already exists");
            }
        }
        // Rows that already exist get the new column's default value so that every row has a cell
        // for it. Rows added later through setRowData(rowId, rowData) get only the keys that were
        // passed in.
        m_columns.add(column);
        // Adding row data for default values.
        for (Map<String, String> row : m_data.values()) {
            row.put(column.getId(), column.getDefaultValue());
        }
    }

    /**
     * Removes the column with the given columnId and all data associated with
     * it.
     *
     * @param columnId The ID of the column to be removed.
     */
    public final void removeColumn(String columnId) {
        
        if(columnId == null)
            throw new NullPointerException("Cannot add a column with a null id");

        // The id column is refused here. Every other id that is not present is ignored without
        // error.
        if (TABLE_ID_COLUMN.equals(columnId)) {
            throw new IllegalArgumentException("Cannot remove the default ID column of a table.");
        }

        DataColumn toRemove = null;
        
        for(DataColumn dc : m_columns){

            if(columnId.equals(dc.getId())){
                toRemove = dc;
                break;
            }
        }

        if (toRemove != null) {

            m_columns.remove(toRemove);

            for(Map<String,String> row : m_data.values()) {
                row.remove(columnId);
            }
        }
    }

    /**
     * Returns the name associated with the column with the columnId.
     *
     * @param columnId The ID of the column name to retrieve.
     * @return The name associated with the given columnId.
     */
    @Deprecated
    public final String getColumnName(String columnId) {

        if (columnId == null) {
            throw new NullPointerException("Cannot find name for null column");
        }
        for (DataColumn c : m_columns) {
            
            if (c.getId().equals(columnId)) {
                
                return c.getName();
            }
        }
        throw new IllegalArgumentException(getColumnNotFoundMessage(columnId));
    }

    /**
     * Sets the name of the column with the given columnId to the given name.
     *
     * @param columnId The id of the column whose name will be changed.
     * @param columnName The new name for the column.
     */
    public final void setColumnName(String columnId, String columnName) {

        if (columnId == null) {
            throw new NullPointerException("Cannot set name for null column");
        }
        if(columnName == null){
            throw new NullPointerException("columnName cannot be null.");
        }
        
        // For the id column this setter does nothing and throws nothing, while for any other
        // unknown id it throws. The description and default value setters below follow the same
        // rule.
        if (!TABLE_ID_COLUMN.equals(columnId)) {
            
            for (DataColumn c : m_columns) {
                if (c.getId().equals(columnId)) {
                    c.setName(columnName);
                    return;
                }
            }
            throw new IllegalArgumentException(getColumnNotFoundMessage(columnId));
        }
    }

    /**
     * Returns the description associated with the given columnId.
     *
     * @param columnId The ID of the column description to retrieve.
     * @return A description of the given column.
     */
    @Deprecated
    public final String getColumnDescription(String columnId) {
        
        if (columnId == null) {
            throw new NullPointerException("Cannot find description for null column");
        }
        
        for (DataColumn c : m_columns) {
            if (c.getId().equals(columnId)) {
                return c.getDescription();
            }
        }
        throw new IllegalArgumentException(getColumnNotFoundMessage(columnId));
    }

    /**
     * Sets the description associated with the given column.
     *
     * @param columnId The ID of the column to describe.
     * @param description The description of the column.
     */
    public final void setColumnDescription(String columnId, String description) {
        
        if (columnId == null) {
            throw new NullPointerException("Cannot set description for null column");
        }
        if (description == null) {
            throw new NullPointerException("description cannot be null.");
        }
        
        if (!TABLE_ID_COLUMN.equals(columnId)) {
            
            for (DataColumn c : m_columns) {
                if (c.getId().equals(columnId)) {
                    c.setDescription(description);
                    return;
                }
            }
            throw new IllegalArgumentException(getColumnNotFoundMessage(columnId));
        }
    }

    /**
     * Returns the default value associated with the given columnId. The default
     * value is the value that is associated with the columnId when a row is
     * added.
     *
     * @param columnId the ID of the column whose default value will be
     * retrieved.
     *
     * @return The default value of the row.
     */
    @Deprecated
    public final String getColumnDefaultValue(String columnId) {

        if (columnId == null) {
            throw new NullPointerException(
                    "Cannot find default value for null column");
        }
        for (DataColumn c : m_columns) {
            if (c.getId().equals(columnId)) {
                return c.getDefaultValue();
            }
        }
        throw new IllegalArgumentException(getColumnNotFoundMessage(columnId));
    }

    /**
     * Sets the default value of the given column to the given value.
     *
     * @param columnId The ID of the column that this value pertains to.
     * @param defaultValue The default value of this column.
     */
    public final void setColumnDefaultValue(String columnId, String defaultValue) {

        if (columnId == null) {
            throw new NullPointerException(
                    "Cannot set default value for null column");
        }
        if (defaultValue == null) {
            throw new NullPointerException(
                    "defaultValue cannot be null.");
        }

        if (!TABLE_ID_COLUMN.equals(columnId)) {

            for (DataColumn c : m_columns) {
                if (c.getId().equals(columnId)) {
                    c.setDefaultValue(defaultValue);
                    return;
                }
            }
            throw new IllegalArgumentException(getColumnNotFoundMessage(columnId));
        }
    }

    /**
     * @return the list of row ids, sorted by the column determined to be sorted
     * upon.
     */
    public final List<String> getRowIds() {
        List<String> toReturn;

        // When no SortColumn option is set, or the option is set but names a missing column, the
        // second column in storage order is used. With only one column or none, the result is an
        // empty list even if rows exist.
        String defaultSortColumnId = m_options.get(DataTableOption.SortColumn);
        if (!hasColumn(defaultSortColumnId)) {
            defaultSortColumnId = determineSortColumn(null);
        }

        if (defaultSortColumnId == null) {
            toReturn = Collections.emptyList();
        } else {
            toReturn = getRowIdsSortedByColumn(defaultSortColumnId);

            String sortStyleId = m_options.get(DataTableOption.SortStyle);

            if (DataTableColumnSortStyle.Descending.getName().equals(sortStyleId)) {
                // The sort style is matched against the Descending name, so any other value, or no
                // value at all, gives ascending order.
                Collections.reverse(toReturn);
            }
        }

        return toReturn;
    }

    /**
     * @param columnId The ID of the column to sort by.
     * @return the list of rowIds, sorted by the given column.
     */
    public final List<String> getRowIdsSortedByColumn(String columnId) {

        if (columnId == null) {
            throw new NullPointerException(
                    "Cannot sort rows for null column");
        }

        // This method is implemented by means of a naive
        // selection sort.
        String sortColumnId = determineSortColumn(columnId);

        List<String> toReturn;

        // determineSortColumn returns null only when the table has fewer than two columns, and
        // getRowIds then returns an empty list in that case.
        if (sortColumnId == null) {

            toReturn = getRowIds();

        } else {

            List<String> fromIds = new ArrayList<>(m_data.keySet());
            toReturn = new ArrayList<>(m_data.size());

            String currentLowestId, lastAddedValue, currentValue, currentLowestValue;

            currentLowestId = null;
            lastAddedValue = null;
            currentLowestValue = null;

            // This loop picks the row with the lowest value among those not yet placed, in
            // m_data.size() passes, which is O(n²). Comparison ignores case. Rows with equal
            // values come out in key-set order. For values "b", "A", "c" the result is A, b, c.
            for (int i = 0; i < m_data.size(); i++) {

                for (String rowId : fromIds) {

                    // A row that has no entry for the sort column sorts by the column's default.
                    currentValue = getDataAt(rowId, sortColumnId);

                    // Skip values that sort below the last value added
                    // to the destination list.
                    if (lastAddedValue == null || !(currentValue.compareToIgnoreCase(lastAddedValue) < 0)) {

                        if (currentLowestValue == null) {

                            currentLowestId = rowId;
                            currentLowestValue = currentValue;

                        } else if (currentValue.compareToIgnoreCase(currentLowestValue) < 0) {

                            currentLowestId = rowId;
                            currentLowestValue = currentValue;
                        }
                    }
                }
                toReturn.add(currentLowestId);

                // Each row is removed once it is placed, so every row id appears exactly once in
                // the result.
                fromIds.remove(currentLowestId);

                lastAddedValue = currentLowestValue;

                currentLowestValue = null;
            }
        }
        return toReturn;
    }

    /**
     * @param rowId The ID of the row to return.
     * @return an unmodifiable Map of column IDs to data, including the table
     * ID column.
     */
    public final Map<String, String> getRowData(String rowId) {

        if (!m_data.containsKey(rowId)) {
            throw new IllegalArgumentException("Given rowId (" + rowId + ") not in this table (" + getId() + ").");
        }

        // The id is written into the stored row itself, so this getter changes m_data. The map it
        // returns is a read-only view of live data, not a copy.
        m_data.get(rowId).put(TABLE_ID_COLUMN, rowId);

        return Collections.unmodifiableMap(m_data.get(rowId));
    }

    public final Map<String, Map<String, String>> getAllRowData() {
        
        Map<String, Map<String, String>> toReturn = new HashMap<>();
        
        for(String key : m_data.keySet()) {
            m_data.get(key).put(TABLE_ID_COLUMN, key);
            toReturn.put(key, Collections.unmodifiableMap(m_data.get(key)));
        }
        
        return toReturn;
    }

    /**
     * Associates the given rowId with the rowData. If the rowId is already
     * present in the table, the associated data will be overwritten. To remove
     * a row from the table, see removeRow(rowId).
     *
     * @param rowId The rowId to be added to the table.
     * @param rowData The data to be associated with the rowId.
     */
    public final void setRowData(String rowId, Map<String, String> rowData) {

        if (rowId == null) {
            throw new NullPointerException(ROW_ID_NOT_NULL);
        }
        if (rowData == null) {
            throw new NullPointerException("rowData can not be null");
        }

        // The incoming map is copied, so later changes by the caller do not reach the table.
        // Columns that are missing from the map are not filled with their defaults.
        m_data.put(rowId, new HashMap<>(rowData));
    }

    /**
     * Returns the data found at the intersection of the rowId row and the
     * columnId column. If the row does not contain data for the column, the
     * column's default value is returned.
     *
     * @param rowId the row ID of the desired cell.
     * @param columnId the column ID of the desired cell.
     * @return The cell contents at the given row and column, or null if the
     * rowId is not found in the table.
     * @throws IllegalArgumentException if the column does not exist.
     */
    public final String getDataAt(String rowId, String columnId) {
        
        String toReturn;
        
        if (rowId == null) {
            throw new NullPointerException(ROW_ID_NOT_NULL);
        }
        if (columnId == null) {
            throw new NullPointerException(COLUMN_ID_NOT_NULL);
        }
        if (!hasColumn(columnId)) {
            throw new IllegalArgumentException("Column [" + columnId + "] does not exist in table [" + m_id + "].");
        }
        
        Map<String, String> row = m_data.get(rowId);
        
        if (row == null) {
            Logger.LOG.debug("Could not find row for rowId: " + rowId);
            toReturn = null;
        } else {
            toReturn = row.get(columnId);
            // A cell that is absent falls back to the column default. A row that is absent gives
            // null instead.
            if (toReturn == null) {
                DataColumn dc = getColumn(columnId);
                toReturn = dc.getDefaultValue();
            }
        }
        return toReturn;
    }

    public final Map<String, Map<String, String>> getRowsForDataMatchingColumns(Map<String, String> columnValuePairs) {

        if (columnValuePairs == null) {
            throw new NullPointerException("Cannot return data for null column/value.");
        }

        Map<String, Map<String, String>> toReturn = new HashMap<>();

        // A row is kept only if every given pair matches exactly. An empty map therefore matches
        // every row. A null value in the map throws NullPointerException once it is compared.
        nextRow:
        for (String key : m_data.keySet()) {

            boolean match = true;

            Map<String, String> currentData = m_data.get(key);

            for (Map.Entry<String, String> e : columnValuePairs.entrySet()) {
                if (!currentData.containsKey(e.getKey()) || !e.getValue().equals(currentData.get(e.getKey()))) {
                    continue nextRow;
                }
            }

            if (match) {
                m_data.get(key).put(TABLE_ID_COLUMN, key);
                toReturn.put(key, Collections.unmodifiableMap(m_data.get(key)));
            }
        }

        return toReturn;
    }
    
    public final Map<String, Map<String, String>> getRowsForDataMatchingColumnsIgnoreCase(Map<String, String> columnValuePairs) {

        if (columnValuePairs == null) {
            throw new NullPointerException("Cannot return data for null column/value.");
        }

        Map<String, Map<String, String>> toReturn = new HashMap<>();

        nextRow:
        for (String key : m_data.keySet()) {

            boolean match = true;

            Map<String, String> currentData = m_data.get(key);

            for (Map.Entry<String, String> e : columnValuePairs.entrySet()) {
                if (!currentData.containsKey(e.getKey()) || !e.getValue().equalsIgnoreCase(currentData.get(e.getKey()))) {
                    continue nextRow;
                }
            }

            if (match) {
                m_data.get(key).put(TABLE_ID_COLUMN, key);
                toReturn.put(key, Collections.unmodifiableMap(m_data.get(key)));
            }
        }

        return toReturn;
    }

    public final Map<String, String> getFirstRowForDataMatchingColumn(String valueToMatch, String columnToMatch) {

        if (valueToMatch == null || columnToMatch == null) {
            throw new NullPointerException("Cannot return data for null column/value.");
        }

        for(String key : m_data.keySet()){

            Map<String,String> currentData = m_data.get(key);

            // Which row counts as "first" depends on HashMap iteration order, so it is not stable
            // from one insertion pattern to another. The result is a copy, unlike the views
            // returned by getRowData.
            if(currentData.containsKey(columnToMatch) && valueToMatch.equals(currentData.get(columnToMatch))){
                currentData.put(TABLE_ID_COLUMN, key);
                return new HashMap<>(currentData);
            }
        }

        return null;
    }
    
    public final Map<String, String> getFirstRowForDataMatchingColumnIgnoreCase(String valueToMatch, String columnToMatch) {

        if (valueToMatch == null || columnToMatch == null) {
            throw new NullPointerException("Cannot return data for null column/value.");
        }

        for(String key : m_data.keySet()){

            Map<String,String> currentData = m_data.get(key);

            if(currentData.containsKey(columnToMatch) && valueToMatch.equalsIgnoreCase(currentData.get(columnToMatch))){
                currentData.put(TABLE_ID_COLUMN, key);
                return new HashMap<>(currentData);
            }
        }

        return null;
    }

    /**
     * Returns the data for one column ID given a column ID and ID/value pair.
     *
     * @param valueToMatch The value to look for in the matched column.
     * @param columnToMatch The ID of the column that contains the ID/value.
     * @param columnToReturn The ID of the column that will contain the
     * returned data.
     * @return The data of the first matching row, or null if no row matches.
     */
    public final String getDataForColumn(String valueToMatch,
            String columnToMatch, String columnToReturn) {

        if (columnToReturn == null) {
            throw new NullPointerException("columnToReturn can not be null");
        }
        if (valueToMatch == null) {
            throw new NullPointerException("valueToMatch can not be null");
        }
        if (columnToMatch == null) {
            throw new NullPointerException("columnToMatch can not be null");
        }

        String toReturn = null;

        for (String rowId : m_data.keySet()) {

            Map<String, String> current = m_data.get(rowId);

            // A row without columnToMatch gives null and never matches. A match whose
            // columnToReturn cell is absent returns null, just as no match does.
            if (valueToMatch.equals(current.get(columnToMatch))) {

                toReturn = current.get(columnToReturn);
                break;
            }
        }
        
        return toReturn;
    }

    public final String getDataForColumnIgnoreCase(String valueToMatch,
            String columnToMatch, String columnToReturn) {

        if (columnToReturn == null) {
            throw new NullPointerException("columnToReturn can not be null");
        }
        if (valueToMatch == null) {
            throw new NullPointerException("valueToMatch can not be null");
        }
        if (columnToMatch == null) {
            throw new NullPointerException("columnToMatch can not be null");
        }

        String toReturn = null;

        for (String rowId : m_data.keySet()) {

            Map<String, String> current = m_data.get(rowId);

            if (valueToMatch.equalsIgnoreCase(current.get(columnToMatch))) {

                toReturn = current.get(columnToReturn);
                break;
            }
        }
        
        return toReturn;
    }

    /**
     * Sets the row's data in the specified column to the given cellData.
     *
     * @param rowId The unique ID of the row that will receive the data.
     * @param columnId The name of the column that will receive the data.
     * @param cellData The data that will be placed at the given row/column
     * intersection.
     */
    public final void setRowData(String rowId, String columnId, String cellData) {

        if (rowId == null) {
            throw new NullPointerException(ROW_ID_NOT_NULL);
        }
        if (columnId == null) {
            throw new NullPointerException(COLUMN_ID_NOT_NULL);
        }
        if (cellData == null) {
            throw new NullPointerException("cellData can not be null");
        }
        Map<String, String> rowData = m_data.get(rowId);
        if (rowData == null) {
            // The size given is only a capacity hint, kept at 0 or more for a table with no
            // columns, since HashMap rejects a negative capacity.
            rowData = new HashMap<>(Math.max(m_columns.size() - 1, 0));
            // A new row starts with every column default plus the id column, and then the given
            // cell overwrites one of them.
            fillRowWithDefaultValues(rowId, rowData);
        }
        rowData.put(columnId, cellData);
        m_data.put(rowId, rowData);
    }

    /**
     * Removes all data associated with the given row ID.
     *
     * @param rowId The unique ID of the row to be removed.
     */
    public final void removeRow(String rowId) {

        if (rowId == null) {
            throw new NullPointerException(ROW_ID_NOT_NULL);
        }

        m_data.remove(rowId);
    }

    /**
     * Fills the given row with the default values of the tables respective
     * columns.
     *
     * @param rowId The ID of the row to fill.
     * @param rowData The row map that receives the default values.
     */
    private void fillRowWithDefaultValues(String rowId, Map<String, String> rowData) {

        // This is put first so that, if a column list entry has the id TABLE_ID_COLUMN, that
        // column's default value overwrites it in the loop below.
        rowData.put(TABLE_ID_COLUMN, rowId);

        for (DataColumn c : m_columns) {
            rowData.put(c.getId(), c.getDefaultValue());
        }
    }

    @Override
    public String toString() {

        StringBuilder toReturn = new StringBuilder();

        StringBuilder lineOne = new StringBuilder();
        StringBuilder lineTwo = new StringBuilder();
        StringBuilder lineThree = new StringBuilder();
        StringBuilder lineFour = new StringBuilder();

        for (DataColumn dc : getColumns(DataColumnOrder.Storage)) {

            lineOne.append(dc.getId());
            lineOne.append(" ]||[ ");

            lineTwo.append(dc.getName());
            lineTwo.append(" ]||[ ");

            lineThree.append(dc.getDescription());
            lineThree.append(" ]||[ ");

            lineFour.append(dc.getDefaultValue());
            lineFour.append(" ]||[ ");
        }

        toReturn.append(lineOne);
        toReturn.append("\n\n");

        toReturn.append(lineTwo);
        toReturn.append("\n\n");

        toReturn.append(lineThree);
        toReturn.append("\n\n");

        toReturn.append(lineFour);
        toReturn.append("\n\n");

        Map<String, Map<String, String>> data = getAllRowData();
        for (Map.Entry<String, Map<String, String>> rEntry : data.entrySet()) {

            Map<String, String> rowData = rEntry.getValue();
            for (Map.Entry<String, String> cEntry : rowData.entrySet()) {
                toReturn.append(cEntry.getKey());
                toReturn.append(" : ");
                toReturn.append(cEntry.getValue());
                toReturn.append(" ]||[ ");
            }
            toReturn.append('\n');
        }

        return toReturn.toString();
    }

    private String getColumnNotFoundMessage(String columnId) {
        return "columnId [" + columnId + "] not in this table [" + getId() + "].";
    }

    /**
     * Retrieves an option that defines state for this DataTable.
     *
     * @param option The option to return a value for.
     * @return The String value for this option, or null if it does not exist.
     */
    public String getOption(DataTableOption option) {

        String result;

        switch (option) {

            case ColumnOrder:
                StringBuilder sb = new StringBuilder();
                // The value is the column ids in display order, each followed by '_'. For columns
                // a and b this gives "a_b_". Ids that contain '_' do not split back correctly in
                // setOption.
                List<DataColumn> columns = getOrderedColumns();
                for (DataColumn dc : columns) {
                    sb.append(dc.getId());
                    sb.append('_');
                }
                result = sb.toString();
                break;

            default:
                result = m_options.get(option);
                break;
        }

        return result;
    }

    /**
     * @return An unmodifiable view of the options map, with the current
     * column order included.
     */
    public Map<DataTableOption, String> getOptions() {
        // The ColumnOrder value is computed fresh and stored before the view is returned, so
        // m_options changes each time this is called.
        m_options.put(DataTableOption.ColumnOrder, getOption(DataTableOption.ColumnOrder));
        return Collections.unmodifiableMap(m_options);
    }

    /**
     * Sets an option for this table.
     *
     * @param option The option to set a value for (Cannot be null).
     * @param value The value that will be associated with the given option
     * (Cannot be null).
     */
    public void setOption(DataTableOption option, String value) {

        if (option == null) {
            throw new NullPointerException(
                    "Cannot set a value for a null option.");
        }
        if (value == null) {
            throw new NullPointerException(
                    "Cannot set a null value for an option.");
        }

        switch (option) {

            case ColumnOrder:
                String[] columnIds;
                DataColumn dc;
                int i, nextIndex;

                i = 0;
                // Ids that are not found do not use up a position. For "x_a_b" with x unknown, a
                // gets 0 and b gets 1. Columns that are not listed keep their old order, and that
                // order can now tie with the new values before the rebalance.
                columnIds = value.split("_");

                for (String columnId : columnIds) {

                    dc = getColumn(columnId);

                    if (dc == null) {
                        nextIndex = i;
                    } else {
                        nextIndex = i + 1;
                        dc.setDisplayOrder(i);
                    }
                    i = nextIndex;
                }
                
                // This spreads the display orders evenly so that putColumn can later use order + 1
                // without colliding with the next column.
                balanceColumnSort();
                break;

            default:
                m_options.put(option, value);
                break;
        }
    }

    private String determineSortColumn(String columnId) {

        // The default action is to sort by the first viewable column.
        if (!hasColumn(columnId)) {

            if (m_columns.size() > 1) {
                columnId = m_columns.get(1).getId();
            } else {
                columnId = null;
            }
        }

        return columnId;
    }

    public DataColumn getColumn(String columnId) {

        DataColumn toReturn = null;

        if (columnId != null) {

            for (DataColumn column : m_columns) {
                if (column.getId().equals(columnId)) {
                    toReturn = column;
                    break;
                }
            }
        }

        return toReturn;
    }

    public boolean hasColumn(String columnId) {

        boolean found = false;

        if (columnId != null) {

            for (DataColumn dc : m_columns) {
                if (dc.getId().equals(columnId)) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    private static class PutColumnImpl implements PutColumnAction {

        private DataTable m_table;
        private DataColumn m_baseColumn;

        PutColumnImpl(DataTable table, DataColumn dc) {

            if (dc == null) {
                throw new NullPointerException();
            }

            m_table = table;
            m_baseColumn = dc;
        }

        @Override
        public void afterColumn(DataColumn dc) {

            if (dc == null) {
                throw new NullPointerException();
            }

            // Spread the orders first, so that the order + 1 falls strictly between dc and its
            // next neighbour even on a table whose orders were never set.
            m_table.balanceColumnSort();
            m_baseColumn.setDisplayOrder(dc.getDisplayOrder() + 1);
            m_table.balanceColumnSort();
        }
    }

    public PutColumnAction putColumn(DataColumn column) {
        return new PutColumnImpl(this, column);
    }

    // Spreads the display orders evenly while keeping the current column order.
    private void balanceColumnSort() {
        int i = 0;
        int columnCount = m_columns.size();
        // With 4 columns the gap is 0x01FFFFFF / 4 = 8388607, giving orders 0, 8388607, and so on.
        // A table with no columns divides by zero and throws ArithmeticException.
        int delta = 0x01FFFFFF / columnCount;

        for (DataColumn dc : getOrderedColumns()) {
            dc.setDisplayOrder(i * delta);
            i++;
        }
    }

    public Set<String> getColumnIds() {
        // A TreeSet returns the ids in natural string order, not in storage or display order.
        Set<String> toReturn = new TreeSet<>();
        for (DataColumn dc : m_columns) {
            toReturn.add(dc.getId());
        }
        return toReturn;
    }

    private List<DataColumn> getOrderedColumns() {

        int i, columnCount;
        List<DataColumn> toReturn;

        columnCount = m_columns.size();
        if (columnCount < 1) {
            toReturn = new ArrayList<>();

        } else {

            toReturn = new ArrayList<>();

            List<DataColumn> copy = new ArrayList<>(m_columns);
            DataColumn nextColumn;
            for (i = 0; i < columnCount; i++) {

                nextColumn = null;

                // This selection picks the lowest display order. On a tie, the column that comes
                // first in storage order wins, because the comparison is strict.
                for (DataColumn dc : copy) {
                    if (nextColumn == null) {
                        nextColumn = dc;
                    } else if (dc.getDisplayOrder() < nextColumn.getDisplayOrder()) {
                        nextColumn = dc;
                    }
                }

                toReturn.add(nextColumn);
                copy.remove(nextColumn);
            }
        }

        return toReturn;
    }
}
