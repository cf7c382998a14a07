package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's BooleanProperty. */
public final class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) {
        super(name, Boolean.class);
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }

    @Override
    public Boolean parse(String value) {
        // Text other than true gives false, where Minecraft rejects it.
        return Boolean.parseBoolean(value);
    }
}
