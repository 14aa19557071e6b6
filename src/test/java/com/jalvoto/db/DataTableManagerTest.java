/*
 * Saves, reloads and removes a table file through DataTableManager inside a temporary folder. It
 * checks that columns, column details, options and rows survive the round trip. It also checks
 * what loadDataTable returns for an empty, line-truncated, byte-truncated or unreadable file. Each
 * test gets a fresh folder from the rule and the shared RecordingLog.
 */
package com.jalvoto.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvoto.RecordingLog;
import com.jalvoto.db.model.DataColumn;
import com.jalvoto.db.model.DataColumnOrder;
import com.jalvoto.db.model.DataTable;
import com.jalvoto.db.model.DataTableDescriptor;
import com.jalvoto.db.table.DataTableManager;
import com.jalvoto.db.table.DataTableOption;
import com.jalvoto.db.table.GenericDataTable;
import com.jalvoto.java.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataTableManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private RecordingLog log;
    private DataTableDescriptor descriptor;

    @Before
    public void setUp() {
        log = RecordingLog.handedToLibraries();
        // The path ends with a separator because the file is read as path plus id, as the tests
        // below rebuild it.
        descriptor = new DataTableDescriptor("contacts", folder.getRoot().getPath() + File.separator);
    }

    private DataTable contacts() {
        DataTable table = new GenericDataTable("contacts", Arrays.asList(DataTable.TABLE_ID_COLUMN, "name"));
        table.addColumn(new DataColumn("city", "City", "Where they live", "Oslo"));
        table.setRowData("r1", "name", "Zoe");
        table.setRowData("r2", "name", "adam");
        // An explicitly empty city, kept apart from the Oslo default that r1 receives.
        table.setRowData("r2", "city", "");
        table.setOption(DataTableOption.SortColumn, "name");
        // Descending by name with case ignored puts Zoe before adam, so rows come back r1, r2; a
        // case-sensitive order would put adam first, since Z sorts before a.
        table.setOption(DataTableOption.SortStyle, "desc");
        return table;
    }

    @Test
    public void tableFileRoundTrip() throws Exception {
        DataTableManager.addDataTable(descriptor);
        // addDataTable leaves an empty file behind, and loadDataTable returns null for it too.
        assertFalse("an empty file counts as missing", DataTableManager.verifyTableExists(descriptor));
        assertNull(DataTableManager.loadDataTable(descriptor));

        DataTableManager.saveDataTable(descriptor, contacts());
        assertTrue(DataTableManager.verifyTableExists(descriptor));
        DataTable loaded = DataTableManager.loadDataTable(descriptor);

        List<DataColumn> columns = loaded.getColumns(DataColumnOrder.Storage);
        // The id column, name and city, with the id column first in storage order.
        assertEquals(3, columns.size());
        assertEquals(DataTable.TABLE_ID_COLUMN, columns.get(0).getId());
        DataColumn city = loaded.getColumn("city");
        assertEquals("City", city.getName());
        assertEquals("Where they live", city.getDescription());
        assertEquals("Oslo", city.getDefaultValue());
        assertEquals("desc", loaded.getOption(DataTableOption.SortStyle));
        assertEquals(Arrays.asList("r1", "r2"), loaded.getRowIds());
        assertEquals("Oslo", loaded.getDataAt("r1", "city"));
        // The empty string survives the round trip instead of being replaced by the default.
        assertEquals("", loaded.getDataAt("r2", "city"));

        DataTableManager.removeDataTable(descriptor);
        assertFalse(DataTableManager.verifyTableExists(descriptor));
        assertNull("a missing file", DataTableManager.loadDataTable(descriptor));
    }

    @Test
    public void fileCutShortGivesWhatWasRead() throws Exception {
        DataTableManager.saveDataTable(descriptor, contacts());
        File file = new File(descriptor.getPath() + descriptor.getId());
        File text = folder.newFile();
        // Keeps only the first two lines and writes them back with the library's own writer, so
        // the file stays in the form loadDataTable reads and is only shorter.
        FileUtils.saveBufferedFile(Arrays.asList(Arrays.copyOf(
                readLines(file), 2)), text.getPath());
        Files.move(text.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        DataTable loaded = DataTableManager.loadDataTable(descriptor);
        // Those two lines are enough for the column name City but not for its description, and no
        // rows load.
        assertEquals("City", loaded.getColumn("city").getName());
        assertEquals("", loaded.getColumn("city").getDescription());
        assertEquals(0, loaded.getRowCount());
    }

    @Test
    public void fileBrokenOffMidwayGivesNoTable() throws Exception {
        DataTable table = contacts();
        // 3000 rows of random names make the file large, so halving its bytes cuts well into the
        // row data.
        for (int i = 0; i < 3000; i++) {
            table.setRowData("row" + i, "name", java.util.UUID.randomUUID().toString());
        }
        DataTableManager.saveDataTable(descriptor, table);
        File file = new File(descriptor.getPath() + descriptor.getId());
        byte[] whole = Files.readAllBytes(file.toPath());
        Files.write(file.toPath(), Arrays.copyOf(whole, whole.length / 2));

        // Unlike the line cut above, a byte cut yields no table at all.
        assertNull(DataTableManager.loadDataTable(descriptor));
    }

    @Test
    public void unreadableFileIsLoggedThroughTheCallersLog() throws Exception {
        // Three arbitrary bytes are not a readable table file.
        Files.write(new File(descriptor.getPath() + descriptor.getId()).toPath(), new byte[] {1, 2, 3});
        assertNull(DataTableManager.loadDataTable(descriptor));
        // The newest log line must be the library's debug message naming the table id, which shows
        // the failure went through the Log handed in at setUp.
        assertTrue(log.lines.get(log.lines.size() - 1).startsWith("debug Problem loading data table (contacts)"));
    }

    private static String[] readLines(File gzip) throws Exception {
        // try-with-resources closes the reader even when reading fails.
        try (com.jalvoto.java.util.BufferedFileReader reader = com.jalvoto.java.util.BufferedFileReader.createFileReader(gzip)) {
            return reader.lines().toArray(String[]::new);
        }
    }
}
