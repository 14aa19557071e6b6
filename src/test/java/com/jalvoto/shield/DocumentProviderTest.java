/*
 * Reads a synced document through the app's content provider. Its paths are a plan id, a folder
 * name with spaces written as underscores, and a file name under the app's files folder. The test
 * also checks the reported MIME type, and that missing files and paths leaving the files folder
 * give FileNotFoundException.
 */
package com.jalvoto.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DocumentProviderTest extends AppTestBase {
    private static final String DOCUMENTS = "content://com.jalvoto.shield.SectionDetailFragment/";

    @Test
    public void aStoredDocumentIsReadableThroughTheProvider() throws Exception {
        sync(EMAIL, PASSWORD);
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse(DOCUMENTS + "p100/Floor_Plans/level1.txt");
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("Level 1: exits north and south.", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("text/plain", resolver.getType(uri));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(DOCUMENTS + "p100/Floor_Plans/none.txt")));
        // A file beside the files folder is refused.
        assertTrue(new File(app.getFilesDir().getParentFile(), "private").createNewFile());
        // The encoded slash decodes to a path one level above the files folder.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(DOCUMENTS + "..%2Fprivate")));
    }
}
