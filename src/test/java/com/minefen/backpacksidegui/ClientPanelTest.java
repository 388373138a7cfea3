/*
 * Drives the side panel the way a player would. Each test puts a backpack on the server player,
 * opens the inventory, and then alternates rendered frames with mouse, key and scroll events
 * posted through TestSupport. Frames are checked through the recorded draw calls: items, texts and
 * the fills that mark slots. Most click positions are read back from a frame. Assertions check
 * both ends: the cursors and backpack contents the panel's packets changed, and the screen's
 * received list for any input that got past the panel.
 */
package com.minefen.backpacksidegui;

import static com.minefen.backpacksidegui.TestSupport.APPLE;
import static com.minefen.backpacksidegui.TestSupport.DIAMOND;
import static com.minefen.backpacksidegui.TestSupport.DIRT;
import static com.minefen.backpacksidegui.TestSupport.STONE;
import static com.minefen.backpacksidegui.TestSupport.SWORD;
import static com.minefen.backpacksidegui.TestSupport.backpack;
import static com.minefen.backpacksidegui.TestSupport.contents;
import static com.minefen.backpacksidegui.TestSupport.describe;
import static com.minefen.backpacksidegui.TestSupport.items;
import static com.minefen.backpacksidegui.TestSupport.slot;
import static com.minefen.backpacksidegui.TestSupport.stack;
import static com.minefen.backpacksidegui.TestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems;
import org.junit.jupiter.api.Test;

/** The panel on screen: events into SideBackpackClient, packets to the real server code, and the next frame. */
class ClientPanelTest {
    /**
     * A fresh level, server player and wired client for this test instance; only the statics in
     * TestSupport and the shared Minecraft object outlive it.
     */
    private final TestSupport game = new TestSupport();

    /**
     * Stores the backpack at index 0 on the server player before the screen opens, so
     * openInventory's first tick already has a backpack to sync.
     */
    private InventoryScreen openWith(ItemStack backpack) {
        game.server.m_150109_().m_6836_(0, backpack);
        return game.openInventory();
    }

    /**
     * Draw calls of kind text, in drawing order; tests index into this list, where 0 is the
     * backpack name and 1 the sort-mode label.
     */
    private static List<String> texts(GuiGraphics graphics) {
        return graphics.drawn.stream().filter(d -> d.kind().equals("text")).map(GuiGraphics.Drawn::text).toList();
    }

    /**
     * Counts fills tagged ff373737, the same filter TestSupport.slot uses, so this is the number
     * of slots drawn: 27 for a plain backpack, more while a utility tab is open.
     */
    private static long slotCount(GuiGraphics graphics) {
        return graphics.drawn.stream().filter(d -> d.kind().equals("fill") && d.text().equals("ff373737")).count();
    }

    @Test
    void panelShowsItemsCountsTabsAndTooltipOnlyBesideContainerScreensWithABackpack() {
        game.openInventory();
        // With no backpack on the player, the panel draws nothing at all.
        assertTrue(game.frame(0, 0).drawn.isEmpty());

        // The backpack arrives after the screen is open, so only later ticks can sync it; 20 ticks
        // are run for that.
        game.server.m_150109_().m_6836_(0, backpack(List.of(stack(STONE, 200), stack(APPLE, 1), stack(DIAMOND, 5)),
                ModItems.STACK_UPGRADE_TIER_1, ModItems.CRAFTING_UPGRADE, ModItems.ANVIL_UPGRADE));
        game.tick(20);
        GuiGraphics frame = game.frame(0, 0);
        // 200 Stone is possible because the stack upgrade raises the slot limit; items are listed
        // in slot order.
        assertEquals(List.of("200 Stone", "1 Apple", "5 Diamond"), items(frame));
        List<String> texts = texts(frame);
        // Index 1, the sort label, is skipped. C and A are the crafting and anvil tabs. Only
        // counts above one get a number drawn, so 1 Apple adds no text.
        assertEquals(List.of("Backpack", "C", "A", "200", "5"), List.of(texts.get(0), texts.get(2), texts.get(3), texts.get(4), texts.get(5)));
        // A basic backpack shows all 27 slots, even though only three of them hold items.
        assertEquals(27, slotCount(frame));
        int[] stone = slot(frame, 0);
        // Rendering with the mouse on slot 0's centre adds a tooltip draw that names the item.
        assertTrue(game.frame(stone[0], stone[1]).drawn.stream().anyMatch(d -> d.kind().equals("tooltip") && d.text().equals("Stone")));

        // After switching to a plain screen with no slots, the next frame has no panel.
        game.minecraft.m_91152_(new Screen(Component.m_237113_("Options")) {
        });
        assertTrue(game.frame(0, 0).drawn.isEmpty());
    }

    @Test
    void clickOnADrawnSlotMovesTheStackToTheCursorOnBothSides() {
        InventoryScreen screen = openWith(backpack(List.of(stack(STONE, 10))));
        // A press and release over a panel slot picks up the whole stack. Both cursors hold it, so
        // the click reached the server and its result came back to the client.
        game.click(slot(game.frame(0, 0), 0), 0);
        assertEquals("10 Stone", describe(game.client.f_36096_.m_142621_()));
        assertEquals("10 Stone", describe(game.server.f_36096_.m_142621_()));
        assertTrue(items(game.frame(0, 0)).isEmpty());
        // The inventory screen beneath never saw the click.
        assertTrue(screen.received.isEmpty());
    }

    @Test
    void dragSendsTheSlotsInOrderSplittingEvenlyOrOneEach() {
        ItemStack backpack = backpack(List.of(stack(STONE, 9), stack(DIRT, 2)));
        openWith(backpack);
        // Slot positions are read once from this first frame, and the later clicks reuse them.
        GuiGraphics frame = game.frame(0, 0);
        // With 9 Stone on the cursor, a left-button press, drag and release across slots 2, 3 and
        // 4 splits it 9 / 3 = 3 each.
        game.click(slot(frame, 0), 0);
        game.press(slot(frame, 2), 0);
        game.drag(slot(frame, 3), 0);
        game.drag(slot(frame, 4), 0);
        game.release(slot(frame, 4), 0);

        // 2 Dirt are picked up, then a right-button sweep over 7, 5 and 6 in that order drops one
        // per slot, so 7 and 5 get one each and the cursor is empty before 6.
        game.click(slot(frame, 1), 0);
        game.press(slot(frame, 7), 1);
        game.drag(slot(frame, 5), 1);
        game.drag(slot(frame, 6), 1);
        game.release(slot(frame, 6), 1);
        // Drawn in slot order: slots 2, 3 and 4 with Stone, then 5 and 7 with Dirt.
        assertEquals(List.of("3 Stone", "3 Stone", "3 Stone", "1 Dirt", "1 Dirt"), items(game.frame(0, 0)));
        assertEquals("1 Dirt", describe(contents(backpack).getStackInSlot(7)));
        assertTrue(contents(backpack).getStackInSlot(6).m_41619_());
    }

    @Test
    void shiftClickAndMenuDoubleClickMoveBetweenPanelAndInventory() {
        ItemStack backpack = backpack(List.of(stack(STONE, 5)));
        // Extra stacks at server inventory indices 9 and 10, which the two screen positions below
        // are clicked on.
        game.server.m_150109_().m_6836_(9, stack(DIRT, 3));
        game.server.m_150109_().m_6836_(10, stack(APPLE, 4));
        InventoryScreen screen = openWith(backpack);
        // Screen-space points on the inventory screen, the second 18 pixels to the right of the
        // first.
        int[] dirtSlot = {screen.getGuiLeft() + 16, screen.getGuiTop() + 92};
        int[] appleSlot = {dirtSlot[0] + 18, dirtSlot[1]};

        // Key 340 is held only for these two clicks; the finally block clears it so the later
        // clicks are plain ones.
        InputConstants.HELD_KEYS.add(340);
        try {
            game.click(slot(game.frame(0, 0), 0), 0);
            game.click(dirtSlot, 0);
        } finally {
            InputConstants.HELD_KEYS.clear();
        }
        // The Stone went to inventory index 1, the first free one, since index 0 holds the
        // backpack itself.
        assertEquals("5 Stone", describe(game.client.m_150109_().m_8020_(1)));
        assertEquals("3 Dirt", describe(contents(backpack).getStackInSlot(0)));

        // Two quick clicks on the apples: exactly one of them reaches the screen as a click, and
        // the pair ends with the apples in backpack slot 1, the first free slot.
        game.click(appleSlot, 0);
        game.click(appleSlot, 0);
        assertEquals("4 Apple", describe(contents(backpack).getStackInSlot(1)));
        assertEquals(List.of("click " + appleSlot[0] + " " + appleSlot[1] + " 0"),
                screen.received.stream().filter(input -> input.startsWith("click")).toList());
    }

    @Test
    void sortButtonSendsTheNextModeAndTheNextFrameIsReordered() {
        openWith(backpack(List.of(stack(APPLE, 3), stack(STONE, 40), stack(DIAMOND, 9))));
        GuiGraphics frame = game.frame(0, 0);
        // The label names the mode the next click applies; clicking it cycles through the modes
        // until it reads Count.
        while (!texts(frame).get(1).equals("Count")) {
            game.click(text(frame, texts(frame).get(1)), 0);
            frame = game.frame(0, 0);
        }
        // Clicking Count sorts by descending count: 40, 9, 3.
        game.click(text(frame, "Count"), 0);
        GuiGraphics byCount = game.frame(0, 0);
        assertEquals(List.of("40 Stone", "9 Diamond", "3 Apple"), items(byCount));
        // The label now reads Tag. Sorting by tag puts Diamond (c:gems) before Stone (c:stones)
        // before Apple (minecraft:fruits).
        game.click(text(byCount, "Tag"), 0);
        assertEquals(List.of("9 Diamond", "40 Stone", "3 Apple"), items(game.frame(0, 0)));
    }

    @Test
    void craftingTabOpensItsGridWhereAClickPlacesTheCarriedStackAndClosesAgain() {
        ItemStack backpack = backpack(List.of(stack(DIRT, 5)), ModItems.CRAFTING_UPGRADE);
        openWith(backpack);
        GuiGraphics frame = game.frame(0, 0);
        game.click(text(frame, "C"), 0);
        GuiGraphics open = game.frame(0, 0);
        // Opening the crafting tab adds ten slots after the panel's 27, so slot index 27 is the
        // first slot of the grid.
        assertEquals(37, slotCount(open));

        // Picks the 5 Dirt up from panel slot 0 and puts them down in the first grid slot.
        game.click(slot(open, 0), 0);
        game.click(slot(open, 27), 0);
        GuiGraphics placed = game.frame(0, 0);
        assertEquals(List.of("5 Dirt"), items(placed));
        // The only item drawn sits 8 pixels left of slot 27's centre, inside that grid slot, not
        // back in the panel.
        assertEquals(slot(placed, 27)[0] - 8, placed.drawn.stream().filter(d -> d.kind().equals("item")).findFirst().orElseThrow().x());
        assertTrue(game.client.f_36096_.m_142621_().m_41619_());

        // Clicking C again closes the grid, and the slot count returns to 27.
        game.click(text(placed, "C"), 0);
        assertEquals(27, slotCount(game.frame(0, 0)));
    }

    @Test
    void anvilNameFieldTakesTypingAndKeepsKeysFromTheScreenUntilEscape() {
        InventoryScreen screen = openWith(backpack(List.of(stack(SWORD, 1)), ModItems.ANVIL_UPGRADE));
        game.click(text(game.frame(0, 0), "A"), 0);
        GuiGraphics anvil = game.frame(0, 0);
        // Moves the sword from panel slot 0 into the anvil's first slot, index 27.
        game.click(slot(anvil, 0), 0);
        game.click(slot(anvil, 27), 0);
        // The name field is found by its fill tagged ffa0a0a0, and a click inside it focuses it.
        GuiGraphics.Drawn field = anvil.drawn.stream().filter(d -> d.text().equals("ffa0a0a0")).findFirst().orElseThrow();
        game.click(new int[] {field.x() + 5, field.y() + 5}, 0);

        // The typed characters and the three key presses all go to the field: each key call
        // reports cancelled, and the screen stays the same.
        game.type("Hix");
        assertTrue(game.key(69));
        assertTrue(game.key(259));
        assertTrue(game.key(256));
        assertSame(screen, game.minecraft.f_91080_);
        GuiGraphics renamed = game.frame(0, 0);
        // After the keys, the typed Hix ends as the name Hi. The anvil's output is drawn after its
        // input, with a cost of 1.
        assertEquals(List.of("1 Diamond Sword", "1 Hi"), items(renamed));
        assertTrue(texts(renamed).contains("Cost: 1"));
        // None of the typing or the keys leaked to the inventory screen.
        assertTrue(screen.received.isEmpty());

        // After the last key the field no longer takes keys, so key 69 reaches the screen, and
        // f_91080_ then holds null.
        assertFalse(game.key(69));
        assertNull(game.minecraft.f_91080_);
    }

    @Test
    void wheelScrollsALargeBackpackAndASmallerOneSyncedLaterIsDrawnFromItsFirstRow() {
        // A netherite backpack holds stacks up to index 119, more than are drawn at once, so only
        // Stone at the top shows at first.
        ItemStack large = new ItemStack(ModItems.NETHERITE_BACKPACK);
        contents(large).setStackInSlot(0, stack(STONE, 1));
        contents(large).setStackInSlot(119, stack(DIAMOND, 7));
        openWith(large);
        GuiGraphics top = game.frame(0, 0);
        int[] grid = slot(top, 0);
        assertEquals(List.of("1 Stone"), items(top));
        // Each scroll over the grid is cancelled, meaning the panel took it; twenty steps down
        // bring index 119 into view and push Stone out.
        for (int i = 0; i < 20; i++) {
            assertTrue(MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(game.minecraft.f_91080_, grid[0], grid[1], -1)));
        }
        assertEquals(List.of("7 Diamond"), items(game.frame(0, 0)));

        // Swaps in a plain two-stack backpack. After the sync the panel draws from its first row
        // again, not from the scroll offset left by the larger one.
        game.server.m_150109_().m_6836_(0, backpack(List.of(stack(APPLE, 2), stack(DIRT, 3))));
        game.tick(20);
        assertEquals(List.of("2 Apple", "3 Dirt"), items(game.frame(0, 0)));
    }

    @Test
    void onlyACreativePlayersClicksPlaceTheStackCarriedOnTheClientAlone() {
        // An empty backpack with the crafting grid, so both the panel slots and the utility slots
        // are free.
        ItemStack backpack = backpack(List.of(), ModItems.CRAFTING_UPGRADE);
        openWith(backpack);
        // In creative mode, a stack put only on the client's cursor is still placed in the
        // backpack.
        game.server.m_143403_(GameType.CREATIVE);
        game.client.f_36096_.m_142503_(stack(DIAMOND, 16));
        game.click(slot(game.frame(0, 0), 0), 0);
        assertEquals("16 Diamond", describe(contents(backpack).getStackInSlot(0)));

        game.click(text(game.frame(0, 0), "C"), 0);
        game.client.f_36096_.m_142503_(stack(DIAMOND, 16));
        // The same works for a crafting-grid slot: two diamond stacks are drawn, the second inside
        // slot 27.
        game.click(slot(game.frame(0, 0), 27), 0);
        GuiGraphics crafting = game.frame(0, 0);
        assertEquals(List.of("16 Diamond", "16 Diamond"), items(crafting));
        assertEquals(slot(crafting, 27)[0] - 8, crafting.drawn.stream().filter(d -> d.kind().equals("item")).toList().get(1).x());

        // Back in survival, the client-only stack is not placed: the slot stays empty and the
        // client's cursor also ends empty.
        game.server.m_143403_(GameType.SURVIVAL);
        game.client.f_36096_.m_142503_(stack(DIAMOND, 16));
        game.click(slot(crafting, 1), 0);
        assertTrue(contents(backpack).getStackInSlot(1).m_41619_());
        assertTrue(game.client.f_36096_.m_142621_().m_41619_());
    }

    @Test
    void eventsOverThePanelNeverReachTheScreen() {
        InventoryScreen screen = openWith(backpack(List.of(stack(STONE, 1))));
        GuiGraphics frame = game.frame(0, 0);
        // Press, drag and release on the backpack name label are all swallowed by the panel, even
        // though the label is not a slot.
        int[] name = text(frame, "Backpack");
        assertTrue(game.press(name, 0));
        game.drag(name, 0);
        game.release(name, 0);
        assertTrue(screen.received.isEmpty());
        // A press at (400, 10), outside the panel, is not cancelled and is passed on to the
        // screen.
        assertFalse(game.press(new int[] {400, 10}, 0));
        assertEquals(List.of("click 400 10 0"), screen.received);
    }
}
