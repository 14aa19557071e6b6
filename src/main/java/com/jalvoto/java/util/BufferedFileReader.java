/*
 * Opens a gzip-compressed file for line-by-line text reading by stacking a file stream, a gzip
 * stream and a character decoder under a BufferedReader. Only the factories create instances. The
 * private constructors chain from the file outward, and each keeps the stream it wraps so close()
 * can release all of them. Characters are decoded with the platform default charset.
 */
package com.jalvoto.java.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class BufferedFileReader extends BufferedReader {

    // references to the wrapped streams, so close() can close each of them
    private FileInputStream m_fis;
    private InputStreamReader m_isr;
    private GZIPInputStream m_gzis;

    /**
     * The GZIPInputStream constructor reads the gzip header here, so a file that is not gzip fails
     * at this point. The fields are set only after the inner constructors return.
     */
    private BufferedFileReader(FileInputStream fis) throws IOException {
        this(new GZIPInputStream(fis));
        this.m_fis = fis;
    }

    private BufferedFileReader(GZIPInputStream gzis) {
        this(new InputStreamReader(gzis));
        this.m_gzis = gzis;
    }

    private BufferedFileReader(InputStreamReader isr) {
        super(isr);
        this.m_isr = isr;
    }

    @Override
    public void close() throws IOException {
        super.close();
        this.m_isr.close();
        this.m_gzis.close();
        this.m_fis.close();
    }

    public static final BufferedFileReader createFileReader(String fileName) throws IOException {
        return BufferedFileReader.createFileReader(new File(fileName));
    }

    public static final BufferedFileReader createFileReader(File f) throws IOException {
        // File.length() is also 0 for a file that does not exist, so that case ends here too,
        // before any stream opens.
        if (f.length() <= 0l) {
            throw new IllegalArgumentException("The given file is empty, this is not a valid file for a BufferedFileReader. [" + f.getAbsoluteFile() + "]");
        }
        FileInputStream fis = new FileInputStream(f);
        try {
            return new BufferedFileReader(fis);
        } catch (IOException e) {
            // Not gzip data: the file opened above is closed again.
            fis.close();
            throw e;
        }
    }
}
