/*
 * Checks that Garbler turns strings and byte arrays into text and back in both Base64 encodings.
 * It also checks that the plaintext encoding leaves strings unchanged and gives no byte form, and
 * that the two command-line programs print each argument garbled. Mangler hashes must be
 * repeatable and decode to a fixed length. The log set up before each test records what the
 * library writes, so the last test can read Garbler's warning back.
 */
package com.jalvoto.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvoto.RecordingLog;
import com.jalvoto.encryption.utils.Garble0;
import com.jalvoto.encryption.utils.Garble1;
import com.jalvoto.encryption.utils.Garbler;
import com.jalvoto.encryption.utils.Garbler.Encoding;
import com.jalvoto.encryption.utils.Mangler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class GarblerTest {
    /**
     * Only the two reversible encodings are looped over; plaintext is checked on its own because
     * garbleBytes returns null for it.
     */
    private static final Encoding[] ENCODINGS = {Encoding.ENCODING_BASE64_0, Encoding.ENCODING_BASE64_1};
    private RecordingLog log;

    @Before
    public void setUp() {
        // A new RecordingLog from handedToLibraries before each test, so the warning test reads a
        // line written during that test.
        log = RecordingLog.handedToLibraries();
    }

    @Test
    public void stringsRoundTripInBothEncodings() {
        for (Encoding e : ENCODINGS) {
            // The inputs cover the empty string, one character, a space, and non-ASCII text with
            // JSON quotes.
            for (String s : new String[] {"", "a", "Shield plan", "Grüße ✓ {\"id\":\"p1\"}"}) {
                String garbled = Garbler.garble(s, e);
                assertEquals(s, Garbler.ungarble(garbled, e));
                // The garbled form must not contain the input, except for the empty string, which
                // every string contains.
                assertTrue(s.isEmpty() || !garbled.contains(s));
            }
        }
        // The same input gives different text in the two encodings.
        assertNotEquals(Garbler.garble("plan", Encoding.ENCODING_BASE64_0), Garbler.garble("plan", Encoding.ENCODING_BASE64_1));
        assertEquals("plan", Garbler.garble("plan", Encoding.ENCODING_PLAINTEXT));
    }

    @Test
    public void bytesRoundTripForEveryRemainder() {
        for (Encoding e : ENCODINGS) {
            // Lengths 1 to 7 cover each remainder of the length modulo 3, and so every padding
            // case of a Base64 group.
            for (int n = 1; n <= 7; n++) {
                // zero bytes garble to runs of "k", which the encoding shortens to "~"
                byte[] bytes = new byte[n];
                for (int i = 1; i < n; i += 2) {
                    // Odd positions get values above 127, which wrap to negative bytes (201
                    // becomes -55); even positions stay zero.
                    bytes[i] = (byte) (200 + i);
                }
                assertArrayEquals(e + " " + n, bytes, Garbler.ungarbleBytes(Garbler.garbleBytes(bytes, e), e));
            }
        }
        assertTrue(Garbler.garbleBytes(new byte[3], Encoding.ENCODING_BASE64_0).contains("~"));
        assertNull(Garbler.garbleBytes(new byte[] {1}, Encoding.ENCODING_PLAINTEXT));
    }

    @Test
    public void commandLineProgramsPrintEachArgumentGarbled() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output goes to a buffer while the programs run, and the finally restores the console
        // even if a program throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Garble0.main(new String[] {"one", "two"});
            Garble1.main(new String[] {"one"});
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break, so the check does not depend on the platform's separator.
        String[] lines = printed.toString().split("\\R");
        assertEquals(Arrays.asList("one", "two", "one"), Arrays.asList(
                Garbler.ungarble(lines[0], Encoding.ENCODING_BASE64_0),
                Garbler.ungarble(lines[1], Encoding.ENCODING_BASE64_0),
                Garbler.ungarble(lines[2], Encoding.ENCODING_BASE64_1)));
    }

    @Test
    public void manglerHashes() {
        String hash = Mangler.mangle("secret");
        assertEquals(hash, Mangler.mangle("secret"));
        assertNotEquals(hash, Mangler.mangle("secreT"));
        // A mangle hash decodes to 16 bytes, a secureMangle hash to 64.
        assertEquals(16, Garbler.ungarbleBytes(hash, Encoding.ENCODING_BASE64_0).length);
        assertEquals(64, Garbler.ungarbleBytes(Mangler.secureMangle("secret"), Encoding.ENCODING_BASE64_0).length);
        // The length-limited form is exactly the first 12 characters of the full secure hash.
        assertEquals(Mangler.secureMangle("secret").substring(0, 12), Mangler.secureMangle("secret", 12));
        assertNull(Mangler.mangle(null));
        // An empty password has no last character, and still gets a hash.
        assertEquals(64, Garbler.ungarbleBytes(Mangler.secureMangle(""), Encoding.ENCODING_BASE64_0).length);
    }

    @Test
    public void garblerWarnsThroughTheCallersLog() {
        Garbler.loggerTest("checked");
        assertEquals("warn checked", log.lines.get(log.lines.size() - 1));
    }
}
