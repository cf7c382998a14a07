/*
 * Draws a bobbing, pulsing blood-mass marker at a trace position, and the cube fragments that fly
 * from that marker to an entity while it materializes. marker positions the pose relative to the
 * camera and runs a looping pulse cycle. body then deforms the shared vertex template, surface
 * colors it, and a drop cube falls beneath. form sends each fragment along a cubic Bézier arc from
 * the marker to its slot on the entity, stretching and turning it with its velocity. Randomness
 * comes only from UUID hashes, so each trace and fragment looks the same every frame. Scratch
 * vectors, colors and rotations are static and reused, so calls must stay on one thread.
 */
package net.beldavel.eldentrace.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.UUID;

import net.beldavel.eldentrace.core.TraceMarker;
import net.beldavel.eldentrace.visual.ReplayTransition;
import net.beldavel.eldentrace.visual.biomass.FragmentFlow;
import net.beldavel.eldentrace.visual.marker.BiomassGeometry;
import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class BiomassRenderer {
    static final double TARGET_RADIUS = 0.2;
    static final double TARGET_TOP = 0.25;
    static final double TARGET_BOTTOM = 0.48;

    private static final float RADIUS = 0.125F;
    private static final int BLOOD_RED = 110;
    private static final int BLOOD_GREEN = 12;
    private static final int BLOOD_BLUE = 32;
    private static final int DEATH_RED = 150;
    private static final int DEATH_GREEN = 30;
    private static final int DEATH_BLUE = 34;

    /**
     * Corner indices per cube face, using cube's bit layout (bit 0 picks +x, bit 1 +y, bit 2 +z):
     * rows are +z, -z, -x, +x, top and bottom, and cube's shading relies on index 4 being the top
     * and 5 the bottom.
     */
    private static final int[][] BOX_FACES = {
            {4, 5, 7, 6}, {1, 0, 2, 3}, {0, 4, 6, 2},
            {5, 1, 3, 7}, {2, 6, 7, 3}, {0, 1, 5, 4}
    };

    /**
     * One scratch vertex per BiomassGeometry vertex, sized from VERTICES.size() at class load and
     * rewritten by body on every marker draw.
     */
    private static final Vector3f[] POINTS = vectors();
    private static final Vector3f[] CUBE_POINTS = cubePoints();
    /**
     * direction() returns this instance itself, so its result is valid only until the next
     * direction call; ROTATION and TRAVEL are likewise reset before each fragment uses them.
     */
    private static final Vector3f DIRECTION = new Vector3f();
    private static final Quaternionf ROTATION = new Quaternionf();
    private static final Quaternionf TRAVEL = new Quaternionf();
    /**
     * Brightness per face direction; COLORS is rebuilt from these on every surface call because it
     * also depends on redness.
     */
    private static final float[] SHADES = {0.92F, 0.78F, 0.84F, 0.72F, 1.08F, 0.6F};
    private static final int[][] COLORS = new int[6][4];

    private BiomassRenderer() {}

    /**
     * The phase comes from the trace id, so traces bob out of step but each repeats the same
     * curve; the slow wave adds up to 0.035 and the fast one up to 0.055 × growth, so at growth 1
     * the offset stays within ±0.09.
     */
    static double bob(UUID traceId, double gameTime, double growth) {
        double phase = unit(seed(traceId, 0)) * Math.PI * 2.0;
        return Math.sin(gameTime * 0.10 + phase) * 0.035
                + Math.sin(gameTime * 0.25 + phase) * 0.055 * growth;
    }

    static void marker(TraceMarker marker,
                       PoseStack pose,
                       Camera camera,
                       SceneBuffers buffers,
                       double gameTime,
                       double growth,
                       double scale,
                       double redness) {
        // At zero or below nothing is drawn and the pose stack is left untouched.
        float remainingScale = FragmentFlow.remaining(scale);
        if (remainingScale <= 0F) {
            return;
        }
        double phase = unit(seed(marker.traceId(), 0)) * Math.PI * 2.0;
        Vec3 cameraPosition = camera.position();
        // Everything below is drawn around the marker relative to the camera, lifted by bob and
        // uniformly scaled; the final popPose undoes this.
        pose.pushPose();
        pose.translate(
                marker.x() - cameraPosition.x,
                marker.y() - cameraPosition.y + bob(marker.traceId(), gameTime, growth),
                marker.z() - cameraPosition.z);
        pose.scale(remainingScale, remainingScale, remainingScale);
        VertexConsumer vertices = buffers.getBuffer(BiomassRenderTypes.SOLID);
        // One pulse cycle per 1/0.018 ≈ 55.6 game-time units, offset by the trace phase; removing
        // the floor keeps period in [0, 1), so each stage below is a window of that cycle.
        double period = gameTime * 0.018 + phase / (Math.PI * 2.0);
        period -= Math.floor(period);
        double swell = ReplayTransition.smooth(period / 0.58);
        // swell is driven by period / 0.58, reaching its input of 1 at period 0.58; neckPower
        // follows swell but is cut by a second ramp over period 0.62 to 0.80, so the lower neck
        // stretches and releases once per cycle.
        double neckPower = swell * (1.0 - ReplayTransition.smooth((period - 0.62) / 0.18));
        double wobble = gameTime * 0.065 + phase;
        double xScale = 1.0 + (0.08 + 0.03 * growth) * Math.sin(wobble);
        double zScale = 1.0 + 0.07 * Math.sin(wobble + 0.6);
        // yScale keeps xScale × yScale × zScale = 1, so volume is constant: xScale 1.1 with zScale
        // 1.0 gives yScale ≈ 0.953.
        double yScale = 1.0 / Math.sqrt(xScale * zScale);
        body(pose, vertices, wobble, xScale, yScale, zScale, growth, redness, neckPower);
        // dropEase rises linearly from 0 at period 0.62 to 1 at 1.0; dropGrow scales 0.036 by an
        // appear ramp over period 0 to 0.28 and a vanish ramp from 0.83 to 1.0.
        double dropEase = ReplayTransition.clamp((period - 0.62) / 0.38);
        float dropGrow = (float) (0.036 * ReplayTransition.smooth(period / 0.28)
                * (1.0 - ReplayTransition.smooth((period - 0.83) / 0.17)));
        if (dropGrow > 0.0001F) {
            float vertical = (float) (1.0 + 0.7 * dropEase);
            // side = 2·dropGrow/√vertical and height = 2·dropGrow·vertical, so side² × height
            // stays 8·dropGrow³: the drop lengthens as it falls without changing volume.
            float side = 2F * dropGrow / (float) Math.sqrt(vertical);
            // Negative y is below the body; the anchor sinks as swell and growth rise, and the
            // translation then lowers the drop by 0.16 × dropEase², a fall that speeds up toward
            // the cycle's end.
            double top = -RADIUS * (yScale + 0.32 + 0.76 * swell + 0.12 * growth);
            pose.pushPose();
            pose.translate(
                    0.03125 * xScale + 0.004 * Math.sin(wobble - 0.8),
                    top - dropGrow * vertical * 0.4 - 0.16 * dropEase * dropEase,
                    0.03125 * zScale - 0.003 * Math.cos(wobble));
            // Same base color as surface: redness 0 gives 110, 12, 32 and redness 1 gives 150, 30,
            // 34, the departing color form uses.
            cube(pose, vertices, side, 2F * dropGrow * vertical, side,
                    (int) (BLOOD_RED + 40 * redness),
                    (int) (BLOOD_GREEN + 18 * redness),
                    (int) (BLOOD_BLUE + 2 * redness), 255);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Fills POINTS from the template in the same index order. Template y within ±2 is scaled by
     * yScale; above 2 a vertex rises from the top edge RADIUS·yScale by a wobbling factor, and
     * below -2 it hangs from -RADIUS·yScale by a factor that grows with neckPower, so tuft and
     * neck move apart from the core.
     */
    private static void body(PoseStack pose, VertexConsumer vertices,
                             double wobble, double xScale, double yScale, double zScale,
                             double growth, double redness, double neckPower) {
        double xBend = Math.sin(wobble - 0.8);
        double zBend = Math.cos(wobble);
        for (int index = 0; index < POINTS.length; index++) {
            BiomassGeometry.Point source = BiomassGeometry.VERTICES.get(index);
            double y = source.y() * BiomassGeometry.PIXEL * yScale;
            if (source.y() > 2.0) {
                y = RADIUS * yScale + (source.y() - 2.0) * BiomassGeometry.PIXEL
                        * (0.75 + 0.22 * Math.sin(wobble - 1.1) + 0.10 * growth);
            }
            if (source.y() < -2.0) {
                y = -RADIUS * yScale + (source.y() + 2.0) * BiomassGeometry.PIXEL
                        * (0.32 + 0.76 * neckPower + 0.12 * growth);
            }
            // Only template x of 0 or 1 (z of 0 or 1 below) is shifted, by 0.006 or 0.002 times
            // the sway, so those columns lean; the z shift has the opposite sign.
            double x = source.x() * BiomassGeometry.PIXEL * xScale
                    + xBend * (source.x() == 0.0 ? 0.006 : source.x() == 1.0 ? 0.002 : 0);
            double z = source.z() * BiomassGeometry.PIXEL * zScale
                    - zBend * (source.z() == 0.0 ? 0.004 : source.z() == 1.0 ? 0.002 : 0);
            POINTS[index].set((float) x, (float) y, (float) z);
        }
        surface(pose, vertices, redness);
    }

    /**
     * Builds a 6 × 4 table of packed 0xRRGGBB colors, then one quad per template face. Tone 0
     * darkens, tone 1 is base, tones 2 and 3 add highlights, then the direction shade applies.
     * Example, redness 0, shade 1.08, tone 3: red (110 + 54) × 1.08 = 177.12 → 177, green (12 +
     * 25) × 1.08 → 39, blue (32 + 16) × 1.08 → 51.
     */
    private static void surface(PoseStack pose, VertexConsumer vertices, double redness) {
        double red = BLOOD_RED + 40 * redness;
        double green = BLOOD_GREEN + 18 * redness;
        double blue = BLOOD_BLUE + 2 * redness;
        for (int direction = 0; direction < SHADES.length; direction++) {
            for (int tone = 0; tone < 4; tone++) {
                double shade = SHADES[direction];
                int toneRed = (int) ((tone == 0 ? red * 0.62
                        : red + (tone == 2 ? 24 : tone == 3 ? 54 : 0)) * shade);
                int toneGreen = (int) ((tone == 0 ? green * 0.55
                        : green + (tone == 2 ? 8 : tone == 3 ? 25 : 0)) * shade);
                int toneBlue = (int) ((tone == 0 ? blue * 0.78
                        : blue + (tone == 2 ? 5 : tone == 3 ? 16 : 0)) * shade);
                COLORS[direction][tone] = toneRed << 16 | toneGreen << 8 | toneBlue;
            }
        }
        Matrix4f pose4 = pose.last().pose();
        for (BiomassGeometry.Face face : BiomassGeometry.FACES) {
            // A face's direction must be below 6 and its tone below 4 to index COLORS; the packed
            // value is split back into channels here.
            int color = COLORS[face.direction()][face.tone()];
            quad(vertices, pose4, POINTS[face.a()], POINTS[face.b()], POINTS[face.c()], POINTS[face.d()],
                    color >>> 16 & 255, color >>> 8 & 255, color & 255, 255);
        }
    }

    private static Vector3f[] vectors() {
        Vector3f[] values = new Vector3f[BiomassGeometry.VERTICES.size()];
        for (int index = 0; index < values.length; index++) {
            values[index] = new Vector3f();
        }
        return values;
    }

    static void form(Entity entity,
                     BiomassFormation formation,
                     TraceMarker sourceMarker,
                     PoseStack pose,
                     Camera camera,
                     SceneBuffers buffers,
                     double gameTime,
                     double materialization,
                     boolean departing) {
        // Both ends are skipped, so nothing is drawn before the flight starts or once it
        // completes.
        if (materialization <= 0.0 || materialization >= 1.0) {
            return;
        }
        // Fading starts at materialization 0.82 and ends fully transparent at 1.0; alpha 0 skips
        // the frame.
        float fade = (float) (1.0 - ReplayTransition.smooth((materialization - 0.82) / (1.0 - 0.82)));
        int alpha = (int) (255F * fade);
        if (alpha == 0) {
            return;
        }
        VertexConsumer vertices = buffers.getBuffer(BiomassRenderTypes.FRAGMENTS);
        Vec3 cameraPosition = camera.position();
        double sourceY = sourceMarker.y() + bob(sourceMarker.traceId(), gameTime, 1.0);
        List<BiomassFormation.Fragment> fragments = formation.fragments();
        double targetX = entity.getX() + formation.center().x;
        double targetY = entity.getY() + formation.center().y;
        double targetZ = entity.getZ() + formation.center().z;
        double deltaX = targetX - sourceMarker.x();
        double deltaY = targetY - sourceY;
        double deltaZ = targetZ - sourceMarker.z();
        // All fragments share one curve: A sits 22% along source-to-target lifted by arcHeight, B
        // sits 18% short of the target with 35% of that lift. arcHeight is 0.18 plus 0.1 per
        // block, capped at 0.78: distance 3 gives 0.48.
        double arcHeight = 0.18 + Math.min(0.60, Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) * 0.10);
        double aX = sourceMarker.x() + deltaX * 0.22;
        double aY = sourceY + deltaY * 0.22 + arcHeight;
        double aZ = sourceMarker.z() + deltaZ * 0.22;
        double bX = targetX - deltaX * 0.18;
        double bY = targetY - deltaY * 0.18 + arcHeight * 0.35;
        double bZ = targetZ - deltaZ * 0.18;

        for (int index = 0; index < fragments.size(); index++) {
            BiomassFormation.Fragment fragment = fragments.get(index);
            double localProgress = FragmentFlow.flight(materialization, index, fragments.size());
            // Zero or less means this fragment has not left the marker yet.
            if (localProgress <= 0.0) {
                continue;
            }
            // Mixing the entity UUID, trace id and index keeps each fragment's jitter and tone
            // stable across frames; seedDirection is the shared DIRECTION vector and is read
            // before the next direction call.
            int seed = seed(entity.getUUID(), seed(sourceMarker.traceId(), index + 101));
            Vector3f seedDirection = direction(seed);
            double eased = ReplayTransition.smooth(localProgress);
            double sourceX = sourceMarker.x() + seedDirection.x * RADIUS * 0.30;
            double fragmentSourceY = sourceY + seedDirection.y * RADIUS * 0.30;
            double sourceZ = sourceMarker.z() + seedDirection.z * RADIUS * 0.30;
            double endX = entity.getX() + fragment.center().x;
            double endY = entity.getY() + fragment.center().y;
            double endZ = entity.getZ() + fragment.center().z;
            // sin(π·eased) is 0 at eased 0 and 1 and peaks at 0.5, so scatter, tremble, stretch
            // and the travel turn vanish at both ends of the flight.
            float progress = (float) Math.sin(Math.PI * eased);
            float scatter = progress * (0.035F + 0.025F * unit(mix(seed, 11)));
            float tremble = progress * 0.010F * (float) Math.sin(gameTime * 0.31 + unit(seed) * 18F);
            double inverse = 1 - eased;
            // Cubic Bézier weights for A, B and the end; the source's (1 − t)³ weight is folded in
            // by writing each term as an offset from the source.
            double weightA = 3 * inverse * inverse * eased;
            double weightB = 3 * inverse * eased * eased;
            double weightEnd = eased * eased * eased;
            double positionX = sourceX + weightA * (aX - sourceX) + weightB * (bX - sourceX)
                    + weightEnd * (endX - sourceX) + seedDirection.x * (scatter + tremble);
            double positionY = fragmentSourceY + weightA * (aY - fragmentSourceY) + weightB * (bY - fragmentSourceY)
                    + weightEnd * (endY - fragmentSourceY) + seedDirection.y * (scatter + tremble);
            double positionZ = sourceZ + weightA * (aZ - sourceZ) + weightB * (bZ - sourceZ)
                    + weightEnd * (endZ - sourceZ) + seedDirection.z * (scatter + tremble);
            // Derivative of the same Bézier, used only for its direction.
            double velocityX = 3 * inverse * inverse * (aX - sourceX) + 6 * inverse * eased * (bX - aX)
                    + 3 * eased * eased * (endX - bX);
            double velocityY = 3 * inverse * inverse * (aY - fragmentSourceY) + 6 * inverse * eased * (bY - aY)
                    + 3 * eased * eased * (endY - bY);
            double velocityZ = 3 * inverse * inverse * (aZ - sourceZ) + 6 * inverse * eased * (bZ - aZ)
                    + 3 * eased * eased * (endZ - bZ);
            Quaternionf rotation = ROTATION.identity();
            double distance = Math.sqrt(velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ);
            // Skips normalizing a near-zero velocity; the fragment then keeps identity plus
            // tremble.
            if (distance > 0.001) {
                Quaternionf direction = TRAVEL.rotationTo(0F, 1F, 0F,
                        (float) (velocityX / distance), (float) (velocityY / distance), (float) (velocityZ / distance));
                // Turns +y toward the travel direction by up to 85% mid-flight, so the stretched
                // cube points along its path.
                rotation.slerp(direction, progress * 0.85F);
            }
            rotation.rotateXYZ(tremble * 2F, tremble, -tremble);
            float growth = FragmentFlow.growth(localProgress);
            float stretch = 1F + progress * 1.8F;
            // narrow = 1/√stretch keeps horizontal² × vertical at growth³ before clamping; at the
            // peak, stretch 2.8 gives narrow ≈ 0.598.
            float narrow = 1F / (float) Math.sqrt(stretch);
            float horizontal = FragmentFlow.clampScale(growth * narrow);
            float vertical = FragmentFlow.clampScale(growth * stretch);
            pose.pushPose();
            pose.translate(positionX - cameraPosition.x, positionY - cameraPosition.y,
                    positionZ - cameraPosition.z);
            pose.mulPose(rotation);
            pose.scale(horizontal, vertical, horizontal);
            // tone darkens each fragment by up to 20%; departing picks the death color.
            float tone = 0.8F + 0.2F * unit(mix(seed, 13));
            float size = fragment.size();
            cube(pose, vertices, size, size, size,
                    (int) ((departing ? DEATH_RED : BLOOD_RED) * tone),
                    (int) ((departing ? DEATH_GREEN : BLOOD_GREEN) * tone),
                    (int) ((departing ? DEATH_BLUE : BLOOD_BLUE) * tone), alpha);
            pose.popPose();
        }
    }

    /**
     * Emits an axis-aligned box centered on the pose origin; corner bits 0, 1, 2 pick the +x, +y,
     * +z side. The top is brightened by 1.15, the bottom set to 0.65, and the sides get 0.82,
     * 0.86, 0.90 and 0.94.
     */
    private static void cube(PoseStack pose,
                             VertexConsumer vertices,
                             float xSize,
                             float ySize,
                             float zSize,
                             int red,
                             int green,
                             int blue,
                             int alpha) {
        for (int index = 0; index < 8; index++) {
            CUBE_POINTS[index].set(
                    (index & 1) == 0 ? -xSize / 2F : xSize / 2F,
                    (index & 2) == 0 ? -ySize / 2F : ySize / 2F,
                    (index & 4) == 0 ? -zSize / 2F : zSize / 2F);
        }
        for (int face = 0; face < BOX_FACES.length; face++) {
            int[] corners = BOX_FACES[face];
            float shade = face == 4 ? 1.15F : face == 5 ? 0.65F : 0.82F + face * 0.04F;
            quad(vertices, pose.last().pose(),
                    CUBE_POINTS[corners[0]], CUBE_POINTS[corners[1]], CUBE_POINTS[corners[2]], CUBE_POINTS[corners[3]],
                    (int) (red * shade), (int) (green * shade), (int) (blue * shade), alpha);
        }
    }

    private static Vector3f[] cubePoints() {
        Vector3f[] values = new Vector3f[8];
        for (int index = 0; index < values.length; index++) {
            values[index] = new Vector3f();
        }
        return values;
    }

    /**
     * Four vertices in the given order, each transformed by pose and sharing one color.
     */
    private static void quad(VertexConsumer vertices, Matrix4f pose,
                             Vector3f first, Vector3f second, Vector3f third, Vector3f fourth,
                             int red, int green, int blue, int alpha) {
        vertices.addVertex(pose, first.x, first.y, first.z).setColor(red, green, blue, alpha);
        vertices.addVertex(pose, second.x, second.y, second.z).setColor(red, green, blue, alpha);
        vertices.addVertex(pose, third.x, third.y, third.z).setColor(red, green, blue, alpha);
        vertices.addVertex(pose, fourth.x, fourth.y, fourth.z).setColor(red, green, blue, alpha);
    }

    /**
     * Folds the 128-bit UUID to 32 bits by XOR of its halves, then hashes with salt; different
     * salts give independent values for one id.
     */
    private static int seed(UUID id, int salt) {
        return mix((int) (id.getMostSignificantBits() ^ id.getLeastSignificantBits()), salt);
    }

    /**
     * XOR-shifts and odd-constant multiplies spread every input bit across the result, so close
     * salts such as 11 and 13 give unrelated numbers.
     */
    private static int mix(int value, int salt) {
        int result = value ^ salt;
        result ^= result >>> 16;
        result *= 0x7FEB352D;
        result ^= result >>> 15;
        result *= 0x846CA68B;
        return result ^ result >>> 16;
    }

    /**
     * Reads the hash as unsigned and maps it to [0, 1]: -1 (0xFFFFFFFF) gives 1.0, 0x80000000
     * about 0.5.
     */
    private static float unit(int value) {
        return (float) ((value & 0xFFFFFFFFL) / (double) 0xFFFFFFFFL);
    }

    /**
     * Each component lies in [-1, 1]; a near-zero vector falls back to +y so normalize never
     * divides by zero.
     */
    private static Vector3f direction(int seed) {
        Vector3f value = DIRECTION.set(unit(mix(seed, 31)) * 2F - 1F,
                unit(mix(seed, 47)) * 2F - 1F,
                unit(mix(seed, 59)) * 2F - 1F);
        return value.lengthSquared() < 0.0001F ? value.set(0F, 1F, 0F) : value.normalize();
    }
}
