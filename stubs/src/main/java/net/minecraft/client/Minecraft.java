// Stand-in for Minecraft's client: the open screen, the local player, the font, the client tick and setScreen.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /**
     * The GUI size is fixed here, unlike the game, which derives it from the window size and the
     * GUI scale.
     */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;

    public Screen f_91080_;
    public LocalPlayer f_91074_;
    public final Font f_91062_ = new Font();

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.f_108617_;
    }

    public void m_91152_(Screen screen) {
        if (f_91080_ != null && f_91080_ != screen) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(f_91080_));
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public void m_91398_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
