/*
 * Shows one caller wiring both libraries to a single Log and then keeping a three-row table in a
 * temporary folder through DataTableManager. It registers the descriptor, builds and saves the
 * table, loads it back and prints the rows in the order getRowIds gives under the saved sort
 * options. It then removes the table and its folder. Finally it captures what Garble0.main prints,
 * turns that text back with Garbler, and prints Mangler's result for the same word. The Log is
 * handed to both libraries before any other library call.
 */
package com.jalvoto.example;

import com.jalvoto.db.model.DataTable;
import com.jalvoto.db.model.DataTableDescriptor;
import com.jalvoto.db.table.DataTableManager;
import com.jalvoto.db.table.DataTableOption;
import com.jalvoto.db.table.GenericDataTable;
import com.jalvoto.encryption.utils.Garble0;
import com.jalvoto.encryption.utils.Garbler;
import com.jalvoto.encryption.utils.Mangler;
import com.jalvoto.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A caller of the db and encryption libraries: hands them a Log, keeps a table in a file and
 * reads it back sorted, then ungarbles what Garble0 prints and hashes a word with Mangler.
 */
public class LibraryExample {

    public static void main(String[] args) throws Exception {
        // Every message goes to System.err with a warn or debug prefix, so it stays apart from the
        // table and hash lines printed to System.out.
        Log log = new Log() {
            public void warn(String message) { System.err.println("warn: " + message); }
            public void warn(String message, Throwable t) { System.err.println("warn: " + message + " " + t); }
            public void debug(String message) { System.err.println("debug: " + message); }
            public void debug(String message, Throwable t) { System.err.println("debug: " + message + " " + t); }
        };
        com.jalvoto.db.Initialization.initializeLogger(log);
        com.jalvoto.encryption.Initialization.initializeLogger(log);

        File folder = Files.createTempDirectory("tables").toFile();
        // The path ends with File.separator because the table's file is the path followed by the
        // id, here folder/wardens.
        DataTableDescriptor descriptor = new DataTableDescriptor("wardens", folder.getPath() + File.separator);
        DataTableManager.addDataTable(descriptor);

        DataTable table = new GenericDataTable("wardens", Arrays.asList(DataTable.TABLE_ID_COLUMN, "name"));
        table.addColumn("floor");
        table.setColumnName("name", "Name");
        // Rows 1 and 3 never set floor, so they read back as ground, while row 2 keeps first.
        table.setColumnDefaultValue("floor", "ground");
        table.setRowData("1", "name", "Sam Ortiz");
        table.setRowData("2", "name", "Ana Berg");
        table.setRowData("2", "floor", "first");
        table.setRowData("3", "name", "Lee Chan");
        // With name ascending, Ana Berg, Lee Chan and Sam Ortiz put the rows in the order 2, 3, 1.
        table.setOption(DataTableOption.SortColumn, "name");
        table.setOption(DataTableOption.SortStyle, "asc");
        DataTableManager.saveDataTable(descriptor, table);

        DataTable loaded = DataTableManager.loadDataTable(descriptor);
        System.out.println("Table " + loaded.getId() + " read back, sorted by name:");
        for (String rowId : loaded.getRowIds()) {
            System.out.println("  " + rowId + ": " + loaded.getDataAt(rowId, "name") + ", floor " + loaded.getDataAt(rowId, "floor"));
        }
        System.out.println("Table exists: " + DataTableManager.verifyTableExists(descriptor));
        // Removal deletes the table's file, so the second check prints false and the folder is
        // empty by the time File.delete, which fails on a non-empty directory, removes it.
        DataTableManager.removeDataTable(descriptor);
        System.out.println("Table exists after removal: " + DataTableManager.verifyTableExists(descriptor));
        folder.delete();

        // System.out is swapped for a buffer around Garble0.main and restored right after, so what
        // it printed can be read as a string; trim drops the trailing line break.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        Garble0.main(new String[] {"Shield"});
        System.setOut(out);
        String garbled = printed.toString().trim();
        System.out.println("Garble0 printed " + garbled + ", which ungarbles to "
                + Garbler.ungarble(garbled, Garbler.Encoding.ENCODING_BASE64_0));
        System.out.println("Mangler hash of Shield: " + Mangler.mangle("Shield"));
    }
}
