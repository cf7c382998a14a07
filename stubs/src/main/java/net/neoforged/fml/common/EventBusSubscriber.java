package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

/**
 * Stand-in for NeoForge's @EventBusSubscriber: NeoForge registers the class's static
 * {@code @SubscribeEvent} methods on the buses when it runs on one of the given sides.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /**
     * Both required here; NeoForge gives defaults.
     */
    String modid();

    Dist[] value();
}
