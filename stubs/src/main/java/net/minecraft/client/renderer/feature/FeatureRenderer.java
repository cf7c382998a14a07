package net.minecraft.client.renderer.feature;

/** Stand-in for Minecraft's FeatureRenderer: builds the submit nodes of one feature type. */
public interface FeatureRenderer extends AutoCloseable {
    @Override
    default void close() {
    }

    /** The key of a feature's nodes and renderer. */
    final class Type {
        private final String name;

        public Type(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
