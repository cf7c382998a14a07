package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** Stand-in for Forge's FMLEnvironment: the launcher (here the host) sets the physical side. */
public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
