/*
 * Stores each data table as a text file named by its descriptor's path followed by its ID, and
 * reads that file back into a GenericDataTable. saveDataTable writes one '%'-separated line each
 * for column IDs, names, descriptions and defaults, then an options line, then one line per row.
 * loadDataTable reads the lines in the same order and matches each cell to a column by its
 * position in the ID line. Cells other than row IDs and options pass through Garbler. Every method
 * that touches files, except verifyTableExists, is synchronized on the class, so those methods do
 * not interleave within one JVM.
 */
package com.jalvoto.db.table;

import com.jalvoto.JalvoToException;
import com.jalvoto.db.Logger;
import com.jalvoto.db.model.DataColumn;
import com.jalvoto.db.model.DataColumnOrder;
import com.jalvoto.db.model.DataTable;
import com.jalvoto.db.model.DataTableDescriptor;
import com.jalvoto.encryption.utils.Garbler;
import com.jalvoto.java.util.BufferedFileReader;
import com.jalvoto.java.util.BufferedFileWriter;
import com.jalvoto.java.util.RandomNumberGenerator;
import com.jalvoto.java.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * A class that manages data tables.
 * 
 */
public final class DataTableManager {
    /**
     * Written as the first cell of the ID line, so on load it takes position 0, the slot each data
     * line fills with its row ID.
     */
    final static String TABLE_ID_COLUMN = "adj?kmns";
    /**
     * loadDataTable treats the fifth line as options only when it starts with this text; otherwise
     * that line is read as the first data row.
     */
    final static String OPTIONS_LINE_PREFIX = "_ahw_";

    /**
     * Only static methods are offered, so no instance is made.
     */
    private DataTableManager() {
        // Do no initialization
    }

    /**
     * Add a new, empty data table file to the data store.
     * 
     * @param descriptor
     *            The descriptor for this table.
     * @throws JalvoToException
     *             if the table file cannot be created
     */
    public static synchronized void addDataTable(DataTableDescriptor descriptor)
            throws JalvoToException {
        if (descriptor == null) {
            throw new NullPointerException("Descriptor  cannot be null.");
        }

        try {
            // Create the table
            File tableFile = new File(descriptor.getPath()
                    + descriptor.getId());
            // The path is joined to the ID with no separator, so getPath() must end with one.
            // touch creates the file if it is absent and keeps an existing file's contents. A new
            // empty file makes loadDataTable return null and verifyTableExists return false until
            // a save writes content.
            FileUtils.touch(tableFile);
        } catch (IOException e) {
            throw new JalvoToException("Unable to create DataTable");
        }
    }

    /**
     * Returns null when the file is missing or empty or any read fails with an I/O error; a file
     * whose lines end after the ID line gives a table holding only the lines it has.
     */
    public static synchronized DataTable loadDataTable(
            DataTableDescriptor descriptor) {
        DataTable table = null;
        File tableFile = new File(descriptor.getPath() + descriptor.getId());
        // A zero-length file, as addDataTable leaves it, is treated like a missing file and yields
        // null.
        if (tableFile.exists() && tableFile.length() > 0) {
            try (BufferedFileReader bfr = BufferedFileReader
                    .createFileReader(tableFile)) {
                List<String> columnIds;

                // Load column IDs
                String line = bfr.readLine();
                String[] lineArray;
                if (line != null) {
                    lineArray = line.split("%");
                    columnIds = getColumnIds(lineArray);
                    table = new GenericDataTable(descriptor.getId(), columnIds);
                } else {
                    return table;
                }

                // Load column names
                line = bfr.readLine();
                if (line != null) {
                    // The -1 limit keeps trailing empty cells, so an empty last value still lines
                    // up with its column position.
                    lineArray = line.split("%", -1);
                    setColumnNames(table, columnIds, lineArray);
                } else {
                    return table;
                }

                // Load column descriptions
                line = bfr.readLine();
                if (line != null) {
                    lineArray = line.split("%", -1);
                    setColumnDescriptions(table, columnIds, lineArray);
                } else {
                    return table;
                }

                // Load default column values
                line = bfr.readLine();
                if (line != null) {
                    lineArray = line.split("%", -1);
                    setColumnDefaultValues(table, columnIds, lineArray);
                } else {
                    return table;
                }

                // Load DataTable options (like sort order/direction)
                line = bfr.readLine();
                if (line != null) {
                    // Without the prefix the line is not consumed here, so the loop below parses
                    // it as a data row.
                    if (line.startsWith(OPTIONS_LINE_PREFIX)) {
                        setOptions(table, line);
                        line = bfr.readLine();
                    }
                } else {
                    return table;
                }

                // Now read table data
                while (line != null) {
                    lineArray = line.split("%", -1);
                    setRowData(table, columnIds, lineArray);
                    line = bfr.readLine();
                }
            } catch (IOException e) {
                Logger.LOG.debug("Problem loading data table ("
                        + tableFile.getName() + ")", e);
                // A table read only in part is not handed on, so it cannot be saved over the file.
                table = null;
            }
        }
        return table;
    }

    /**
     * A file that does not exist is not an error; only a failed delete of an existing file throws.
     */
    public static synchronized void removeDataTable(
            DataTableDescriptor descriptor) throws JalvoToException {
        File f = new File(descriptor.getPath() + descriptor.getId());
        if (f.exists()) {
            if (!f.delete()) {
                throw new JalvoToException("Failed to delete data table"
                        + descriptor);
            }
        }
    }

    /**
     * Cells are trimmed and blank ones skipped before ungarbling; the indices of the returned list
     * are the column positions that every later line is matched against.
     */
    private static List<String> getColumnIds(String[] columnIds) {
        List<String> ids = new ArrayList<String>();
        for (String s : columnIds) {
            s = s.trim();
            if (!StringUtils.isBlank(s)) {
                s = Garbler.ungarble(s, Garbler.Encoding.ENCODING_BASE64_0);
                ids.add(s);
            }
        }
        return ids;
    }

    private static void setColumnNames(DataTable table, List<String> columnIds,
            String[] columnNames) {
        // Only positions present in both the ID list and this line are set: extra cells are
        // ignored and missing ones leave names unset. Position 0 is the table ID column, which
        // receives the line's first cell.
        int len = Math.min(columnIds.size(), columnNames.length);
        for (int i = 0; i < len; i++) {
            table.setColumnName(columnIds.get(i), Garbler.ungarble(
                    columnNames[i], Garbler.Encoding.ENCODING_BASE64_0));
        }
    }

    private static void setColumnDescriptions(DataTable table,
            List<String> columnIds, String[] columnDescriptions) {
        int len = Math.min(columnIds.size(), columnDescriptions.length);
        for (int i = 0; i < len; i++) {
            table.setColumnDescription(columnIds.get(i), Garbler.ungarble(
                    columnDescriptions[i], Garbler.Encoding.ENCODING_BASE64_0));
        }
    }

    private static void setColumnDefaultValues(DataTable table,
            List<String> columnIds, String[] columnDefaultValues) {
        // saveDataTable writes the first default cell empty, and that empty cell is still passed
        // to ungarble for position 0.
        int len = Math.min(columnIds.size(), columnDefaultValues.length);
        for (int i = 0; i < len; i++) {
            table.setColumnDefaultValue(columnIds.get(i), Garbler.ungarble(
                    columnDefaultValues[i], Garbler.Encoding.ENCODING_BASE64_0));
        }
    }

    private static void setRowData(DataTable table, List<String> columnIds,
            String[] rowData) {
        String rowId = null;
        int len = Math.min(columnIds.size(), rowData.length);
        for (int i = 0; i < len; i++) {
            // Cell 0 is the row ID, taken as stored because saveDataTable writes row IDs without
            // garbling; cells 1 onward map to column IDs 1 onward. Example: with IDs [T, a, b] and
            // the line "r1%x%y", row r1 gets ungarble(x) in a and ungarble(y) in b. A line holding
            // only the row ID sets nothing.
            if (i == 0) {
                rowId = rowData[0];
            } else {
                table.setRowData(rowId, columnIds.get(i), Garbler.ungarble(
                        rowData[i], Garbler.Encoding.ENCODING_BASE64_0));
            }
        }
    }

    /**
     * Parses a line such as "_ahw_%sortstyle=asc". Splitting on '%' gives ["_ahw_",
     * "sortstyle=asc"], and the second piece splits on '=' into the name and value that set
     * SortStyle to "asc". The prefix piece has no '=' and is passed over. Pieces with no '=' or
     * more than one, pieces with an empty value, and unknown names are all ignored.
     */
    static void setOptions(DataTable table, String options) {
        String[] pieces = options.split("%");

        // A bare prefix line, which save writes when the table has no options, gives one piece and
        // sets nothing.
        if (pieces.length >= 2) {
            for (int i = 0; i < pieces.length; i++) {
                String[] values = pieces[i].split("=");
                if (values.length == 2) {
                    DataTableOption currentOption = DataTableOption
                            .getDataTableOptionByName(values[0]);

                    if (currentOption != null) {
                        table.setOption(currentOption, values[1]);
                    }
                }
            }
        }
    }

    /**
     * Save a data table. The layout is setup as follows:
     * 
     * ID%ID%...%ID+\n+Column Name%Column Name%...%Column Name+\n+Column
     * Descriptions%Column Description%...%Column Description+\n+Default
     * Value%...%Default Value+\n+Options+\n+Row ID+%+Data+%+Data...+\n
     * 
     * @param descriptor
     * @param dataTable
     * @throws JalvoToException
     */
    public static synchronized void saveDataTable(
            DataTableDescriptor descriptor, DataTable dataTable)
            throws JalvoToException {
        File tableFile = new File(descriptor.getPath() + descriptor.getId());

        try (BufferedFileWriter bfw = BufferedFileWriter
                .createFileWriter(tableFile)) {
            // Storage order fixes the column sequence for every line below, and loadDataTable
            // matches that sequence by position.
            List<DataColumn> columns = dataTable
                    .getColumns(DataColumnOrder.Storage);
            // The marker fills the first cell of the ID line.
            bfw.write(Garbler.garble(DataTableManager.TABLE_ID_COLUMN,
                    Garbler.Encoding.ENCODING_BASE64_0));

            // Add column IDs
            for (DataColumn dc : columns) {
                // The marker column is skipped in every line because the leading cell already
                // stands for it, which keeps one cell per column position.
                if (dc.getId().equals(DataTableManager.TABLE_ID_COLUMN)) {
                    continue;
                }
                bfw.write('%');
                bfw.write(Garbler.garble(dc.getId(),
                        Garbler.Encoding.ENCODING_BASE64_0));
            }
            bfw.write('\n');

            // Leading cell for position 0 of the names line; on load it becomes the name of the
            // table ID column.
            bfw.write(Garbler.garble("id", Garbler.Encoding.ENCODING_BASE64_0));
            // Add column names
            for (DataColumn dc : columns) {
                if (dc.getId().equals(DataTableManager.TABLE_ID_COLUMN)) {
                    continue;
                }
                bfw.write('%');
                bfw.write(Garbler.garble(dc.getName(),
                        Garbler.Encoding.ENCODING_BASE64_0));
            }
            bfw.write('\n');

            bfw.write(Garbler.garble("private kb id",
                    Garbler.Encoding.ENCODING_BASE64_0));
            // Add column descriptions
            for (DataColumn dc : columns) {
                if (dc.getId().equals(DataTableManager.TABLE_ID_COLUMN)) {
                    continue;
                }
                bfw.write('%');
                bfw.write(Garbler.garble(dc.getDescription(),
                        Garbler.Encoding.ENCODING_BASE64_0));
            }
            bfw.write('\n');

            // Leaves the first default cell empty, so the line begins with '%'.
            bfw.write("");
            // Add default column values
            for (DataColumn dc : columns) {
                if (dc.getId().equals(DataTableManager.TABLE_ID_COLUMN)) {
                    continue;
                }
                bfw.write('%');
                bfw.write(Garbler.garble(dc.getDefaultValue(),
                        Garbler.Encoding.ENCODING_BASE64_0));
            }
            bfw.write('\n');

            // Add data table options
            Map<DataTableOption, String> options = dataTable.getOptions();
            // The prefix is written even when there are no options, so the reader never takes a
            // data row for options. Option names and values are written without garbling.
            bfw.write(OPTIONS_LINE_PREFIX);
            for (Map.Entry<DataTableOption, String> dto : options.entrySet()) {
                bfw.write('%');
                bfw.write(dto.getKey().getName());
                bfw.write('=');
                bfw.write(dto.getValue());
            }
            bfw.write('\n');

            // Add row data
            Map<String, Map<String, String>> data = dataTable
                    .getAllRowData();
            // Rows go out in the map's iteration order. Each row starts with its raw ID, then one
            // garbled cell per non-marker column in Storage order, as setRowData reads it.
            Iterator<String> rowIt = data.keySet().iterator();
            while (rowIt.hasNext()) {
                String rowId = rowIt.next();
                bfw.write(rowId);
                for (DataColumn dc : columns) {
                    if (dc.getId().equals(DataTableManager.TABLE_ID_COLUMN)) {
                        continue;
                    }
                    bfw.write('%');
                    bfw.write(Garbler.garble(
                            dataTable.getDataAt(rowId, dc.getId()),
                            Garbler.Encoding.ENCODING_BASE64_0));
                }
                bfw.write('\n');
            }
            bfw.flush();
        } catch (IOException ioe) {
            throw new JalvoToException(
                    "Failure trying to save data table id=" + dataTable.getId(),
                    ioe);
        }
    }

    /**
     * Uses the same test as loadDataTable's guard, so true means a load will try to read the file.
     */
    public static boolean verifyTableExists(DataTableDescriptor descriptor) {
        File tableFile = new File(descriptor.getPath() + descriptor.getId());
        return tableFile.exists() && tableFile.length() > 0;
    }

    public static String generateId() {
        // String.valueOf gives only digits and at most a leading minus sign, so the ID never
        // contains the '%' separator.
        return String.valueOf(RandomNumberGenerator.nextInt(Integer.MAX_VALUE));
    }
}
