package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's LivingEntity: health, equipment, animation state, damage, death and dismounting. */
public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = new EntityDataAccessor<>(9, EntityDataSerializers.FLOAT);
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float absorptionAmount;
    public float yBodyRot;
    public float yHeadRot;
    public float attackAnim;
    /** Client side: the rotations and swing of the last tick, the death animation's ticks and the walk cycle. */
    public float yBodyRotO;
    public float yHeadRotO;
    public float oAttackAnim;
    public int deathTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public int hurtTime;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private float swimAmount;
    private float swimAmountO;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        entityData.define(DATA_HEALTH_ID, getMaxHealth());
    }

    /**
     * Always 20 in this stub, while Minecraft reads the max health attribute.
     */
    public float getMaxHealth() {
        return 20.0F;
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(health, getMaxHealth())));
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        absorptionAmount = Math.max(0.0F, amount);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand;
    }

    public int getUseItemRemainingTicks() {
        return isUsingItem() ? useItemRemaining : 0;
    }

    public boolean isFallFlying() {
        return getSharedFlag(FLAG_FALL_FLYING);
    }

    /**
     * Always the right arm here, while in Minecraft each kind of entity decides, players by their
     * own setting.
     */
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    /** Hurts a living entity, and kills it when its health runs out; false if it is already dead. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // No invulnerability window, armour or knockback here, unlike Minecraft, so hits in quick
        // succession all land.
        if (isDeadOrDying()) return false;
        hurtTime = 10;
        actuallyHurt(level, source, amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Absorption takes the damage first, health the rest. */
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        float absorbed = Math.min(absorptionAmount, amount);
        setAbsorptionAmount(absorptionAmount - absorbed);
        setHealth(getHealth() - (amount - absorbed));
    }

    /** Drops and kill credit are not modelled; a dead entity is one without health. */
    public void die(DamageSource source) {
    }

    @Override
    public void stopRiding() {
        Entity previous = getVehicle();
        super.stopRiding();
        if (previous != null && previous != getVehicle()) dismountVehicle(previous);
    }

    /** Steps off on top of the vehicle. */
    public void dismountVehicle(Entity vehicle) {
        dismountTo(vehicle.getX(), vehicle.getBoundingBox().maxY, vehicle.getZ());
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        attackAnim = Math.max(0.0F, attackAnim - 0.25F);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
}
