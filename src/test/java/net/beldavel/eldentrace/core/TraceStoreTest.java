/*
 * Exercises TraceStore on an "eldentrace" folder inside a temporary root. Each trace is kept as
 * "<traceId>.trace", and the markers are kept in index.bin with index.backup beside it. Calling
 * open again builds a new store over the same folder, which is how the tests check what survived
 * on disk. The warnings list counts what the store reported while opening: corrupt indexes, and
 * missing or changed trace files.
 */
package net.beldavel.eldentrace.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static net.beldavel.eldentrace.core.Fixtures.OWNER;
import static net.beldavel.eldentrace.core.Fixtures.snapshot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TraceStoreTest {
    @TempDir
    Path root;
    private final List<String> warnings = new ArrayList<>();

    /**
     * The limit is the number of traces kept per owner.
     */
    private TraceStore open(int limit) throws IOException {
        return new TraceStore(root.resolve("eldentrace"), limit, warnings::add);
    }

    private Path file(TraceSnapshot snapshot) {
        return root.resolve("eldentrace").resolve(snapshot.marker().traceId() + ".trace");
    }

    @Test
    void savesLoadsAndDeletesOnlyTheOwnersOldest() throws IOException {
        TraceStore store = open(2);
        TraceSnapshot first = snapshot(OWNER);
        TraceSnapshot other = snapshot(new UUID(2, 2));
        TraceSnapshot second = snapshot(OWNER);
        TraceSnapshot third = snapshot(OWNER);
        store.save(first);
        store.save(other);
        store.save(second);
        assertEquals(first, TraceCodec.decode(store.load(first.marker().traceId())));
        // save returns the ids it removed to keep the owner under the limit.
        assertEquals(List.of(first.marker().traceId()), store.save(third).removed());
        assertFalse(Files.exists(file(first)));
        // Once its file is gone, load throws FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> store.load(first.marker().traceId()));
        List<TraceMarker> kept = List.of(other.marker(), second.marker(), third.marker());
        // Markers are listed in save order. A new store on the same folder lists the same markers,
        // so the index is written to disk.
        assertEquals(kept, store.markers());
        assertEquals(kept, open(2).markers());
        assertEquals(List.of(), warnings);
    }

    @Test
    void clearAllDeletesTracesAndLeftovers() throws IOException {
        TraceStore store = open(3);
        store.save(snapshot(OWNER));
        store.save(snapshot(OWNER));
        // A leftover temporary file that clearAll must also delete.
        Files.write(root.resolve("eldentrace/left.trace.tmp"), new byte[]{1});
        // The returned count covers only trace files: 2, not 3 with the .tmp file.
        assertEquals(2, store.clearAll());
        assertEquals(List.of(), store.markers());
        try (Stream<Path> files = Files.list(root.resolve("eldentrace"))) {
            assertEquals(Set.of("index.bin", "index.backup"),
                    files.map(path -> path.getFileName().toString()).collect(Collectors.toSet()));
        }
        assertEquals(List.of(), open(3).markers());
    }

    @Test
    void corruptIndexRecoversFromBackup() throws IOException {
        TraceStore store = open(3);
        TraceSnapshot first = snapshot(OWNER);
        store.save(first);
        store.save(snapshot(OWNER));
        // Three garbage bytes make index.bin unreadable. The result holds only first, so the
        // backup reflects the index as it was before the last save.
        Files.write(root.resolve("eldentrace/index.bin"), new byte[]{1, 2, 3});
        assertEquals(List.of(first.marker()), open(3).markers());
        assertEquals(1, warnings.size());
    }

    @Test
    void openDropsMissingAndChangedFiles() throws IOException {
        TraceStore store = open(3);
        TraceSnapshot missing = snapshot(OWNER);
        TraceSnapshot changed = snapshot(OWNER);
        TraceSnapshot intact = snapshot(OWNER);
        store.save(missing);
        store.save(changed);
        store.save(intact);
        Files.delete(file(missing));
        // Overwrites the "changed" trace with another trace's bytes, so the file no longer matches
        // its index entry. With the deleted one, two entries are dropped and each gives one
        // warning.
        Files.copy(file(intact), file(changed), StandardCopyOption.REPLACE_EXISTING);
        assertEquals(List.of(intact.marker()), open(3).markers());
        assertEquals(2, warnings.size());
    }

    @Test
    void legacyFolderIsMoved() throws IOException {
        TraceSnapshot snapshot = snapshot(OWNER);
        // A store in the legacy "deathtrace" folder is opened through the new path, which moves
        // the folder.
        new TraceStore(root.resolve("deathtrace"), 3, warnings::add).save(snapshot);
        assertEquals(List.of(snapshot.marker()), open(3).markers());
        assertFalse(Files.exists(root.resolve("deathtrace")));
    }
}
