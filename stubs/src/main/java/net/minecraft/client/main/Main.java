// Stand-in for the game's start: loads the mod named on the command line and plays the host's part of a short session.
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.registries.ForgeRegistries;
import net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems;

public final class Main {
    private Main() {
    }

    /**
     * Unlike the game's entry point, which parses launch options and opens a window, each argument
     * here names a mod class to load, and a fixed session with one player holding a backpack then
     * runs.
     */
    public static void main(String[] args) throws ReflectiveOperationException {
        Item diamond = new Item(new Item.Properties());
        Item apple = new Item(new Item.Properties());
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", "diamond"), diamond);
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", "apple"), apple);
        for (String modClass : args) {
            System.out.println("Loaded mod " + ModList.load(Class.forName(modClass)).getClass().getName());
        }

        Level level = new Level();
        ServerPlayer server = new ServerPlayer(level);
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91074_ = new LocalPlayer(level, new ClientPacketListener(server));

        ItemStack backpack = new ItemStack(ModItems.BACKPACK);
        IItemHandlerModifiable contents = backpack.getCapability(CapabilityBackpackWrapper.getCapabilityInstance())
                .resolve().orElseThrow().getInventoryHandler();
        contents.setStackInSlot(0, new ItemStack(diamond, 5));
        contents.setStackInSlot(1, new ItemStack(apple, 12));
        server.m_150109_().m_6836_(0, backpack);
        System.out.println("Server player has a backpack with 5 diamonds and 12 apples in inventory slot 0");

        Screen screen = new InventoryScreen(minecraft.f_91074_);
        minecraft.m_91152_(screen);
        for (int tick = 0; tick < 3; tick++) {
            server.m_8119_();
            minecraft.m_91398_();
        }

        GuiGraphics frame = new GuiGraphics();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, frame, 0, 0, 0f));
        screen.m_88315_(frame, 0, 0, 0f);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, frame, 0, 0, 0f));
        System.out.println("Frame drawn beside the inventory screen:");
        frame.drawn.stream().filter(d -> !d.kind().equals("fill"))
                .forEach(d -> System.out.println("  " + d.kind() + " at " + d.x() + "," + d.y() + ": " + d.text()
                        + (d.stack().m_41619_() ? "" : " (" + d.stack().m_41613_() + ")")));

        GuiGraphics.Drawn first = frame.drawn.stream().filter(d -> d.kind().equals("item")).findFirst().orElseThrow();
        int x = first.x() + 8;
        int y = first.y() + 8;
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, 0))) {
            screen.m_6375_(x, y, 0);
        }
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, 0))) {
            screen.m_6348_(x, y, 0);
        }
        System.out.println("Clicked the first panel slot at " + x + "," + y);
        System.out.println("Client carried stack: " + minecraft.f_91074_.f_36096_.m_142621_());
        System.out.println("Server carried stack: " + server.f_36096_.m_142621_());
        System.out.println("Backpack slot 0 now: " + contents.getStackInSlot(0));
    }
}
