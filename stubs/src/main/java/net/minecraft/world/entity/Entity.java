package net.minecraft.world.entity;

import com.google.common.collect.ImmutableList;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's Entity: position, rotations, synched flags and pose, riding, and a tick
 * that counts up and keeps a rider on its vehicle.
 */
public abstract class Entity {
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = new EntityDataAccessor<>(0, EntityDataSerializers.BYTE);
    protected static final EntityDataAccessor<Pose> DATA_POSE = new EntityDataAccessor<>(6, EntityDataSerializers.POSE);
    private static final int FLAG_ONFIRE = 0;
    private static final int FLAG_SHIFT_KEY_DOWN = 1;
    private static final int FLAG_SPRINTING = 3;
    private static final int FLAG_SWIMMING = 4;
    protected static final int FLAG_FALL_FLYING = 7;

    private final EntityType<?> type;
    private Level level;
    protected final SynchedEntityData entityData = new SynchedEntityData();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private Entity vehicle;
    private ImmutableList<Entity> passengers = ImmutableList.of();
    private boolean removed;
    public int tickCount;
    /** Client side: the position and rotations of the last tick, which frames interpolate from. */
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    private int id;
    private Vec3 deltaMovement = Vec3.ZERO;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // Only these two slots are defined, whereas the game's Entity also defines slots 1 to 5
        // and 7, so values for those ids fail in assignValues here.
        entityData.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        entityData.define(DATA_POSE, Pose.STANDING);
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public UUID getUUID() {
        return uuid;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + type.getEyeHeight(), z);
    }

    public AABB getBoundingBox() {
        double half = type.getWidth() / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Pose getPose() {
        return entityData.get(DATA_POSE);
    }

    public void setPose(Pose pose) {
        entityData.set(DATA_POSE, pose);
    }

    public boolean isCrouching() {
        return getPose() == Pose.CROUCHING;
    }

    public boolean isSprinting() {
        return getSharedFlag(FLAG_SPRINTING);
    }

    public boolean isSwimming() {
        return getSharedFlag(FLAG_SWIMMING);
    }

    /**
     * Reads only the shared flag, whereas the game checks remaining fire ticks (the flag only on a
     * client) and fire immunity.
     */
    public boolean isOnFire() {
        return getSharedFlag(FLAG_ONFIRE);
    }

    public boolean onGround() {
        return onGround;
    }

    protected boolean getSharedFlag(int flag) {
        return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    /** Seats this entity on the vehicle; false if it already rides it. */
    public boolean startRiding(Entity vehicle) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers = ImmutableList.<Entity>builder().addAll(vehicle.passengers).add(this).build();
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle == null) return;
        Entity left = vehicle;
        vehicle = null;
        left.passengers = ImmutableList.copyOf(left.passengers.stream().filter(passenger -> passenger != this).toList());
    }

    /** Riders sit three quarters up the vehicle. */
    protected void positionRider(Entity passenger) {
        // The game seats riders at the vehicle's passenger attachment, by default its full height;
        // here a vehicle 2 high puts them 1.5 up.
        passenger.setPos(x, y + type.getHeight() * 0.75D, z);
    }

    public void dismountTo(double x, double y, double z) {
        teleportTo(x, y, z);
    }

    /**
     * Moves only this entity, whereas the game's server-side teleportTo also moves its passengers.
     */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /** Counts the tick, keeps a rider on its vehicle, and stands on a colliding block below. */
    public void tick() {
        // In the game the level, not tick, raises tickCount and saves xo, xOld, yRotO and the
        // like, so here those fields never change.
        tickCount++;
        if (vehicle != null) vehicle.positionRider(this);
        onGround = level.getBlockState(BlockPos.containing(x, y - 0.01D, z)).getBlock().collides();
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public void setShiftKeyDown(boolean value) {
        setSharedFlag(FLAG_SHIFT_KEY_DOWN, value);
    }

    public void setSprinting(boolean value) {
        setSharedFlag(FLAG_SPRINTING, value);
    }

    public void setSwimming(boolean value) {
        setSharedFlag(FLAG_SWIMMING, value);
    }

    protected void setSharedFlag(int flag, boolean value) {
        byte flags = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (value ? flags | 1 << flag : flags & ~(1 << flag)));
    }

    public void setOnGround(boolean value) {
        onGround = value;
    }

    public void setDeltaMovement(Vec3 movement) {
        deltaMovement = movement;
    }

    /** The unit vector the entity looks along: yaw 0 faces +z, yaw 90 faces -x, pitch 90 faces down. */
    public Vec3 getViewVector(float partialTick) {
        // Ignores partialTick, whereas the game interpolates the rotations from xRotO and yRotO.
        double pitch = Math.toRadians(getXRot());
        double yaw = Math.toRadians(-getYRot());
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + " " + uuid + " moving " + deltaMovement.x + "," + deltaMovement.y + "," + deltaMovement.z;
    }
}
