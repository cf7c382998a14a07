/*
 * Rebuilds one trace's bytes from chunks of a single trace and request id, accepting them in any
 * order. The first valid chunk fixes the part count and length. accept returns null until every
 * index has arrived, then returns the joined bytes.
 */
package net.beldavel.eldentrace.core;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public final class TransferAssembler {
    private final UUID traceId;
    private final long requestId;
    /**
     * Stays null until the first matching chunk, which sizes it from that chunk's total.
     */
    private byte[][] parts;
    private int length;
    private int received;

    public TransferAssembler(UUID traceId, long requestId) {
        this.traceId = traceId;
        this.requestId = requestId;
    }

    public byte[] accept(TraceWire.Chunk chunk) throws IOException {
        // Chunks for another trace or request are ignored rather than treated as errors.
        if (!traceId.equals(chunk.traceId()) || requestId != chunk.requestId()) return null;
        TraceWire.validateChunk(chunk);
        if (parts == null) {
            parts = new byte[chunk.total()][];
            length = chunk.length();
        }
        if (parts.length != chunk.total() || length != chunk.length()) {
            throw new IOException("Transfer changed size");
        }
        byte[] data = chunk.data();
        // A repeated index is accepted only with identical bytes and does not count twice.
        if (parts[chunk.index()] != null) {
            if (!Arrays.equals(parts[chunk.index()], data)) throw new IOException("Conflicting chunk");
            return null;
        }
        parts[chunk.index()] = data;
        // received counts distinct indices, so completion means every slot is filled.
        if (++received != parts.length) return null;
        byte[] complete = new byte[length];
        for (int i = 0; i < parts.length; i++) {
            // validateChunk guarantees full-size chunks before the last one, so offset i times
            // CHUNK_BYTES tiles the buffer exactly.
            System.arraycopy(parts[i], 0, complete, i * Limits.CHUNK_BYTES, parts[i].length);
        }
        return complete;
    }
}
