package net.beldavel.eldentrace.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class AtomicFiles {
    private AtomicFiles() {
    }

    /**
     * Writes a .tmp file beside the target and moves it over the target, so readers see either
     * the old or the new content.
     */
    public static void write(Path file, byte[] bytes) throws IOException {
        // The temporary file keeps the full name plus ".tmp" (a.trace becomes a.trace.tmp) and
        // sits in the same folder as the target, so the move stays within one file system.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temporary, bytes);
        // ATOMIC_MOVE throws if the file system can't move atomically; when the write or the move
        // fails, the .tmp file stays behind.
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
