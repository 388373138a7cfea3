/*
 * Builds the setup the other tests share: registered items with tags, the mod loaded once when the
 * class initialises, and, per instance, a level with a server player and a client player linked to
 * it by a packet listener. Input is fed by posting a Forge screen event first and handing it to
 * the current screen only when no listener cancelled it. Output is read from the GuiGraphics draw
 * list that a frame produced, and helpers turn that list into item descriptions and click
 * positions.
 */
package com.minefen.backpacksidegui;

import com.minefen.backpacksidegui.network.ModNetwork;

import java.util.List;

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

/** The host's part for the tests: items, the mod loaded once, and per test a fresh world with one wired client. */
final class TestSupport {
    /**
     * Items register under their ids when the class loads. The tags given here are what the tag
     * sort orders by, and ANCHOR is the only item outside the minecraft namespace, which the mod
     * sort relies on.
     */
    static final Item STONE = item("minecraft:stone", new Item.Properties().tag("c:stones"));
    static final Item DIRT = item("minecraft:dirt", new Item.Properties());
    static final Item DIAMOND = item("minecraft:diamond", new Item.Properties().tag("c:gems"));
    static final Item APPLE = item("minecraft:apple", new Item.Properties().tag("minecraft:fruits"));
    static final Item ANCHOR = item("zmod:anchor", new Item.Properties());
    static final Item BUCKET = item("minecraft:bucket", new Item.Properties().m_41487_(16));
    static final Item WATER_BUCKET = item("minecraft:water_bucket", new Item.Properties().m_41487_(1).m_41495_(BUCKET));
    static final Item MUD = item("minecraft:mud", new Item.Properties());
    static final Item COAL = item("minecraft:coal", new Item.Properties());
    static final Item RAW_IRON = item("minecraft:raw_iron", new Item.Properties());
    static final Item IRON_INGOT = item("minecraft:iron_ingot", new Item.Properties());
    static final Item SWORD = item("minecraft:diamond_sword", new Item.Properties().m_41487_(1));
    static final Item TEMPLATE = item("minecraft:netherite_upgrade_smithing_template", new Item.Properties());
    static final Item NETHERITE = item("minecraft:netherite_ingot", new Item.Properties());
    static final Item NETHERITE_SWORD = item("minecraft:netherite_sword", new Item.Properties().m_41487_(1));

    static {
        // Runs once when the class initialises, before any instance exists; a reflective failure
        // is rethrown unchecked, so the class fails to initialise.
        try {
            ModList.load(BackpackSideGuiMod.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Level and players are new per instance, but the Minecraft object comes from a static
     * accessor and is shared, so the constructor resets it.
     */
    final Level level = new Level();
    final ServerPlayer server = new ServerPlayer(level);
    final LocalPlayer client;
    final Minecraft minecraft = Minecraft.m_91087_();

    TestSupport() {
        // Null goes to the same call openInventory uses to show a screen, so no screen left by an
        // earlier test stays current.
        minecraft.m_91152_(null);
        // The packet listener is given this instance's server player, linking this client to it;
        // the shared Minecraft is then pointed at the new client.
        client = new LocalPlayer(level, new ClientPacketListener(server));
        minecraft.f_91074_ = client;
    }

    /**
     * Registers under the given id and returns that same instance, so the static fields and the
     * registry hold the same objects.
     */
    private static Item item(String id, Item.Properties properties) {
        Item item = new Item(properties);
        ForgeRegistries.ITEMS.register(new ResourceLocation(id), item);
        return item;
    }

    static ItemStack stack(Item item, int count) {
        return new ItemStack(item, count);
    }

    /** A backpack holding {@code contents} from slot 0 on, with {@code upgrades} installed. */
    static ItemStack backpack(List<ItemStack> contents, Item... upgrades) {
        ItemStack backpack = new ItemStack(ModItems.BACKPACK);
        // Contents go in from slot 0 in list order, and the upgrades fill the upgrade slots from 0
        // the same way.
        for (int i = 0; i < contents.size(); i++) {
            contents(backpack).setStackInSlot(i, contents.get(i));
        }
        for (int i = 0; i < upgrades.length; i++) {
            upgrades(backpack).setStackInSlot(i, new ItemStack(upgrades[i]));
        }
        return backpack;
    }

    /**
     * orElseThrow fails with NoSuchElementException if the stack offers no backpack capability;
     * upgrades works the same way.
     */
    static IItemHandlerModifiable contents(ItemStack backpack) {
        return backpack.getCapability(CapabilityBackpackWrapper.getCapabilityInstance()).resolve().orElseThrow().getInventoryHandler();
    }

    static IItemHandlerModifiable upgrades(ItemStack backpack) {
        return backpack.getCapability(CapabilityBackpackWrapper.getCapabilityInstance()).resolve().orElseThrow().getUpgradeHandler();
    }

    /**
     * Formats a stack as "count name", e.g. "200 Stone", or as "empty"; most assertions compare
     * against these strings.
     */
    static String describe(ItemStack stack) {
        return stack.m_41619_() ? "empty" : stack.m_41613_() + " " + stack.m_41786_().getString();
    }

    /**
     * Goes through the mod's client-to-server channel, as a packet from the client would.
     */
    void send(Object packet) {
        ModNetwork.sendToServer(packet);
    }

    /**
     * Each step ticks the server player first and then the client.
     */
    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.m_8119_();
            minecraft.m_91398_();
        }
    }

    /** Opens the player's inventory screen on both sides and lets the client's first (forced) sync pass. */
    InventoryScreen openInventory() {
        // The single tick lets the server and the client run once, so the first sync reaches the
        // panel before the test draws anything.
        InventoryScreen screen = new InventoryScreen(client);
        minecraft.m_91152_(screen);
        tick(1);
        return screen;
    }

    /**
     * Posts the Pre render event, renders the screen, then posts the Post event, all into one
     * GuiGraphics whose drawn list the helpers read.
     */
    GuiGraphics frame(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        Screen screen = minecraft.f_91080_;
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY, 0f));
        screen.m_88315_(graphics, mouseX, mouseY, 0f);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, 0f));
        return graphics;
    }

    /** Item names with counts as drawn, in drawing order. */
    static List<String> items(GuiGraphics graphics) {
        return graphics.drawn.stream().filter(d -> d.kind().equals("item")).map(d -> describe(d.stack())).toList();
    }

    /** The centre of the n-th slot the panel drew (panel slots first, then the open utility's). */
    static int[] slot(GuiGraphics graphics, int n) {
        // Slots are the fills tagged ff373737, taken in drawing order.
        GuiGraphics.Drawn drawn = graphics.drawn.stream()
                .filter(d -> d.kind().equals("fill") && d.text().equals("ff373737")).toList().get(n);
        return new int[] {drawn.x() + 9, drawn.y() + 9};
    }

    /** The centre of the first drawn text equal to {@code text}. */
    static int[] text(GuiGraphics graphics, String text) {
        GuiGraphics.Drawn drawn = graphics.drawn.stream().filter(d -> d.kind().equals("text") && d.text().equals(text))
                .findFirst().orElseThrow();
        // Offsets the text's drawn position by 2 on each axis.
        return new int[] {drawn.x() + 2, drawn.y() + 2};
    }

    /**
     * Returns whether a listener cancelled the press; the screen receives the press only when none
     * did.
     */
    boolean press(int[] at, int button) {
        Screen screen = minecraft.f_91080_;
        boolean cancelled = MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, at[0], at[1], button));
        if (!cancelled) {
            screen.m_6375_(at[0], at[1], button);
        }
        return cancelled;
    }

    /**
     * Drag and release follow the same rule but report nothing; both drag deltas are passed as 0.
     */
    void drag(int[] at, int button) {
        Screen screen = minecraft.f_91080_;
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(screen, at[0], at[1], button, 0, 0))) {
            screen.m_7979_(at[0], at[1], button, 0, 0);
        }
    }

    void release(int[] at, int button) {
        Screen screen = minecraft.f_91080_;
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, at[0], at[1], button))) {
            screen.m_6348_(at[0], at[1], button);
        }
    }

    /**
     * A press and a release at the same point, with no drag events between them.
     */
    void click(int[] at, int button) {
        press(at, button);
        release(at, button);
    }

    /**
     * Passes 0 for the two remaining arguments, and returns whether the key was cancelled before
     * reaching the screen.
     */
    boolean key(int keyCode) {
        Screen screen = minecraft.f_91080_;
        boolean cancelled = MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, keyCode, 0, 0));
        if (!cancelled) {
            screen.m_7933_(keyCode, 0, 0);
        }
        return cancelled;
    }

    /**
     * Characters are posted one at a time, and each reaches the screen only if no listener
     * cancelled it.
     */
    void type(String text) {
        Screen screen = minecraft.f_91080_;
        for (char c : text.toCharArray()) {
            if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.CharacterTyped.Pre(screen, c, 0))) {
                screen.m_5534_(c, 0);
            }
        }
    }
}
