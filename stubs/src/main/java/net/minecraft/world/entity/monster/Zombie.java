package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's Zombie: walks straight to the nearest living player within 35 blocks
 * and hits it for 3 every 20 ticks once within reach.
 */
public class Zombie extends LivingEntity {
    private static final double FOLLOW_RANGE = 35.0D;
    private static final double REACH = 1.5D;
    private static final double SPEED = 0.23D;
    private int attackCooldown;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (attackCooldown > 0) attackCooldown--;
        if (!isAlive() || !(level() instanceof ServerLevel level)) return;
        ServerPlayer target = null;
        // Only players count as targets, unlike Minecraft, whose zombies also hunt villagers, iron
        // golems and turtles.
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && distanceToSqr(player) <= FOLLOW_RANGE * FOLLOW_RANGE
                    && (target == null || distanceToSqr(player) < distanceToSqr(target))) target = player;
        }
        if (target == null) return;
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        if (distance > REACH) {
            double step = Math.min(SPEED, distance - REACH + 0.01D) / distance;
            // Moves straight through blocks with no gravity, unlike Minecraft's pathfinding
            // movement.
            setPos(getX() + dx * step, getY(), getZ() + dz * step);
        } else if (attackCooldown == 0) {
            attackAnim = 1.0F;
            attackCooldown = 20;
            target.hurtServer(level, new DamageSource(this, this), 3.0F);
        }
    }
}
