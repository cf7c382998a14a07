/*
 * Persists trace snapshots as one file per trace UUID, plus an index.bin listing their markers in
 * insertion order, with index.backup holding the prior index. Construction loads the index, or the
 * backup if the index is unreadable. It keeps only entries whose trace file decodes to an equal
 * marker, trims owners over the per-owner limit and rewrites the index. save writes the trace
 * file, then the index, then deletes retired files. An index is therefore only published after the
 * files it names exist. All state lives in the markers map, which is replaced only after a
 * successful index write.
 */
package net.beldavel.eldentrace.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public final class TraceStore {
    private static final int MAGIC = 0x44544958;
    private static final int VERSION = 1;
    /**
     * Upper bound on entries both when reading an index and when saving.
     */
    private static final int MAX_ENTRIES = 100_000;

    private final Path directory;
    private final int limit;
    private final Consumer<String> warning;
    /**
     * Insertion order doubles as age order, so trim drops the earliest traces of an owner first.
     */
    private LinkedHashMap<UUID, TraceMarker> markers = new LinkedHashMap<>();
    /**
     * False until an index has been read or written successfully. While false, writeIndex does not
     * copy the existing index.bin over the backup, so a corrupt index never replaces a good
     * backup.
     */
    private boolean indexHealthy;

    public record Saved(TraceMarker added, List<UUID> removed) {}

    public TraceStore(Path directory, int limit, Consumer<String> warning) throws IOException {
        if (limit < 1 || limit > Limits.MAX_RECORDS) throw new IllegalArgumentException("Invalid record limit");
        this.directory = prepareDirectory(directory);
        this.limit = limit;
        this.warning = warning;
        Path index = this.directory.resolve("index.bin");
        // With no index file the store starts empty and writes a fresh index below.
        if (Files.exists(index)) {
            try {
                markers = readIndex(index);
                indexHealthy = true;
            } catch (IOException exception) {
                warning.accept("Trace index is invalid; recovering the previous index: " + exception.getMessage());
                Path backup = this.directory.resolve("index.backup");
                // If there is no backup, the original read failure propagates. A backup read
                // failure also propagates.
                if (!Files.exists(backup)) throw exception;
                markers = readIndex(backup);
            }
        }
        LinkedHashMap<UUID, TraceMarker> valid = new LinkedHashMap<>();
        for (Map.Entry<UUID, TraceMarker> entry : markers.entrySet()) {
            try {
                // Each listed trace is fully decoded. An entry survives only if its file is
                // present, within the size cap, decodes, and carries exactly the indexed marker.
                TraceSnapshot snapshot = TraceCodec.decode(readBytes(entry.getKey()));
                if (!snapshot.marker().equals(entry.getValue())) {
                    throw new IOException("Marker metadata differs");
                }
                valid.put(entry.getKey(), entry.getValue());
            } catch (IOException exception) {
                warning.accept("Skipping unavailable trace " + entry.getKey() + ": " + exception.getMessage());
            }
        }
        // Old files are deleted only after the trimmed index is written, so the index never names
        // a file already removed.
        List<UUID> excess = trim(valid);
        writeIndex(valid);
        markers = valid;
        for (UUID id : excess) deleteRetired(id);
    }

    public List<TraceMarker> markers() {
        return List.copyOf(markers.values());
    }

    /**
     * Adds a snapshot and returns its marker plus any older traces of the same owner retired to
     * stay within the limit.
     */
    public Saved save(TraceSnapshot snapshot) throws IOException {
        UUID id = snapshot.marker().traceId();
        // Checking the file too prevents overwriting a trace file left on disk but absent from the
        // index.
        if (markers.containsKey(id) || Files.exists(file(id))) {
            throw new IOException("Duplicate trace UUID");
        }
        LinkedHashMap<UUID, TraceMarker> next = new LinkedHashMap<>(markers);
        next.put(id, snapshot.marker());
        // The new entry is last, so it is never the one trimmed. With limit 2 and owner traces a1,
        // a2, saving a3 makes the count 3. a1 is removed and the count falls to 2, so a2 and a3
        // stay.
        List<UUID> retired = trim(next);
        if (next.size() > MAX_ENTRIES) throw new IOException("Trace index capacity reached");
        AtomicFiles.write(file(id), TraceCodec.encode(snapshot));
        try {
            writeIndex(next);
        } catch (IOException exception) {
            // The new trace file is removed and markers is untouched, leaving the store as before
            // the call.
            deleteRetired(id);
            throw exception;
        }
        markers = next;
        for (UUID removed : retired) deleteRetired(removed);
        return new Saved(snapshot.marker(), List.copyOf(retired));
    }

    /**
     * Returns the raw encoded bytes only if the trace is indexed and still decodes to the indexed
     * marker.
     */
    public byte[] load(UUID id) throws IOException {
        if (!markers.containsKey(id)) throw new FileNotFoundException("Trace not in index");
        byte[] bytes = readBytes(id);
        if (!TraceCodec.decode(bytes).marker().equals(markers.get(id))) {
            throw new IOException("Invalid trace metadata");
        }
        return bytes;
    }

    public int clearAll() throws IOException {
        // The index is reset before deleting files, so an interrupted clear leaves an empty index
        // rather than entries for deleted traces.
        resetIndex(directory);
        markers.clear();
        indexHealthy = true;
        return deleteTraceFiles(directory);
    }

    /**
     * Clears a directory without constructing a store, for example when its index is unreadable.
     */
    public static int clearAll(Path directory) throws IOException {
        Path normalized = prepareDirectory(directory);
        resetIndex(normalized);
        return deleteTraceFiles(normalized);
    }

    private static Path prepareDirectory(Path directory) throws IOException {
        Path normalized = directory.toAbsolutePath().normalize();
        // When the target directory is absent, its name ends in eldentrace and a sibling
        // deathtrace directory exists, that sibling is moved into place instead of creating an
        // empty directory.
        if (!Files.exists(normalized) && normalized.endsWith("eldentrace")
                && Files.isDirectory(normalized.resolveSibling("deathtrace"))) {
            Files.move(normalized.resolveSibling("deathtrace"), normalized);
        }
        Files.createDirectories(normalized);
        return normalized;
    }

    /**
     * Backup and index both become empty, so neither can restore cleared entries.
     */
    private static void resetIndex(Path directory) throws IOException {
        byte[] empty = indexBytes(new LinkedHashMap<>());
        AtomicFiles.write(directory.resolve("index.backup"), empty);
        AtomicFiles.write(directory.resolve("index.bin"), empty);
    }

    /**
     * Deletes every .trace and .trace.tmp file but counts only .trace files. It keeps going after
     * a failed delete, then throws the first failure with later ones attached as suppressed.
     */
    private static int deleteTraceFiles(Path directory) throws IOException {
        int deleted = 0;
        IOException failure = null;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, candidate -> {
            String name = candidate.getFileName().toString().toLowerCase(Locale.ROOT);
            return name.endsWith(".trace") || name.endsWith(".trace.tmp");
        })) {
            for (Path path : files) {
                try {
                    if (Files.deleteIfExists(path)
                            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".trace")) {
                        deleted++;
                    }
                } catch (IOException exception) {
                    if (failure == null) failure = exception;
                    else failure.addSuppressed(exception);
                }
            }
        }
        if (failure != null) throw failure;
        return deleted;
    }

    private byte[] readBytes(UUID id) throws IOException {
        try (InputStream input = Files.newInputStream(file(id))) {
            // Reading one byte past the cap detects oversized files without loading them whole.
            byte[] bytes = input.readNBytes(Limits.MAX_RECORD_BYTES + 1);
            if (bytes.length > Limits.MAX_RECORD_BYTES) {
                throw new IOException("Trace file too large");
            }
            return bytes;
        }
    }

    /**
     * Removes entries from the map in place, oldest first per owner, until no owner has more than
     * limit entries. It returns the removed trace ids.
     */
    private List<UUID> trim(LinkedHashMap<UUID, TraceMarker> entries) {
        HashMap<UUID, Integer> counts = new HashMap<>();
        for (TraceMarker marker : entries.values()) {
            counts.merge(marker.ownerId(), 1, Integer::sum);
        }
        ArrayList<UUID> removed = new ArrayList<>();
        Iterator<TraceMarker> iterator = entries.values().iterator();
        while (iterator.hasNext()) {
            TraceMarker marker = iterator.next();
            if (counts.get(marker.ownerId()) > limit) {
                counts.merge(marker.ownerId(), -1, Integer::sum);
                removed.add(marker.traceId());
                iterator.remove();
            }
        }
        return removed;
    }

    /**
     * Copies the current index to the backup before replacing it, so the backup is always the
     * previous good index.
     */
    private void writeIndex(LinkedHashMap<UUID, TraceMarker> entries) throws IOException {
        byte[] bytes = indexBytes(entries);
        Path index = directory.resolve("index.bin");
        if (indexHealthy && Files.exists(index)) {
            AtomicFiles.write(directory.resolve("index.backup"), Files.readAllBytes(index));
        }
        AtomicFiles.write(index, bytes);
        indexHealthy = true;
    }

    /**
     * Layout is magic, version, entry count, then each marker in map order.
     */
    private static byte[] indexBytes(LinkedHashMap<UUID, TraceMarker> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(entries.size());
            for (TraceMarker marker : entries.values()) Binary.marker(out, marker);
        }
        return bytes.toByteArray();
    }

    private LinkedHashMap<UUID, TraceMarker> readIndex(Path path) throws IOException {
        // The stream is capped at 64 MiB regardless of the declared count.
        try (DataInputStream in = new DataInputStream(new Binary.BoundedInput(Files.newInputStream(path), 64L << 20))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) throw new IOException("Unsupported index format");
            int count = Binary.count(in, MAX_ENTRIES);
            LinkedHashMap<UUID, TraceMarker> entries = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                TraceMarker marker = Binary.marker(in);
                // A repeated trace id makes the whole index invalid rather than silently keeping
                // one entry.
                if (entries.put(marker.traceId(), marker) != null) {
                    throw new IOException("Duplicate UUID in index");
                }
            }
            // Any bytes after the last marker reject the file.
            if (in.read() != -1) throw new IOException("Trailing index data");
            return entries;
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid index", exception);
        }
    }

    private Path file(UUID id) {
        return directory.resolve(id + ".trace");
    }

    /**
     * Failures are only reported through the warning callback because callers have already
     * committed the index change.
     */
    private void deleteRetired(UUID id) {
        try {
            Files.deleteIfExists(file(id));
        } catch (IOException exception) {
            warning.accept("Could not delete retired trace " + id + ": " + exception.getMessage());
        }
    }
}
