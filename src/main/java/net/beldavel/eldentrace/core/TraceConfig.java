/*
 * Loads the two recording settings from a JSON file in the config directory, creating the file
 * with defaults when it is absent and falling back to the defaults, with a warning, on any error.
 */
package net.beldavel.eldentrace.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

public record TraceConfig(int maxRecordsPerPlayer, int recordingSeconds) {
    public static final TraceConfig DEFAULT = new TraceConfig(3, 5);
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The same ranges apply to values read from disk, so an out-of-range file value fails here and
     * load returns the defaults.
     */
    public TraceConfig {
        if (maxRecordsPerPlayer < 1 || maxRecordsPerPlayer > Limits.MAX_RECORDS
                || recordingSeconds < 1 || recordingSeconds > Limits.MAX_SECONDS) {
            throw new IllegalArgumentException("maxRecordsPerPlayer must be 1.." + Limits.MAX_RECORDS
                    + "; recordingSeconds must be 1.." + Limits.MAX_SECONDS);
        }
    }

    public static TraceConfig load(Path configDirectory, Consumer<String> warning) {
        Path file = configDirectory.resolve("eldentrace.json");
        try {
            Files.createDirectories(configDirectory);
            Path legacy = configDirectory.resolve("deathtrace.json");
            // A file under the older name is moved into place only when the new file does not
            // exist yet, so an existing new file always wins.
            if (!Files.exists(file) && Files.isRegularFile(legacy)) {
                Files.move(legacy, file);
            }
            if (!Files.exists(file)) {
                AtomicFiles.write(file, (JSON.toJson(DEFAULT) + "\n").getBytes(StandardCharsets.UTF_8));
                return DEFAULT;
            }
            try (var reader = Files.newBufferedReader(file)) {
                JsonObject value = JSON.fromJson(reader, JsonObject.class);
                if (value == null) {
                    throw new IOException("Empty configuration");
                }
                // A missing key makes get return null and the getAsInt call throw; the catch below
                // turns that, like any parse or range failure, into a warning and the defaults.
                return new TraceConfig(value.get("maxRecordsPerPlayer").getAsInt(),
                        value.get("recordingSeconds").getAsInt());
            }
        } catch (Exception exception) {
            warning.accept("Using default Elden Trace settings; check " + file + ": " + exception.getMessage());
            return DEFAULT;
        }
    }
}
