/*
 * Builds, once at class load, the voxel shape marked by filled and exposes it as an immutable
 * vertex list and a list of outward quad faces. The static block visits every cell filled can mark
 * and emits a face for each side whose neighbour is empty. It deduplicates corners through a map
 * keyed by Point, so adjacent faces share vertex indices. Each face records its direction, which
 * indexes CORNERS and NEIGHBORS together, and a shade level from tone.
 */
package net.beldavel.eldentrace.visual.marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Voxel biomass silhouette as shared vertices and exposed, toned faces. */
public final class BiomassGeometry {
    public static final float PIXEL = 0.0625f;

    public record Point(double x, double y, double z) {
        public Point add(Point other) {
            return new Point(x + other.x, y + other.y, z + other.z);
        }

        public Point subtract(Point other) {
            return new Point(x - other.x, y - other.y, z - other.z);
        }

        public Point scale(double factor) {
            return new Point(x * factor, y * factor, z * factor);
        }

        public double dot(Point other) {
            return x * other.x + y * other.y + z * other.z;
        }

        public Point cross(Point other) {
            return new Point(
                    y * other.z - z * other.y,
                    z * other.x - x * other.z,
                    x * other.y - y * other.x);
        }
    }

    public record Face(int a, int b, int c, int d, int direction, int tone) { }

    // Corner bits: 1 = +x, 2 = +y, 4 = +z.
    private static final int[][] CORNERS = {
            {4, 5, 7, 6}, {1, 0, 2, 3}, {0, 4, 6, 2},
            {5, 1, 3, 7}, {2, 6, 7, 3}, {0, 1, 5, 4}
    };
    /**
     * Row i is the outward offset for direction i (0 +z, 1 -z, 2 -x, 3 +x, 4 +y, 5 -y); each
     * CORNERS row is wound so that (b−a)×(c−a) points along this offset.
     */
    private static final int[][] NEIGHBORS = {
            {0, 0, 1}, {0, 0, -1}, {-1, 0, 0},
            {1, 0, 0}, {0, 1, 0}, {0, -1, 0}
    };

    public static final List<Point> VERTICES;
    public static final List<Face> FACES;

    static {
        ArrayList<Point> vertices = new ArrayList<>();
        HashMap<Point, Integer> vertexIds = new HashMap<>();
        ArrayList<Face> faces = new ArrayList<>();
        // These ranges cover every cell filled can mark, from the neck at y = -4 up to the crown
        // at y = 2.
        for (int y = -4; y < 3; ++y)
            for (int z = -2; z < 2; ++z)
                for (int x = -2; x < 2; ++x) {
                    if (!filled(x, y, z)) continue;
                    for (int direction = 0; direction < CORNERS.length; ++direction) {
                        int[] normal = NEIGHBORS[direction];
                        // Neighbours outside the loop ranges are still tested through filled,
                        // which is false there, so the outer sides get faces.
                        if (filled(x + normal[0], y + normal[1], z + normal[2])) continue;
                        int[] face = new int[4];
                        for (int corner = 0; corner < 4; ++corner) {
                            int packed = CORNERS[direction][corner];
                            Point point = new Point(
                                    x + (packed & 1),
                                    y + (packed >>> 1 & 1),
                                    z + (packed >>> 2 & 1));
                            // Indices are assigned in order of first use; integer corners make
                            // Point equality exact.
                            face[corner] = vertexIds.computeIfAbsent(point, key -> {
                                vertices.add(key);
                                return vertices.size() - 1;
                            });
                        }
                        faces.add(new Face(face[0], face[1], face[2], face[3],
                                direction, tone(x, y, z, direction)));
                    }
                }
        VERTICES = List.copyOf(vertices);
        FACES = List.copyOf(faces);
    }

    private BiomassGeometry() { }

    static boolean filled(int x, int y, int z) {
        // A 4×4×4 core spanning -2 to 1 on each axis, a 2×2 crown on top at x -2..-1 and z -1..0,
        // and a one-voxel neck two cells long below at x = z = 0.
        boolean core = x >= -2 && x < 2 && y >= -2 && y < 2
                && z >= -2 && z < 2;
        boolean crown = x >= -2 && x < 0 && y == 2 && z >= -1 && z < 1;
        boolean neck = x == 0 && y >= -4 && y < -2 && z == 0;
        return core || crown || neck;
    }

    private static int tone(int x, int y, int z, int direction) {
        // across is the column on a side face, mirrored on opposite sides so that the same value
        // sits at the same place seen from outside; x = -2 on +z and x = 1 on -z both give -2, the
        // leftmost column.
        int across = switch (direction) {
            case 0 -> x;
            case 1 -> -x - 1;
            case 2 -> z;
            case 3 -> -z - 1;
            default -> x;
        };
        // Tones run from 0 to 3; bottom faces and all neck faces get 0.
        if (direction == 5 || y < -2) return 0;
        if (direction == 4) return x < 0 && z <= 0 ? 2 : 1;
        // On the +z side of voxel (-1, 1, 1), across is -1 and y is 1, giving 3; the other cells
        // of the middle two columns from y = 0 up get 2, and the right half of the lowest core row
        // gets 0.
        if (y == 1 && across == -1) return 3;
        if (y >= 0 && across >= -1 && across <= 0) return 2;
        return y == -2 && across >= 0 ? 0 : 1;
    }
}
