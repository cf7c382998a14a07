/*
 * Checks which other entities a trace keeps when a player is killed by a projectile. A minimal
 * Projectile type called "dart" is registered so the test can spawn one. A horse shoots the dart
 * and a second horse only stands nearby. After the death, the saved trace file is decoded and its
 * entity ids are compared.
 */
package net.beldavel.eldentrace.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import net.beldavel.eldentrace.core.TraceCodec;
import net.beldavel.eldentrace.core.TraceEntity;
import net.beldavel.eldentrace.core.TraceWire;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AttackerCaptureTest {
    /**
     * Registered in the entity type registry when the class loads, before any test spawns a dart.
     */
    private static final EntityType<Dart> DART = BuiltInRegistries.ENTITY_TYPE.register("dart",
            new EntityType<>(Dart::new, 0.5F, 0.5F, 0.13F));

    @TempDir
    Path directory;

    static final class Dart extends Projectile {
        Dart(EntityType<Dart> type, Level level) {
            super(type, level);
        }
    }

    @Test
    void aShotRecordsTheProjectileAndItsShooterButNoBystander() throws IOException {
        try (ServerFixture fixture = new ServerFixture(directory).start()) {
            ServerPlayer player = fixture.join("Ann");
            // The first marker sync shows that the runtime's storage is open.
            fixture.tickUntil("the first sync", () -> !fixture.transport.take(player, TraceWire.Markers.class).isEmpty());
            Horse shooter = fixture.spawn(EntityTypes.HORSE, player.level(), 10.5D, 0.0D, 0.5D);
            // This bystander horse is nearer the origin than the shooter, so only its lack of a
            // part in the damage keeps it out of the trace.
            fixture.spawn(EntityTypes.HORSE, player.level(), -3.5D, 0.0D, 0.5D);
            Dart dart = fixture.spawn(DART, player.level(), 1.5D, 1.0D, 0.5D);
            // A few ticks let the new entities appear in recorded frames before the hit.
            fixture.tick(5);
            // The dart is the direct source and the horse is the causing entity; 100 damage kills.
            player.hurtServer(player.level(), new DamageSource(dart, shooter), 100.0F);
            fixture.tickUntil("the trace", () -> fixture.traces().toFile().list((folder, name) -> name.endsWith(".trace")).length == 1);
            Path file;
            try (var files = Files.list(fixture.traces())) {
                file = files.filter(path -> path.toString().endsWith(".trace")).findFirst().orElseThrow();
            }
            // The trace must hold exactly the dart and its shooter.
            assertEquals(Set.of(dart.getUUID(), shooter.getUUID()), TraceCodec.decode(Files.readAllBytes(file)).entities()
                    .stream().map(TraceEntity::id).collect(Collectors.toSet()));
        }
    }
}
