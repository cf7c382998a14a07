/*
 * Replays a recorded player as a RemotePlayer that never ticks itself. Its getters read flags, use
 * ticks and equipment that apply copies from the frame pair around a tick relative to the first
 * frame. The constructor builds a ReplayActor for each recorded entity and captures the starting
 * formation, and prepareActors, formActors and renderActors then pass calls on to those actors
 * using absolute ticks. advance moves the walk animation forward one tick at a time up to the end
 * of the death phase, and it stops once returnFormation has posed and captured the final state.
 */
package net.beldavel.eldentrace.client;

import com.google.common.collect.ArrayListMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.beldavel.eldentrace.EldenTrace;
import net.beldavel.eldentrace.core.Equipment;
import net.beldavel.eldentrace.core.TraceEntity;
import net.beldavel.eldentrace.core.TraceFrame;
import net.beldavel.eldentrace.core.TraceMarker;
import net.beldavel.eldentrace.core.TraceSnapshot;
import net.beldavel.eldentrace.visual.ReplayTransition;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * A client-only stand-in for a recorded player, posed from the trace frames and drawn by the vanilla
 * player renderer. It also holds the replays of the entities recorded with it.
 */
final class ReplayPlayer extends RemotePlayer {
    private static final Pose[] POSES = Pose.values();

    private final TraceSnapshot snapshot;
    /**
     * Absolute tick of the first frame; every tick passed to apply, advance and frameIndexAt is
     * relative to it.
     */
    private final long startTick;
    /**
     * Ticks from the first frame to the last; for example frames at 1000 and 1120 give 120.
     */
    private final int duration;
    private final List<ReplayActor> actors = new ArrayList<>();
    private final BiomassFormation formation;
    private BiomassFormation returnFormation;
    private final Map<Equipment, ItemStack[]> equipmentCache = new HashMap<>();
    /**
     * Six stacks in ReplayEquipment order, read by the slot getters below; null while the
     * superclass constructor runs.
     */
    private ItemStack[] equipment = new ItemStack[6];
    private Supplier<PlayerSkin> skin;
    private int flags;
    private int useTicks;

    ReplayPlayer(ClientLevel level, TraceSnapshot snapshot) {
        super(level, profile(snapshot));
        setId(ReplayEntityIds.next());
        this.snapshot = snapshot;
        this.startTick = snapshot.frames().get(0).tick();
        this.duration = (int) (snapshot.frames().get(snapshot.frames().size() - 1).tick() - startTick);
        for (TraceEntity track : snapshot.entities()) {
            // A failing entity is logged and left out, so the rest of the replay still builds.
            try {
                actors.add(new ReplayActor(level, track));
            } catch (Exception exception) {
                EldenTrace.LOGGER.warn("Cannot prepare recorded entity {} ({})", track.id(), track.type(), exception);
            }
        }
        Arrays.fill(equipment, ItemStack.EMPTY);
        setUUID(snapshot.marker().traceId());
        this.skin = Minecraft.getInstance().getSkinManager().createLookup(getGameProfile(), true);
        // Poses the player at the first frame before the formation capture below reads that pose.
        apply(0);
        this.formation = TraceRenderer.capture(this);
    }

    private static GameProfile profile(TraceSnapshot snapshot) {
        var properties = ArrayListMultimap.<String, Property>create();
        if (!snapshot.texture().isEmpty())
            properties.put("textures", new Property("textures", snapshot.texture(),
                    snapshot.signature().isEmpty() ? null : snapshot.signature()));
        return new GameProfile(snapshot.marker().ownerId(), snapshot.marker().ownerName(), new PropertyMap(properties));
    }

    double duration() {
        return duration;
    }

    BiomassFormation formation() {
        return formation;
    }

    void prepareActors(double tick, boolean showReturn) {
        // Actors sample by absolute recording tick, so the relative tick is offset by the first
        // frame's tick.
        var recording = startTick + tick;
        for (var actor : actors) actor.prepare(recording, showReturn);
    }

    void formActors(TraceMarker marker, PoseStack pose, Camera camera, SceneBuffers buffers,
                    double time, double absorb, boolean returned) {
        for (var actor : actors) actor.form(marker, pose, camera, buffers, time, absorb, returned);
    }

    void renderActors(PoseStack pose, Camera camera, SceneBuffers buffers, float opacity, boolean returned) {
        for (var actor : actors) actor.render(pose, camera, buffers, opacity, returned);
    }

    BiomassFormation returnFormation() {
        // Lazily poses the player at duration + DEATH_TICKS, when deathTime is at its maximum, and
        // captures it; the player stays posed there, and advance does nothing from then on.
        if (returnFormation == null) {
            int target = duration + ReplayTransition.DEATH_TICKS;
            apply(target);
            tickCount = target;
            returnFormation = TraceRenderer.capture(this);
        }
        return returnFormation;
    }

    void advance(int tick) {
        if (returnFormation != null) return;
        // Clamped so the walk animation never runs past the end of the death phase.
        tick = Math.min(tick, duration + ReplayTransition.DEATH_TICKS);
        while (tickCount < tick) {
            ++tickCount;
            // One update per tick, using the speed of the frame in effect at that tick; the loop
            // only moves forward.
            walkAnimation.update(frameAt(tickCount).walkSpeed(), 1, 1);
        }
    }

    private TraceFrame frameAt(double tick) {
        return snapshot.frames().get(frameIndexAt(tick));
    }

    /**
     * Binary search for the last frame whose relative tick is ≤ tick, with 0 for earlier ticks;
     * frames at 0, 5 and 10 and tick 7 give mid 1 (5 ≤ 7, low 1), then mid 2 (10 > 7, high 1), so
     * index 1.
     */
    private int frameIndexAt(double tick) {
        var frames = snapshot.frames();
        int low = 0;
        int high = frames.size() - 1;
        while (low < high) {
            // The midpoint rounds up so that low = mid always makes progress; rounding down could
            // loop forever when high = low + 1.
            int mid = (low + high + 1) >>> 1;
            if (frames.get(mid).tick() - startTick <= tick) low = mid;
            else high = mid - 1;
        }
        return low;
    }

    void apply(double tick) {
        var frames = snapshot.frames();
        int index = frameIndexAt(tick);
        var base = frames.get(index);
        // Past the last frame, base and to are the same frame, so part is 0 and the pose holds
        // still.
        var to = frames.get(Math.min(index + 1, frames.size() - 1));
        // Fraction between the two frames, clamped to the range 0–1; with base at 5, to at 10 and
        // tick 7 it is (7 − 5) / 5 = 0.4.
        float part = base == to ? 0
                : (float) Math.max(0, Math.min(1, (tick - (base.tick() - startTick)) / (to.tick() - base.tick())));
        double positionX = lerp(base.x(), to.x(), part);
        double positionY = lerp(base.y(), to.y(), part);
        double positionZ = lerp(base.z(), to.z(), part);
        setPos(positionX, positionY, positionZ);
        xOld = xo = positionX;
        yOld = yo = positionY;
        zOld = zo = positionZ;
        setYRot(TraceFrame.interpolateAngle(base.yaw(), to.yaw(), part));
        yRotO = getYRot();
        setXRot((float) lerp(base.pitch(), to.pitch(), part));
        xRotO = getXRot();
        yBodyRot = yBodyRotO = TraceFrame.interpolateAngle(base.bodyYaw(), to.bodyYaw(), part);
        yHeadRot = yHeadRotO = TraceFrame.interpolateAngle(base.headYaw(), to.headYaw(), part);
        float swing = to.swing() - base.swing();
        if (swing < 0) swing += 1;
        attackAnim = oAttackAnim = (base.swing() + swing * part) % 1;
        // flags must be set before the has() calls below, which read this field and not the frame.
        flags = base.flags();
        useTicks = base.useTicks();
        setPose(POSES[Math.min(base.pose(), POSES.length - 1)]);
        setShiftKeyDown(has(TraceFrame.CROUCHING));
        setSprinting(has(TraceFrame.SPRINTING));
        setSwimming(has(TraceFrame.SWIMMING));
        setOnGround(has(TraceFrame.ON_GROUND));
        setDeltaMovement(new Vec3(to.x() - base.x(), to.y() - base.y(), to.z() - base.z()));
        hurtTime = has(TraceFrame.HURT) ? 5 : 0;
        swingingArm = has(TraceFrame.OFF_HAND) ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // Decoding happens once per distinct Equipment value, and the cached array is shared by
        // all frames that use it.
        equipment = equipmentCache.computeIfAbsent(base.equipment(), data -> ReplayEquipment.decode(this, data));
        // Counts ticks past the end, up to DEATH_TICKS; for example duration 100 and tick 103 give
        // 3.
        deathTime = tick > duration ? (int) Math.min(ReplayTransition.DEATH_TICKS, tick - duration) : 0;
    }

    boolean has(int flag) {
        return (flags & flag) != 0;
    }

    private static double lerp(double start, double end, float part) {
        return start + (end - start) * part;
    }

    /**
     * Left empty so the replay is driven only by apply and advance.
     */
    public void tick() {
    }

    public void aiStep() {
    }

    public PlayerSkin getSkin() {
        return skin == null ? DefaultPlayerSkin.get(getGameProfile()) : skin.get();
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        return true;
    }

    @Override
    public HumanoidArm getMainArm() {
        return has(TraceFrame.LEFT_HANDED) ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    @Override
    public boolean isUsingItem() {
        return has(TraceFrame.USING_ITEM);
    }

    @Override
    public InteractionHand getUsedItemHand() {
        return has(TraceFrame.OFF_HAND) ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    @Override
    public int getUseItemRemainingTicks() {
        return useTicks;
    }

    public int getTicksUsingItem() {
        // Elapsed use is the item's full use duration minus the recorded remaining ticks, floored
        // at 0.
        return isUsingItem() ? Math.max(0, getUseItem().getUseDuration(this) - useTicks) : 0;
    }

    public ItemStack getUseItem() {
        return getItemInHand(getUsedItemHand());
    }

    @Override
    public boolean isFallFlying() {
        return has(TraceFrame.FLYING);
    }

    public int getFallFlyingTicks() {
        return isFallFlying() ? 20 : 0;
    }

    /**
     * The partial tick is ignored, and the value is 1 or 0 depending on the swimming flag.
     */
    public float getSwimAmount(float part) {
        return has(TraceFrame.SWIMMING) ? 1 : 0;
    }

    public ItemStack getMainHandItem() {
        return equipment == null ? ItemStack.EMPTY : equipment[4];
    }

    public ItemStack getOffhandItem() {
        return equipment == null ? ItemStack.EMPTY : equipment[5];
    }

    /**
     * Slots outside the six recorded ones always report empty.
     */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        if (equipment == null) return ItemStack.EMPTY;
        return switch (slot) {
            case HEAD -> equipment[0];
            case CHEST -> equipment[1];
            case LEGS -> equipment[2];
            case FEET -> equipment[3];
            case MAINHAND -> equipment[4];
            case OFFHAND -> equipment[5];
            default -> ItemStack.EMPTY;
        };
    }
}
