package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;

import net.minecraft.client.renderer.feature.submit.CustomGeometrySubmit;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Stand-in for Minecraft's SubmitNodeStorage: keeps submitted nodes in two phases, opaque then
 * translucent, until they are drained.
 */
public final class SubmitNodeStorage implements SubmitNodeCollector {
    private final Phase opaque = new Phase();
    private final Phase translucent = new Phase();

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        (type.translucent() ? translucent : opaque).nodes.add(new CustomGeometrySubmit(pose.last().copy(), type, renderer));
    }

    /** Hands each phase that holds nodes to the consumer in drawing order and empties it. */
    public void drainPhases(Consumer<Phase> consumer) {
        for (Phase phase : List.of(opaque, translucent)) {
            if (phase.nodes.isEmpty()) continue;
            consumer.accept(phase);
            phase.nodes.clear();
        }
    }

    /** The nodes of one phase. */
    public static final class Phase {
        private final List<SubmitNode> nodes = new ArrayList<>();

        /** Hands the nodes, grouped by render type in first-submitted order, with their place in that order. */
        public void sortInto(ObjIntConsumer<SubmitNode> consumer) {
            List<RenderType> types = new ArrayList<>();
            for (SubmitNode node : nodes) {
                if (!types.contains(node.renderType())) types.add(node.renderType());
            }
            List<SubmitNode> sorted = new ArrayList<>(nodes);
            sorted.sort(Comparator.comparingInt(node -> types.indexOf(node.renderType())));
            for (int index = 0; index < sorted.size(); index++) {
                consumer.accept(sorted.get(index), index);
            }
        }
    }
}
