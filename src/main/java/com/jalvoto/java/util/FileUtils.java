package com.jalvoto.java.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * This Utility class contains useful methods for working with files.
 */
public final class FileUtils {

    private FileUtils() {
        // prevents instantiation
    }

    /**
     * For deleting dirs This can be used to delete files as well BE VERY CAREFUL USING THIS!!!
     *
     * @param file
     *            the file or directory to delete
     * @throws IOException
     *             if a file or directory could not be deleted
     */
    public static void delete(File file) throws IOException {

        // Contents must be removed first, because File.delete() fails on a non-empty directory.
        if (file.isDirectory()) {

            // delete the directory's contents first
            for (String s : file.list()) {
                delete(new File(file, s));
            }
        }

        // Also throws for a path that does not exist, since delete() returns false then.
        if (!file.delete()) {
            throw new IOException("Could not delete file: " + file);
        }
    }

    /**
     * Writes each line followed by a single '\n' into a gzip file. try-with-resources closes it
     * even on failure, which finishes the gzip data.
     */
    public static void saveBufferedFile(List<String> toSave, String toFile) throws IOException {

        try (BufferedFileWriter bfw = BufferedFileWriter.createFileWriter(toFile)) {

            // Note that write(String) does its own buffering!
            for (String line : toSave) {
                bfw.write(line);
                bfw.write('\n');
            }

            bfw.flush();
        }
    }

    /**
     * Creates or truncates the file to zero bytes. Any IOException is swallowed and reported only
     * as false.
     */
    public static boolean createBlankFile(String fileName) {
        boolean successful = false;

        try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
             BufferedWriter writer = new BufferedWriter(osw);) {
            writer.write("");
            writer.flush();
            successful = true;
        }
        catch (IOException e) {
            // leave successful as false
        }

        return successful;
    }
}
