/*
 * Keeps a tick-ordered history of the mount ridden and an optional support value per tick.
 * intervals turns the samples in a tick window into Ride spans, merging consecutive ticks on one
 * mount whose track has a frame there.
 */
package net.beldavel.eldentrace.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;

public final class RideHistory<P> {
    private record Sample<P>(UUID mount, P support) {}

    private final TreeMap<Long, Sample<P>> samples = new TreeMap<>();

    /**
     * Ticks equal to firstTick are kept, and only strictly older entries are removed.
     */
    public void trim(long firstTick) {
        while (!samples.isEmpty() && samples.firstKey() < firstTick) samples.pollFirstEntry();
    }

    public void record(long tick, UUID mount, P support) {
        samples.put(tick, new Sample<>(mount, support));
    }

    public boolean riding(long tick, UUID mount) {
        Sample<P> sample = samples.get(tick);
        return sample != null && mount.equals(sample.mount());
    }

    public Map<Long, P> supports() {
        if (samples.isEmpty()) return Map.of();
        var result = new HashMap<Long, P>();
        // Ticks whose support is null are left out, so the map may have fewer keys than the
        // history.
        samples.forEach((tick, sample) -> {
            if (sample.support() != null) result.put(tick, sample.support());
        });
        return Map.copyOf(result);
    }

    public List<TraceSnapshot.Ride> intervals(
            long first, long last, List<TraceEntity> participants) {
        NavigableMap<Long, Sample<P>> window = samples.subMap(first, true, last, true);
        if (window.isEmpty() || participants.isEmpty()) return List.of();

        var tracks = new HashMap<UUID, TraceEntity>();
        for (TraceEntity track : participants)
            tracks.put(track.id(), track);

        var result = new ArrayList<TraceSnapshot.Ride>();
        UUID mount = null;
        long start = 0L;
        long end = 0L;
        for (Map.Entry<Long, Sample<P>> entry : window.entrySet()) {
            long tick = entry.getKey();
            UUID id = entry.getValue().mount();
            TraceEntity track = tracks.get(id);
            // A skipped tick leaves end unchanged, so the next accepted tick fails the tick - end
            // check and opens a new span.
            if (track == null || !track.hasFrameAt(tick)) continue;
            // Since mount starts null, the first accepted tick always opens a span; accepted ticks
            // 10 and 11 on A, then 13 on A, give rides A 10 to 11 and A 13 to 13.
            if (!id.equals(mount) || tick - end != 1) {
                if (mount != null) result.add(new TraceSnapshot.Ride(mount, start, end));
                mount = id;
                start = tick;
            }
            end = tick;
        }
        if (mount != null) result.add(new TraceSnapshot.Ride(mount, start, end));
        return List.copyOf(result);
    }
}
