/*
 * Replays one recorded entity next to its player by turning the recorded type into a single client
 * entity (a RemotePlayer subclass for players) that is reused for every sample. prepare asks
 * EntityPlayback for the frame pair around a recording tick, and apply copies the interpolated
 * position, rotations, pose, flags, living state and equipment onto that entity. form and render
 * then hand the same entity to BiomassRenderer and TraceRenderer. Two formations are captured from
 * it: one at the first frame, and one the first time prepare runs with showReturn set. An
 * exception in the constructor propagates to the caller, while one in prepare or render marks the
 * actor failed, after which prepare, form and render all return at once.
 */
package net.beldavel.eldentrace.client;

import com.google.common.collect.ArrayListMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.beldavel.eldentrace.EldenTrace;
import net.beldavel.eldentrace.EntityVisualData;
import net.beldavel.eldentrace.core.EntityVisual;
import net.beldavel.eldentrace.core.Equipment;
import net.beldavel.eldentrace.core.TraceEntity;
import net.beldavel.eldentrace.core.TraceEntityFrame;
import net.beldavel.eldentrace.core.TraceFrame;
import net.beldavel.eldentrace.core.TraceMarker;
import net.beldavel.eldentrace.mixin.LivingEntityAccessor;
import net.beldavel.eldentrace.visual.EntityPlayback;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The live replay counterpart of a recorded entity: one real entity is reused for all samples, its
 * equipment decoded once per recorded set, and its walk animation advanced forward only.
 */
final class ReplayActor {
    /**
     * Indexed by the recorded pose ordinal, so a frame's pose number maps straight to a Pose
     * constant.
     */
    private static final Pose[] POSES = Pose.values();
    /**
     * Slot order matches the six item indexes decoded by ReplayEquipment: index 0 is HEAD and
     * index 5 is OFFHAND.
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};

    private final TraceEntity track;
    private final Entity entity;
    /**
     * Captured once in the constructor, so it shows the entity as posed at the first frame.
     */
    private final BiomassFormation formation;
    /**
     * Stays null until prepare is first called with showReturn, then keeps the pose of that tick
     * for good.
     */
    private BiomassFormation returnFormation;
    /**
     * Each distinct recorded Equipment value is decoded to item stacks only once, however often
     * the replay seeks back and forth.
     */
    private final Map<Equipment, ItemStack[]> equipmentCache = new HashMap<>();
    /**
     * Last visual data applied, so EntityVisualData.apply runs only when a frame's visual actually
     * changes.
     */
    private EntityVisual visual;
    private Equipment equipment;
    /**
     * Index of the next frame whose walk speed has not yet been fed to the walk animation; it only
     * ever grows.
     */
    private int walked;
    /**
     * Interpolation fraction of the latest sample, passed to the renderer as the partial tick.
     */
    private float partial;
    private boolean damaging;
    /**
     * Set once by fail and never cleared, so a broken entity is skipped for the rest of the
     * replay.
     */
    private boolean failed;

    /**
     * Throws if the recorded type id is unknown (orElseThrow) or the type cannot build an entity;
     * the caller must handle both.
     */
    ReplayActor(ClientLevel level, TraceEntity track) {
        this.track = track;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(track.type())).orElseThrow();
        // Players cannot be created from their entity type, so recorded players become remote players.
        this.entity = type == EntityTypes.PLAYER
                ? new ActorPlayer(level, track)
                : type.create(level, EntitySpawnReason.LOAD);
        // EntityType.create may return null for types that cannot be spawned this way, so that
        // case is turned into an exception here.
        if (this.entity == null) throw new IllegalArgumentException("Entity type cannot create a replay: " + track.type());
        // Replay entities take ids from the negative counter so they stay apart from the positive
        // ids of the entities in the level.
        this.entity.setId(ReplayEntityIds.next());
        this.entity.setUUID(track.id());
        // The entity is posed at the first recorded tick before the formation capture below, which
        // reads its current pose.
        apply(EntityPlayback.sample(track, track.frames().get(0).state().tick()));
        this.formation = TraceRenderer.capture(this.entity);
    }

    /**
     * The tick is an absolute recording tick, not one relative to the start of the snapshot.
     */
    void prepare(double tick, boolean showReturn) {
        if (failed) return;
        try {
            var sample = EntityPlayback.sample(track, tick);
            apply(sample);
            partial = sample.fraction();
            damaging = sample.damaging();
            // The return formation is taken from whatever tick the first showReturn call lands on,
            // and later calls keep it.
            if (showReturn && returnFormation == null) returnFormation = TraceRenderer.capture(entity);
        } catch (Exception exception) {
            // Catches any failure while sampling or applying, so one bad entity cannot stop the
            // rest of the scene from drawing.
            fail(exception);
        }
    }

    void form(TraceMarker marker, PoseStack pose, Camera camera, SceneBuffers buffers,
              double time, double absorb, boolean returned) {
        if (failed) return;
        // If returned is true but prepare has not yet captured a return formation, the value
        // passed here is null.
        BiomassRenderer.form(entity, returned ? returnFormation : formation,
                marker, pose, camera, buffers, time, absorb, returned);
    }

    void render(PoseStack pose, Camera camera, SceneBuffers buffers, float opacity, boolean returned) {
        if (failed) return;
        try {
            // The hurt-style flag is set both for the returned phase and for samples
            // EntityPlayback reports as damaging.
            TraceRenderer.ghost(entity, pose, camera, buffers, partial, opacity, returned || damaging);
        } catch (Exception exception) {
            fail(exception);
        }
    }

    private void fail(Exception exception) {
        failed = true;
        EldenTrace.LOGGER.warn("Cannot render recorded entity {} ({})", track.id(), track.type(), exception);
    }

    /**
     * Copies one interpolated sample onto the entity: common entity state first, then living state
     * only for LivingEntity instances.
     */
    private void apply(EntityPlayback.Sample sample) {
        TraceEntityFrame from = sample.from();
        var base = from.state();
        var to = sample.to().state();
        var part = sample.fraction();
        // Because visual starts out null, the first call always applies the recorded visual.
        if (!from.visual().equals(visual)) {
            EntityVisualData.apply(entity, from.visual());
            visual = from.visual();
        }
        var positionX = lerp(base.x(), to.x(), part);
        var positionY = lerp(base.y(), to.y(), part);
        var positionZ = lerp(base.z(), to.z(), part);
        entity.setPos(positionX, positionY, positionZ);
        // Setting the old positions equal to the new one means partial-tick interpolation in the
        // renderer lands exactly on the sampled point, with no smear from an earlier sample.
        entity.xOld = entity.xo = positionX;
        entity.yOld = entity.yo = positionY;
        entity.zOld = entity.zo = positionZ;
        entity.setYRot(TraceFrame.interpolateAngle(base.yaw(), to.yaw(), part));
        entity.yRotO = entity.getYRot();
        entity.setXRot((float) lerp(base.pitch(), to.pitch(), part));
        entity.xRotO = entity.getXRot();
        entity.tickCount = from.age();
        // Velocity is the full step from one frame to the next, not scaled by the fraction.
        entity.setDeltaMovement(new Vec3(to.x() - base.x(), to.y() - base.y(), to.z() - base.z()));
        // Out-of-range ordinals are clamped to the last Pose constant instead of indexing past the
        // array.
        entity.setPose(POSES[Math.min(base.pose(), POSES.length - 1)]);
        entity.setShiftKeyDown(base.has(TraceFrame.CROUCHING));
        entity.setSprinting(base.has(TraceFrame.SPRINTING));
        entity.setSwimming(base.has(TraceFrame.SWIMMING));
        entity.setOnGround(base.has(TraceFrame.ON_GROUND));
        if (entity instanceof LivingEntity living) applyLivingState(living, base, to, part);
    }

    /**
     * The order of steps matters: the arm and equipment are set before the use item is read from
     * the hand.
     */
    private void applyLivingState(LivingEntity living, TraceFrame base, TraceFrame to, float part) {
        living.yBodyRot = living.yBodyRotO = TraceFrame.interpolateAngle(base.bodyYaw(), to.bodyYaw(), part);
        living.yHeadRot = living.yHeadRotO = TraceFrame.interpolateAngle(base.headYaw(), to.headYaw(), part);
        var swing = to.swing() - base.swing();
        // Swing progress wraps at 1, so a drop means the swing restarted; for example base 0.8 and
        // to 0.1 give 0.1 − 0.8 + 1 = 0.3, and at part 0.5 the result is 0.8 + 0.15 = 0.95.
        if (swing < 0) swing += 1;
        living.attackAnim = living.oAttackAnim = (base.swing() + swing * part) % 1;
        // A fixed hurt time of 5 is used while the frame carries the HURT flag.
        living.hurtTime = base.has(TraceFrame.HURT) ? 5 : 0;
        living.swingingArm = base.has(TraceFrame.OFF_HAND) ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // Feeds the walk speed of every frame up to the base tick, one update per frame, so limb
        // motion builds up as in live play; seeking backwards does not rewind it.
        while (walked < track.frames().size() && track.frames().get(walked).state().tick() <= base.tick())
            living.walkAnimation.update(track.frames().get(walked++).state().walkSpeed(), 1, 1);
        applyEquipment(living, base.equipment());
        var accessor = (LivingEntityAccessor) living;
        // Reads the item from the arm chosen above, after applyEquipment has placed the stacks.
        var useItem = base.has(TraceFrame.USING_ITEM) ? living.getItemInHand(living.swingingArm) : ItemStack.EMPTY;
        accessor.eldentrace$useItem(useItem);
        accessor.eldentrace$useItemRemaining(base.useTicks());
        accessor.eldentrace$swimAmount(base.has(TraceFrame.SWIMMING) ? 1 : 0);
        accessor.eldentrace$swimAmountO(base.has(TraceFrame.SWIMMING) ? 1 : 0);
        // Copied so ActorPlayer.getMainArm can read the left-handed bit.
        if (entity instanceof ActorPlayer player) player.flags = base.flags();
    }

    private void applyEquipment(LivingEntity living, Equipment data) {
        // The same recorded set as last time needs no slot updates at all.
        if (data.equals(equipment)) return;
        // A cache miss decodes all six slots at once, and each unreadable slot comes back empty.
        var cached = equipmentCache.computeIfAbsent(data, key -> ReplayEquipment.decode(entity, key));
        for (int index = 0; index < SLOTS.length; ++index)
            living.setItemSlot(SLOTS[index], cached[index]);
        equipment = data;
    }

    /**
     * part 0 gives start and part 1 gives end; for example start 2, end 6 and part 0.25 give 3.
     */
    private static double lerp(double start, double end, float part) {
        return start + (end - start) * part;
    }

    /**
     * A remote player with the recorded profile, skin and flags. It neither ticks nor moves on its own;
     * positions, arms and using state come from the frames instead.
     */
    private static final class ActorPlayer extends RemotePlayer {
        /**
         * Null while the superclass constructor runs, because fields are assigned only after super
         * returns.
         */
        private Supplier<PlayerSkin> skin;
        /**
         * Copied from the current frame by applyLivingState; 0 until then, which means
         * right-handed.
         */
        private int flags;

        ActorPlayer(ClientLevel level, TraceEntity track) {
            super(level, profile(track));
            this.skin = Minecraft.getInstance().getSkinManager().createLookup(getGameProfile(), true);
        }

        /**
         * A textures property is added only when a texture was recorded, and an empty signature is
         * passed as null so the property is unsigned.
         */
        private static GameProfile profile(TraceEntity track) {
            var properties = ArrayListMultimap.<String, Property>create();
            if (!track.texture().isEmpty())
                properties.put("textures", new Property("textures", track.texture(),
                        track.signature().isEmpty() ? null : track.signature()));
            return new GameProfile(track.id(), track.name(), new PropertyMap(properties));
        }

        /**
         * Falls back to the default skin for the profile whenever the lookup has not been assigned
         * yet.
         */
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
            // Handedness comes from the recorded flag bit instead of client options.
            return (flags & TraceFrame.LEFT_HANDED) != 0 ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        }

        public int getFallFlyingTicks() {
            // Reports a fixed 20 ticks while fall flying.
            return isFallFlying() ? 20 : 0;
        }

        /**
         * Left empty so the entity never moves or animates on its own; all of its state comes from
         * apply.
         */
        public void tick() {
        }

        public void aiStep() {
        }
    }
}
