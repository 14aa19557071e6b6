/*
 * Exercises GenericDataTable in memory. It covers which column changes are refused and how
 * defaults fill new rows and columns. It checks how getRowIds orders rows from the SortColumn and
 * SortStyle options, and how rows are looked up by column values with and without case. It also
 * checks how the ColumnOrder option and putColumn set the display order. Every test starts from
 * the three-row people table built in setUp.
 */
package com.jalvoto.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.jalvoto.RecordingLog;
import com.jalvoto.db.model.DataColumn;
import com.jalvoto.db.model.DataColumnOrder;
import com.jalvoto.db.model.DataTable;
import com.jalvoto.db.table.DataTableOption;
import com.jalvoto.db.table.GenericDataTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class DataTableTest {
    private DataTable table;

    @Before
    public void setUp() {
        RecordingLog.handedToLibraries();
        // Rows are 1 bo, 2 Al and 3 cy; only row 3 has a city, Rome.
        table = new GenericDataTable("people", Arrays.asList(DataTable.TABLE_ID_COLUMN, "name", "city"));
        table.setRowData("1", "name", "bo");
        table.setRowData("2", "name", "Al");
        table.setRowData("3", "name", "cy");
        table.setRowData("3", "city", "Rome");
    }

    private List<String> displayOrder() {
        List<String> ids = new ArrayList<>();
        // Display order leaves out the id column, as the expected lists below show.
        for (DataColumn dc : table.getColumns(DataColumnOrder.Display)) {
            ids.add(dc.getId());
        }
        return ids;
    }

    @Test
    public void columnRules() {
        // A duplicate column id, the id column itself and an unknown column each throw
        // IllegalArgumentException, and the table still works for the steps after.
        assertThrows(IllegalArgumentException.class, () -> table.addColumn("name"));
        assertThrows(IllegalArgumentException.class, () -> table.removeColumn(DataTable.TABLE_ID_COLUMN));
        assertThrows(IllegalArgumentException.class, () -> table.setColumnName("nope", "Nope"));
        assertThrows(IllegalArgumentException.class, () -> table.getDataAt("1", "nope"));
        table.removeColumn("city");
        assertEquals(2, table.getColumnCount());
        // Removing a column also drops its value from existing rows, leaving two columns.
        assertEquals(null, table.getRowData("3").get("city"));
    }

    @Test
    public void newRowsAndNewColumnsTakeDefaults() {
        table.setColumnDefaultValue("city", "Oslo");
        table.setRowData("4", "name", "Di");
        // Row 4 never set city, so it takes the default set just before the row was created.
        assertEquals("Oslo", table.getDataAt("4", "city"));
        // Each row map carries its own id under the id column.
        assertEquals("4", table.getRowData("4").get(DataTable.TABLE_ID_COLUMN));
        table.addColumn(new DataColumn("age", "Age", "", "30"));
        // A column added with a default fills that value into rows that already exist.
        assertEquals("30", table.getRowData("1").get("age"));
        // An unknown row gives null, whereas an unknown column throws.
        assertNull(table.getDataAt("9", "name"));
    }

    @Test
    public void sortingAscendingAndDescending() {
        // No sort column set: the first column after the id column, ignoring case.
        assertEquals(Arrays.asList("2", "1", "3"), table.getRowIds());
        // Descending reverses the same case-insensitive order: cy, bo, Al gives 3, 1, 2.
        table.setOption(DataTableOption.SortStyle, "desc");
        assertEquals(Arrays.asList("3", "1", "2"), table.getRowIds());
        table.setOption(DataTableOption.SortColumn, "city");
        table.setOption(DataTableOption.SortStyle, "asc");
        // Sorting by city ascending puts Rome after the rows with no city, so row 3 comes last, at
        // index 2.
        assertEquals("Rome", table.getDataAt(table.getRowIds().get(2), "city"));

        // A row stored whole without the sort column sorts by that column's default.
        table.setColumnDefaultValue("name", "zz");
        table.setRowData("4", Collections.singletonMap("city", "Oslo"));
        table.setOption(DataTableOption.SortColumn, "name");
        // Ascending names Al, bo, cy and the default zz give 2, 1, 3, 4.
        assertEquals(Arrays.asList("2", "1", "3", "4"), table.getRowIds());
    }

    @Test
    public void tablesWithOneColumnOrNone() {
        // A sort column that is missing, and no second column to fall back on: no order.
        table = new GenericDataTable("ids", Collections.singletonList(DataTable.TABLE_ID_COLUMN));
        table.setRowData("1", DataTable.TABLE_ID_COLUMN, "1");
        table.setOption(DataTableOption.SortColumn, "name");
        // A row exists, yet getRowIds lists nothing.
        assertEquals(Collections.emptyList(), table.getRowIds());

        table = new GenericDataTable("empty", Collections.emptyList());
        // With no declared columns, a value for an undeclared column is still stored in the row.
        table.setRowData("1", "note", "kept");
        assertEquals("kept", table.getRowData("1").get("note"));
    }

    @Test
    public void matchingRowsAndColumns() {
        Map<String, String> pairs = new HashMap<>();
        pairs.put("name", "al");
        // Exact matching is case-sensitive, so al misses Al; ignoring case finds row 2, and the
        // result is keyed by row id.
        assertEquals(Collections.emptyMap(), table.getRowsForDataMatchingColumns(pairs));
        assertEquals(Collections.singleton("2"), table.getRowsForDataMatchingColumnsIgnoreCase(pairs).keySet());
        pairs.put("city", "Rome");
        // Every pair must match in the same row, and row 2 has no city Rome, so nothing matches.
        assertEquals(Collections.emptyMap(), table.getRowsForDataMatchingColumnsIgnoreCase(pairs));
        assertEquals("3", table.getFirstRowForDataMatchingColumn("Rome", "city").get(DataTable.TABLE_ID_COLUMN));
        assertNull(table.getFirstRowForDataMatchingColumn("rome", "city"));
        assertEquals("3", table.getFirstRowForDataMatchingColumnIgnoreCase("rome", "city").get(DataTable.TABLE_ID_COLUMN));
        // getDataForColumn finds the row whose city is Rome and returns its name, cy; the plain
        // form needs the exact case.
        assertEquals("cy", table.getDataForColumn("Rome", "city", "name"));
        assertNull(table.getDataForColumn("ROME", "city", "name"));
        assertEquals("cy", table.getDataForColumnIgnoreCase("ROME", "city", "name"));
    }

    @Test
    public void columnOrderAndPutColumnSetTheDisplayOrder() {
        table.addColumn("age");
        // Unknown ids take no place; setting the order spreads the orders out.
        table.setOption(DataTableOption.ColumnOrder, DataTable.TABLE_ID_COLUMN + "_city_gone_name_age");
        assertEquals(Arrays.asList("city", "name", "age"), displayOrder());

        // Moving age right after city shifts name behind it, and the option string is rewritten to
        // match, ending in an underscore.
        table.putColumn(table.getColumn("age")).afterColumn(table.getColumn("city"));
        assertEquals(Arrays.asList("city", "age", "name"), displayOrder());
        assertEquals(DataTable.TABLE_ID_COLUMN + "_city_age_name_", table.getOption(DataTableOption.ColumnOrder));

        // A new table whose order was never set.
        table = new GenericDataTable("stock", Arrays.asList(DataTable.TABLE_ID_COLUMN, "item", "qty", "aisle"));
        // Without a stored order the columns start in creation order, item, qty, aisle, so moving
        // aisle after item gives item, aisle, qty.
        table.putColumn(table.getColumn("aisle")).afterColumn(table.getColumn("item"));
        assertEquals(Arrays.asList("item", "aisle", "qty"), displayOrder());
    }
}
