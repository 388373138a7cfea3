// Stand-in for Minecraft's Screen: size, font, the input it receives (recorded, so a run can see what reached it).
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    /** What reached this screen, one line per input. */
    public final List<String> received = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        m_7856_();
    }

    protected void m_7856_() {
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Each input handler here records the input and returns true, unlike the game's Screen, which
     * returns false when no child widget takes the input.
     */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return received.add("click " + (int) mouseX + " " + (int) mouseY + " " + button);
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return received.add("release " + (int) mouseX + " " + (int) mouseY + " " + button);
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return received.add("drag " + (int) mouseX + " " + (int) mouseY + " " + button);
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return received.add("scroll " + delta);
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            f_96541_.m_91152_(null);
        }
        return received.add("key " + keyCode);
    }

    public boolean m_5534_(char codePoint, int modifiers) {
        return received.add("char " + codePoint);
    }

    public static boolean m_96638_() {
        return InputConstants.m_84830_(0L, 340) || InputConstants.m_84830_(0L, 344);
    }
}
