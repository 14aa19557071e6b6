/*
 * Exercises the shared helpers: gzip text files written and read back, recursive folder deletion,
 * and date strings printed and parsed. It also covers base-36 codes with their bad-word check, the
 * size-bounded LRU map, and small collection and random-number helpers. Files live in a temporary
 * folder that JUnit removes after each test.
 */
package com.jalvoto.java.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jalvoto.java.util.collections.LruHashMap;

import java.io.File;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HelpersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void gzipTextFilesRoundTrip() throws Exception {
        File file = new File(folder.getRoot(), "lines.gz");
        // The empty middle line checks that blank lines survive the round trip.
        List<String> lines = Arrays.asList("first", "", "dritte Zeile");
        FileUtils.saveBufferedFile(lines, file.getPath());
        try (BufferedFileReader reader = BufferedFileReader.createFileReader(file)) {
            assertEquals(lines, reader.lines().collect(Collectors.toList()));
        }
        assertTrue(FileUtils.createBlankFile(file.getPath()));
        // Once the file is blanked, createFileReader rejects it with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> BufferedFileReader.createFileReader(file));
    }

    @Test
    public void deleteRemovesAFolderWithItsContents() throws Exception {
        File top = folder.newFolder("plan");
        new File(top, "module").mkdir();
        assertTrue(new File(top, "module/section").createNewFile());
        // The folder holds a subfolder with a file, so delete has to remove the contents before
        // the folder itself.
        FileUtils.delete(top);
        assertFalse(top.exists());
        // Deleting a path that no longer exists throws IOException rather than returning quietly.
        assertThrows(java.io.IOException.class, () -> FileUtils.delete(top));
    }

    @Test
    public void datesPrintAndParse() throws ParseException {
        // Calendar months are zero-based, so the MARCH constant prints as 03 in the file-name
        // string.
        Calendar c = new GregorianCalendar(2026, Calendar.MARCH, 4, 5, 6, 7);
        String printed = DateUtils.getDateTimeString(c);
        assertEquals(c.getTimeInMillis(), DateUtils.reverseDateTimeString(printed));
        assertEquals(c.getTimeInMillis(), DateUtils.parseCalendarString(printed).getTimeInMillis());
        // Unparsable text gives -1 from reverseDateTimeString, but a ParseException from
        // parseCalendarString.
        assertEquals(-1, DateUtils.reverseDateTimeString("not a date"));
        assertThrows(ParseException.class, () -> DateUtils.parseCalendarString("not a date"));
        // Year, month, day, hour, minute and second, each zero-padded, with no separators.
        assertEquals("20260304050607", DateUtils.getFileNameSafeDateTimeString(c));
        // The pretty form takes the milliseconds as a string and uses a 12-hour clock with AM or
        // PM.
        assertTrue(DateUtils.getPrettyDateTimeString(Long.toString(c.getTimeInMillis())).endsWith(" at 05:06:07 AM"));
    }

    @Test
    public void base36CodesAndBadWords() {
        assertEquals("z", Base36Helper.toAlphaNumericString(35));
        // Three-character codes start at 1332, so "ape" is 1332 + 10*1296 + 25*36 + 14 = 15206,
        // with a as 10, p as 25 and e as 14.
        assertEquals("ape", Base36Helper.toAlphaNumericString(15206));
        assertEquals("wop", Base36Helper.toAlphaNumericString(43693));
        // Every code is written once: 36 is "00", so 1296 is a two-character code and three
        // characters start at 1332.
        assertEquals("00", Base36Helper.toAlphaNumericString(36));
        assertEquals("z0", Base36Helper.toAlphaNumericString(1296));
        assertEquals("000", Base36Helper.toAlphaNumericString(1332));
        assertTrue(Base36Helper.isBadWord(15206));
        assertFalse(Base36Helper.isBadWord(15207));
        assertThrows(IllegalArgumentException.class, () -> Base36Helper.toAlphaNumericString(-1));
        assertThrows(IllegalArgumentException.class, () -> Base36Helper.toAlphaNumericString(Base36Helper.BASE36_1000));
    }

    @Test
    public void lruHashMapEvictsTheLeastRecentlyUsed() {
        // With capacity two, reading "a" makes it the most recent entry, so adding "c" evicts "b"
        // instead.
        LruHashMap<String, Integer> map = new LruHashMap<>(2);
        map.put("a", 1);
        map.put("b", 2);
        assertEquals(Integer.valueOf(1), map.get("a"));
        map.put("c", 3);
        assertNull(map.get("b"));
        assertEquals(Integer.valueOf(1), map.get("a"));
        map.remove("a");
        assertNull(map.get("a"));
    }

    @Test
    public void collectionsAndStrings() {
        assertTrue(CollectionUtils.isEmpty(null));
        // Duplicates are dropped and the result is ascending: {3, 1, 2, 1} gives [1, 2, 3].
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(CollectionUtils.listToSortedSet(new Integer[] {3, 1, 2, 1}).toArray()));
        int r = RandomNumberGenerator.nextInt(5);
        assertTrue(r >= 0 && r < 5);
    }
}
