package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Stand-in for Minecraft's Level: one flat world, stone below y 0 and air above unless a block was
 * placed, and the entities in it. Blocks that collide are full cubes.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    private static final double CLIP_STEP = 0.05D;

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final WorldBorder worldBorder = new WorldBorder(59_999_968.0D);
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 320;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = blocks.get(pos);
        if (placed != null) return placed;
        return (pos.getY() < 0 && pos.getY() >= getMinY() ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    public void setBlockAndUpdate(BlockPos pos, BlockState state) {
        // Stores the state with no neighbour updates and no height check, both of which
        // Minecraft's version does.
        blocks.put(pos, state);
    }

    public void addFreshEntity(Entity entity) {
        // Adds even an entity already listed, while Minecraft's returns whether it was added and
        // rejects a duplicate UUID.
        entities.add(entity);
    }

    /** Entities in the level; removed ones and those gone to another level are dropped. */
    public List<Entity> getAllEntities() {
        entities.removeIf(entity -> entity.isRemoved() || entity.level() != this);
        return List.copyOf(entities);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities(null, box, type::isInstance)) found.add(type.cast(entity));
        return found;
    }

    /** The boxes of colliding blocks that overlap the given box. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            AABB cube = new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
            if (getBlockState(pos).getBlock().collides() && cube.intersects(box)) shapes.add(new VoxelShape(cube));
        }
        return shapes;
    }

    /** Walks the ray in small steps and stops in the first block that collides. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.from();
        Vec3 to = context.to();
        double length = Math.sqrt(Math.pow(to.x - from.x, 2) + Math.pow(to.y - from.y, 2) + Math.pow(to.z - from.z, 2));
        int steps = (int) Math.ceil(length / CLIP_STEP);
        // Samples points at most 0.05 apart instead of Minecraft's exact block-by-block walk, so a
        // ray grazing a corner can miss, and the hit point lies inside the block, not on its face.
        for (int step = 0; step <= steps; step++) {
            double part = steps == 0 ? 0 : (double) step / steps;
            Vec3 point = new Vec3(from.x + (to.x - from.x) * part, from.y + (to.y - from.y) * part, from.z + (to.z - from.z) * part);
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (getBlockState(pos).getBlock().collides()) return new BlockHitResult(point, false);
        }
        return new BlockHitResult(to, true);
    }
}
