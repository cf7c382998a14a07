/*
 * Builds a display-only copy of an item stack, reduced to one item and stripped of stored
 * container tags.
 */
package net.beldavel.eldentrace;

import net.minecraft.world.item.ItemStack;

public final class VisualItems {
    private VisualItems() {
    }

    public static ItemStack copy(ItemStack original) {
        ItemStack stack = original.m_41777_();
        // Empty stacks keep their count.
        if (!stack.m_41619_()) {
            stack.m_41764_(1);
        }

        // Drop any stored container contents from the copy
        if (stack.m_41782_()) {
            stack.m_41783_().m_128473_("BlockEntityTag");
            stack.m_41783_().m_128473_("Items");
        }
        return stack;
    }
}
