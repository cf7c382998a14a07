/*
 * Checks TraceConfig.load in a temporary folder. When eldentrace.json is missing, load writes the
 * defaults and returns DEFAULT. Edited values are read back. An unreadable file or an out-of-range
 * value falls back to DEFAULT with a warning. A legacy deathtrace.json is read and renamed.
 * Warnings reach the test through the callback passed to load.
 */
package net.beldavel.eldentrace.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class TraceConfigTest {
    @TempDir
    Path dir;
    private final List<String> warnings = new ArrayList<>();

    private TraceConfig load() {
        return TraceConfig.load(dir, warnings::add);
    }

    @Test
    void writesDefaultsThenReadsValues() throws IOException {
        // No file exists yet, so this load returns the defaults and writes them out.
        assertEquals(TraceConfig.DEFAULT, load());
        Path file = dir.resolve("eldentrace.json");
        String written = Files.readString(file);
        // The written defaults are the values edited here.
        Files.writeString(file, written.replace("3", "7").replace("5", "60"));
        assertEquals(new TraceConfig(7, 60), load());
        assertEquals(List.of(), warnings);
    }

    @Test
    void brokenOrOutOfRangeFileFallsBackWithWarning() throws IOException {
        Path file = dir.resolve("eldentrace.json");
        // One case is JSON that cannot be parsed; the other is 101 records, which the test expects
        // to be out of range.
        for (String text : List.of("{", "{\"maxRecordsPerPlayer\": 101, \"recordingSeconds\": 5}")) {
            Files.writeString(file, text);
            assertEquals(TraceConfig.DEFAULT, load());
        }
        // Each bad file gives exactly one warning.
        assertEquals(2, warnings.size());
    }

    @Test
    void legacyFileIsRenamed() throws IOException {
        Files.writeString(dir.resolve("deathtrace.json"), "{\"maxRecordsPerPlayer\": 4, \"recordingSeconds\": 9}");
        assertEquals(new TraceConfig(4, 9), load());
        assertFalse(Files.exists(dir.resolve("deathtrace.json")));
        // The second load finds the renamed file and reads the same values.
        assertEquals(new TraceConfig(4, 9), load());
    }
}
