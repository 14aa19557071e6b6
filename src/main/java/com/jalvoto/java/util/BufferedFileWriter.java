/*
 * Writes gzip-compressed text to a file through a BufferedWriter stacked on a character encoder, a
 * gzip stream and a file stream, using the platform default charset. Only the factories create
 * instances. The private constructors chain from the file outward and record each stream for
 * close().
 */
package com.jalvoto.java.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

public class BufferedFileWriter extends BufferedWriter {

    // references to the wrapped streams, so close() can finish and close each of them
    private FileOutputStream m_fos;
    private OutputStreamWriter m_osw;
    private GZIPOutputStream m_gzos;

    private BufferedFileWriter(File f) throws IOException {
        this(new FileOutputStream(f));
    }

    private BufferedFileWriter(FileOutputStream fos) throws IOException {
        // Creating the GZIPOutputStream writes the gzip header at once, so a file with no text
        // written is still not zero length.
        this(new GZIPOutputStream(fos));
        this.m_fos = fos;
    }

    private BufferedFileWriter(GZIPOutputStream gzos) {
        this(new OutputStreamWriter(gzos));
        this.m_gzos = gzos;
    }

    private BufferedFileWriter(OutputStreamWriter osw) {
        super(osw);
        this.m_osw = osw;
    }

    @Override
    public void close() throws IOException {
        // push buffered characters into the gzip stream before finishing it
        flush();
        // finish() writes the remaining compressed data and the gzip trailer. It must run before
        // the file stream closes, or the file ends without them.
        this.m_gzos.finish();
        this.m_fos.close();
        this.m_gzos.close();
        this.m_osw.close();
        super.close();
    }

    public static final BufferedFileWriter createFileWriter(String fileName) throws IOException {
        return BufferedFileWriter.createFileWriter(new File(fileName));
    }

    public static final BufferedFileWriter createFileWriter(File f) throws IOException {
        // FileOutputStream creates the file, or truncates it if it already exists.
        return new BufferedFileWriter(f);
    }
}
