/*
 * Collects quads into a bounded sample and turns them into a set of equal cubes that covers their
 * surfaces within a requested count. quad drops non-finite, out-of-range and degenerate input and
 * stores up to MAX_QUADS entries; once the list is full it replaces slots by a hash of the running
 * count. pieces calls rasterize with a growing cell size until the occupied cells fit the budget,
 * then emits the cell centres in y, x, z order. Both methods share the quads list and the seen
 * counter, so quads may keep arriving between calls to pieces.
 */
package net.beldavel.eldentrace.visual.biomass;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FormationMesh {
    private static final int MAX_QUADS = 4096;
    /**
     * Starting cell edge for pieces; each retry multiplies it by 1.3.
     */
    private static final double MIN_SIZE = 1.0 / 32.0;

    public record Point(float x, float y, float z) {
        private boolean valid() {
            return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z)
                    && Math.abs(x) <= 1024.0f && Math.abs(y) <= 1024.0f && Math.abs(z) <= 1024.0f;
        }

        private double distance(Point other) {
            return Math.sqrt(square(x - other.x) + square(y - other.y)
                    + square(z - other.z));
        }
    }

    public record Piece(float x, float y, float z, float size) { }
    private record Quad(Point a, Point b, Point c, Point d) { }
    private record Cell(int x, int y, int z) { }

    private final List<Quad> quads = new ArrayList<>();
    private int seen;

    public void quad(Point a, Point b, Point c, Point d) {
        if (!a.valid() || !b.valid() || !c.valid() || !d.valid()) return;
        // Area of the quad as two triangles split along a–c; a collapsed or collinear quad gives
        // about zero and is dropped before it counts toward seen.
        double area = triangle(a, b, c) + triangle(a, c, d);
        if (area <= 1.0e-12 || !Double.isFinite(area)) return;
        Quad quad = new Quad(a, b, c, d);
        ++seen;
        if (quads.size() < MAX_QUADS) {
            quads.add(quad);
            return;
        }
        // Once full, keep a hashed sample of all quads seen so far.
        int slot = Math.floorMod(mix(seen), seen);
        if (slot < MAX_QUADS) quads.set(slot, quad);
    }

    public List<Piece> pieces(int requested) {
        // A size above 1024 maps every coordinate in [-1024, 1024] to cell -1 or 0 on each axis,
        // which is at most 8 cells, so with this minimum the growing loop below always reaches the
        // budget.
        if (requested < 8) {
            throw new IllegalArgumentException("Insufficient fragment budget");
        }
        if (quads.isEmpty()) return List.of();
        double size = MIN_SIZE;
        Set<Cell> cells;
        while ((cells = rasterize(size, requested)).size() > requested) {
            size *= 1.3;
        }
        float actual = (float) size;
        // Each cell becomes a cube centred in it; cell (1, 0, -1) at size 0.5 gives a piece at
        // (0.75, 0.25, -0.25).
        return cells.stream()
                .sorted(Comparator.comparingInt(Cell::y)
                        .thenComparingInt(Cell::x)
                        .thenComparingInt(Cell::z))
                .map(cell -> new Piece(
                        (cell.x() + 0.5f) * actual,
                        (cell.y() + 0.5f) * actual,
                        (cell.z() + 0.5f) * actual,
                        actual))
                .toList();
    }

    private Set<Cell> rasterize(double size, int requested) {
        HashSet<Cell> cells = new HashSet<>();
        for (Quad quad : quads) {
            // Sample counts follow the longer of each pair of opposite edges, so samples along an
            // edge are at most half a cell apart.
            int u = subdivisions(Math.max(quad.a.distance(quad.b),
                    quad.d.distance(quad.c)), size);
            int v = subdivisions(Math.max(quad.a.distance(quad.d),
                    quad.b.distance(quad.c)), size);
            for (int i = 0; i <= u; ++i)
            for (int j = 0; j <= v; ++j) {
                // Bilinear weights that sum to 1: i = j = 0 samples corner a, and i = u, j = v
                // samples corner c.
                double a = (double) i / u;
                double b = (double) j / v;
                double w0 = (1.0 - a) * (1.0 - b);
                double w1 = a * (1.0 - b);
                double w2 = a * b;
                double w3 = (1.0 - a) * b;
                cells.add(new Cell(
                        cell(quad.a.x() * w0 + quad.b.x() * w1
                                + quad.c.x() * w2 + quad.d.x() * w3, size),
                        cell(quad.a.y() * w0 + quad.b.y() * w1
                                + quad.c.y() * w2 + quad.d.y() * w3, size),
                        cell(quad.a.z() * w0 + quad.b.z() * w1
                                + quad.c.z() * w2 + quad.d.z() * w3, size)));
                // Stopping as soon as the set passes the budget is enough, because pieces only
                // checks whether the count exceeds requested.
                if (cells.size() > requested) return cells;
            }
        }
        return cells;
    }

    private static int subdivisions(double length, double size) {
        // Length 0.1 at size 0.125 gives ceil(1.6) = 2; the cap of 64 bounds the work for long
        // edges with small cells.
        return Math.max(1, Math.min(64, (int) Math.ceil(length / size * 2.0)));
    }

    private static int cell(double position, double size) {
        // floor rather than a cast, so -0.1 at size 0.5 lands in cell -1 instead of 0.
        return (int) Math.floor(position / size);
    }

    private static double triangle(Point a, Point b, Point c) {
        double abx = b.x - a.x;
        double aby = b.y - a.y;
        double abz = b.z - a.z;
        double acx = c.x - a.x;
        double acy = c.y - a.y;
        double acz = c.z - a.z;
        double x = aby * acz - abz * acy;
        double y = abz * acx - abx * acz;
        double z = abx * acy - aby * acx;
        // Half the length of the cross product of the two edges from a.
        return Math.sqrt(x * x + y * y + z * z) * 0.5;
    }

    private static double square(double value) {
        return value * value;
    }

    private static int mix(int value) {
        // Scatters consecutive counts so that successive quads land on unrelated slots.
        value ^= value >>> 16;
        value *= 0x7feb352d;
        value ^= value >>> 15;
        value *= 0x846ca68b;
        return value ^ (value >>> 16);
    }
}
