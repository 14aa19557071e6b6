/*
 * Reads and writes text files under the app's internal files directory, encoding content with
 * Garbler on write and decoding it on read, and deletes plan folders from internal and external
 * storage. Paths built from caller names are checked with isWithin before use. Writing, reading
 * and folder writing are synchronized on the class, so those calls never overlap. readFile returns
 * readable text only for files that writeToFile stored, since it reverses that same encoding.
 */
package com.jalvoto.shield.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.jalvoto.encryption.utils.Garbler;
import com.jalvoto.java.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility class for reading/writing to internal storage.
 */
public class InternalStorageHelper {

    /**
     * The write is skipped silently when memory is low or the path leaves the files directory.
     * Exceptions and OutOfMemoryError are printed, not thrown, so callers cannot tell that a write
     * failed. An existing file is replaced.
     */
    public static synchronized void writeToFile(Context context, String filename, String toWrite) {
        if (almostOutOfMemory(context, toWrite.getBytes().length)) {
            Log.e("shield", "Skipping write...");
        } else {
            try {
                toWrite = Garbler.garble(toWrite, Garbler.Encoding.ENCODING_BASE64_0);
                File file = new File(context.getFilesDir() + "/" + filename);
                if (!isWithin(context.getFilesDir(), file)) {
                    throw new IOException("File outside of files directory: " + filename);
                }
                try (FileOutputStream os = new FileOutputStream(file)) {
                    os.write(toWrite.getBytes());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The separator
     * suffix stops a sibling such as "files2" from matching base "files". Paths that cannot be
     * resolved count as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean almostOutOfMemory(Context context, long length) {
        boolean almost = false;

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long avail = mi.availMem;
        // Example: a 1,000,000-byte string goes ahead only if more than 1,400,000 bytes of system
        // memory are available.
        if ((length * 1.4) > avail) {
            // Gotta do something before we get OutOfMemoryError...
            // don't write the data
            almost = true;
        }
        return almost;
    }

    /**
     * Throws IOException for a missing file or for a path outside the files directory.
     */
    public static synchronized String readFile(Context context, String filename) throws IOException {
        File file = new File(context.getFilesDir() + "/" + filename);
        if (!isWithin(context.getFilesDir(), file)) {
            throw new IOException("File outside of files directory: " + filename);
        }
        StringBuilder content = new StringBuilder();
        try (FileInputStream fIn = new FileInputStream(file);
                BufferedInputStream ins = new BufferedInputStream(fIn)) {
            // Each byte read becomes one char, until available() reports no more bytes.
            while (ins.available() != 0) {
                char c = (char) ins.read();
                content.append(c);
            }
        }
        return Garbler.ungarble(content.toString(), Garbler.Encoding.ENCODING_BASE64_0);
    }

    public static synchronized void makeFileInFolderAndWrite(Context context, String folderName, String fileName, String jsonData) {
        // An empty folder name writes straight into the files directory, as the top-level plans
        // and lst files do.
        String path = context.getFilesDir() + "/" + folderName;
        File directory = new File(path);
        if (!isWithin(context.getFilesDir(), directory)) {
            return;
        }
        // A folder that cannot be created is skipped without notice.
        if (directory.exists() || directory.mkdirs()) {
            writeToFile(context, folderName + "/" + fileName, jsonData);
        }
    }

    /**
     * Empties both files directories and then tries to delete the directories themselves. A null
     * external directory is skipped.
     */
    public static void purgeDeviceStorage(Context context) {
        Log.e("shield", "Purge...");
        File f = context.getFilesDir();

        // Folders are removed with all they hold.
        for (File toDelete : f.listFiles()) {
            deletePlanFolder(toDelete);
        }
        f.delete();

        f = context.getExternalFilesDir(null);
        if (f != null) {
            for (File toDelete : f.listFiles()) {
                deletePlanFolder(toDelete);
            }
            f.delete();
        }
    }

    public static void removePlanFromDevice(Context context, String planId) {
        //Internal storage
        File planFolder = new File(context.getFilesDir() + File.separator + planId);
        if (isWithin(context.getFilesDir(), planFolder)) {
            deletePlanFolder(planFolder);
        }
        //External storage
        File externalDir = context.getExternalFilesDir(null);
        // The path is built even when externalDir is null, but it is used only after the null
        // check.
        planFolder = new File(externalDir + File.separator + planId);
        if (externalDir != null && isWithin(externalDir, planFolder)) {
            deletePlanFolder(planFolder);
        }
    }

    private static void deletePlanFolder(File folder) {
        if (folder.exists()) {
            try {
                FileUtils.delete(folder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
