// Stand-in for Minecraft's GuiGraphics: records what is drawn (fills, items, strings, tooltips) so a run can read the frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Records each call instead of rendering; text keeps no colour, while fills keep theirs as hex.
 */
public class GuiGraphics {
    public record Drawn(String kind, int x, int y, int right, int bottom, String text, ItemStack stack) {
    }

    public final List<Drawn> drawn = new ArrayList<>();

    public void m_280509_(int left, int top, int right, int bottom, int color) {
        drawn.add(new Drawn("fill", left, top, right, bottom, Integer.toHexString(color), ItemStack.f_41583_));
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        drawn.add(new Drawn("item", x, y, x + 16, y + 16, stack.m_41786_().getString(), stack.m_41777_()));
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        drawn.add(new Drawn("text", x, y, x + font.m_92895_(text), y + font.f_92710_, text, ItemStack.f_41583_));
        return x + font.m_92895_(text);
    }

    public void m_280153_(Font font, ItemStack stack, int x, int y) {
        drawn.add(new Drawn("tooltip", x, y, x, y, stack.m_41786_().getString(), stack.m_41777_()));
    }
}
