package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's block state Property: a named value of one type. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return type;
    }

    public abstract T parse(String value);
}
