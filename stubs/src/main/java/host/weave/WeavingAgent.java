// Stand-in for the loader's bootstrap: a java agent that weaves the mod's mixins with the real Mixin and MixinExtras.
package host.weave;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class WeavingAgent {
    private static final String CONFIG = "eldentrace.mixins.json";
    private static final String[] PACKAGES = {"net/minecraft/", "com/mojang/", "net/beldavel/eldentrace/mixin/"};

    private WeavingAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        PrintStream out = System.out;
        System.setOut(System.err);
        try {
            MixinBootstrap.init();
            HostMixinService service = (HostMixinService) MixinService.getService();
            IMixinTransformer transformer = service.transformerFactory.createTransformer();
            MixinExtrasBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            Mixins.addConfiguration(CONFIG);
            // Moves Mixin to the DEFAULT phase through the setter HostMixinService kept from wire.
            service.phaseSetter.accept(MixinEnvironment.Phase.DEFAULT);
            instrumentation.addTransformer(new ClassFileTransformer() {
                @Override
                public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                        ProtectionDomain domain, byte[] bytes) {
                    return woven(transformer, name, bytes);
                }
            });
        } finally {
            System.setOut(out);
        }
    }

    private static byte[] woven(IMixinTransformer transformer, String name, byte[] bytes) {
        // A null return tells the JVM to keep the class unchanged, so classes outside the three
        // prefixes load as they are.
        if (name == null || !weaves(name)) {
            return null;
        }
        try {
            String className = name.replace('/', '.');
            return transformer.transformClassBytes(className, className, bytes);
        } catch (Throwable failure) {
            System.err.println("Weaving " + name + " failed");
            failure.printStackTrace();
            return new byte[] {0};
        }
    }

    private static boolean weaves(String name) {
        for (String prefix : PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
