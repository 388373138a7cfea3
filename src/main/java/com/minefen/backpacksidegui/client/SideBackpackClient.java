/*
 * All state lives in static fields shared by the event handlers. Server syncs replace panel and
 * utility, and the client tick asks for those syncs. The render-pre handler rebuilds the layout
 * every frame, and drawing and every hit test read from it; a null layout means no panel on the
 * current screen. Mouse handlers cancel Forge screen events that land on the panel, and press,
 * drag and release share drag state, so a press made with a stack carried is only sent on release.
 * JEI transfer clicks are held while a prefetch goes out, and retryJeiTransfer replays them when
 * the server answers.
 */
package com.minefen.backpacksidegui.client;

import com.minefen.backpacksidegui.compat.JeiReflectionCompat;
import com.minefen.backpacksidegui.network.JeiPrefetchPacket;
import com.minefen.backpacksidegui.network.ModNetwork;
import com.minefen.backpacksidegui.network.OpenUtilityPacket;
import com.minefen.backpacksidegui.network.PanelClickPacket;
import com.minefen.backpacksidegui.network.PanelSyncPacket;
import com.minefen.backpacksidegui.network.QuickTransferPacket;
import com.minefen.backpacksidegui.network.SortPanelPacket;
import com.minefen.backpacksidegui.network.SyncRequestPacket;
import com.minefen.backpacksidegui.network.UtilityClickPacket;
import com.minefen.backpacksidegui.network.UtilityRenamePacket;
import com.minefen.backpacksidegui.network.UtilitySyncPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;

/**
 * Client side of the panel: keeps what the server last synced, lays out and draws the panel beside (left of)
 * any container screen, and turns the player's gestures on it into the mod's packets.
 */
public final class SideBackpackClient {
    /**
     * Pixel side of one slot square, and also the step between neighbouring slots in the grid,
     * utility and menu hit tests.
     */
    private static final int SLOT_SIZE = 18;
    private static final int PADDING = 4;
    private static final int SCREEN_GAP = 4;
    /**
     * GRID_TOP and TAB_TOP are offsets from the panel's top edge: the title sits at PADDING, the
     * tabs at 14 and the slot grid from 28.
     */
    private static final int GRID_TOP = 28;
    private static final int TAB_TOP = 14;
    private static final int TAB_WIDTH = 18;
    /**
     * Pixels reserved under the grid while a utility is open; layOut subtracts them when fitting
     * rows.
     */
    private static final int UTILITY_HEIGHT = 58;
    private static final int NAME_FIELD_WIDTH = 100;
    private static final int MAX_COLUMNS = 9;
    /**
     * Longest anvil name that onCharacterTypedPre accepts.
     */
    private static final int MAX_ANVIL_NAME = 50;

    /**
     * Two left clicks on the same target closer together than this count as a double click in
     * isDoubleClick.
     */
    private static final long DOUBLE_CLICK_MS = 250L;
    /**
     * Client ticks between periodic unforced panel sync requests (20) and utility sync requests
     * (5) in onClientTick.
     */
    private static final int SYNC_INTERVAL_TICKS = 20;
    private static final int UTILITY_SYNC_INTERVAL_TICKS = 5;

    /**
     * Key codes compared in onKeyPressedPre: Escape and Backspace edit the anvil name, while R and
     * U open JEI recipes or uses.
     */
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_R = 82;
    private static final int KEY_U = 85;

    /**
     * Indexed by sortMode; the label shown is the mode that the next sort click sends.
     */
    private static final String[] SORT_LABELS = {"Count", "Tag", "Name", "Mod"};
    /**
     * Tab labels indexed by utility type; the array's length bounds the type loops in drawing and
     * in tabAt.
     */
    private static final String[] UTILITY_LABELS = {"C", "F", "A", "S"};

    /**
     * Areas for ClickTarget and for drags, so a double click only matches a second click in the
     * same area and at the same index.
     */
    private static final int AREA_PANEL = 0;
    private static final int AREA_UTILITY = 1;
    private static final int AREA_MENU = 2;

    /**
     * Starts as the empty packet, so reads of panel need no null check before the first sync.
     */
    private static PanelSyncPacket panel = PanelSyncPacket.empty();
    /**
     * Null until a utility sync for the open type arrives, and again after closeUtility; readers
     * check for null.
     */
    private static UtilitySyncPacket utility;
    /**
     * Open utility type, or -1 when none is open.
     */
    private static int openUtility = -1;
    private static int sortMode;
    /**
     * Index of the first grid row shown; layOut and the scroll handler clamp it to the rows that
     * exist.
     */
    private static int scrollRow;
    /**
     * Local copy of the anvil name being edited; server syncs overwrite it only while the field is
     * unfocused.
     */
    private static String anvilName = "";
    private static boolean nameFocused;

    /**
     * Last container screen seen by the tick handler; a different screen triggers a forced sync.
     */
    private static Screen trackedScreen;
    private static int ticksSinceSync;
    private static int ticksSinceUtilitySync;

    /**
     * Rebuilt every frame in onScreenRenderPre and cleared on close; null when no panel is shown.
     */
    private static Layout layout;
    private static int mouseX;
    private static int mouseY;

    /**
     * Panel or utility slots crossed during the current drag, in order and without repeats;
     * dragButton is -1 when no drag is active.
     */
    private static final List<Integer> dragSlots = new ArrayList<>();
    private static int dragButton = -1;
    private static boolean dragOnUtility;
    /**
     * Previous click target and its time, used for double-click detection.
     */
    private static ClickTarget lastClick;
    private static long lastClickMs;
    /**
     * JEI click waiting for the server's prefetch; null when none is pending.
     */
    private static HeldClick heldClick;

    private SideBackpackClient() {
    }

    /**
     * Absolute screen coordinates of the panel box, its slot grid and the utility area, plus the
     * column and visible-row counts that the hit tests use.
     */
    private record Layout(AbstractContainerScreen<?> screen, int x, int y, int width, int height, int columns,
                          int visibleRows, int gridX, int gridY, int utilityX, int utilityY) {
    }

    private record ClickTarget(int area, int index) {
    }

    /**
     * Screen and position of a cancelled JEI click, kept so it can be replayed on that same
     * screen.
     */
    private record HeldClick(Screen screen, double x, double y, int button) {
    }

    // ---- state from the server ----

    public static void receiveSync(PanelSyncPacket packet) {
        panel = packet;
        // A sync that lacks the open utility's upgrade closes that utility, so no content stays
        // shown for a removed upgrade.
        if (openUtility >= 0 && !hasUpgrade(openUtility)) {
            closeUtility();
        }
    }

    public static void receiveUtilitySync(UtilitySyncPacket packet) {
        // Syncs for another type are dropped, such as a late answer for a utility that was closed
        // or switched away from.
        if (packet.utilityType() != openUtility) {
            return;
        }
        utility = packet;
        // Keeps the player's unsent edits from being replaced while typing.
        if (!nameFocused) {
            anvilName = packet.anvilName();
        }
    }

    public static void receiveCursorSync(ItemStack carried) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.f_36096_.m_142503_(carried);
        }
    }

    /** The server pulled the ingredients into the inventory: replay the held JEI click once, unheld. */
    public static void retryJeiTransfer() {
        HeldClick held = heldClick;
        // Cleared first, so each held click is replayed at most once.
        heldClick = null;
        // Replays only when that same screen is still open; otherwise the held click is simply
        // dropped.
        if (held != null && Minecraft.m_91087_().f_91080_ == held.screen()) {
            held.screen().m_6375_(held.x(), held.y(), held.button());
        }
    }

    // ---- ticks ----

    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !(minecraft.f_91080_ instanceof AbstractContainerScreen<?> screen)) {
            return;
        }
        // A newly opened container screen asks for a forced sync right away. After that, an
        // unforced request goes out each time the counter reaches SYNC_INTERVAL_TICKS, which is
        // every 20th tick on the same screen.
        if (screen != trackedScreen) {
            trackedScreen = screen;
            ticksSinceSync = 0;
            ModNetwork.sendToServer(new SyncRequestPacket(true));
        } else if (++ticksSinceSync >= SYNC_INTERVAL_TICKS) {
            ticksSinceSync = 0;
            ModNetwork.sendToServer(new SyncRequestPacket(false));
        }
        // Short-circuiting means the counter only advances while a utility is open and the panel
        // is available. At 5 ticks a request-sync click goes out, with slot -1, no slots and an
        // empty stack.
        if (openUtility >= 0 && panel.available() && ++ticksSinceUtilitySync >= UTILITY_SYNC_INTERVAL_TICKS) {
            ticksSinceUtilitySync = 0;
            ModNetwork.sendToServer(new UtilityClickPacket(panel.backpackSlot(), openUtility, -1, 0,
                    UtilityClickPacket.ACTION_REQUEST_SYNC, List.of(), ItemStack.f_41583_));
        }
    }

    // ---- drawing ----

    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        mouseX = event.getMouseX();
        mouseY = event.getMouseY();
        // Recomputed before every frame, so it follows resizes, slot count changes and opening a
        // utility. It is null unless the screen is a container screen and the panel is available.
        layout = event.getScreen() instanceof AbstractContainerScreen<?> screen && panel.available() ? layOut(screen) : null;
    }

    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        // Draws only over the screen that the layout was computed for.
        if (layout == null || layout.screen() != event.getScreen()) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        Font font = Minecraft.m_91087_().f_91062_;
        Layout l = layout;
        graphics.m_280509_(l.x(), l.y(), l.x() + l.width(), l.y() + l.height(), 0xD0101010);
        graphics.m_280488_(font, panel.displayName(), l.x() + PADDING, l.y() + PADDING, 0xFFFFFF);
        // The sort button sits at the panel's top right, sized to its label plus 4 pixels.
        int[] sort = sortButton();
        graphics.m_280509_(sort[0], sort[1], sort[0] + sort[2], sort[1] + sort[3], 0xFF555555);
        graphics.m_280488_(font, SORT_LABELS[sortMode], sort[0] + 2, sort[1] + 1, 0xFFFFFF);

        // tab advances only for installed upgrades, so tabs pack leftwards without gaps. tabAt
        // walks the types the same way, and the two must stay in step for clicks to match what is
        // drawn.
        for (int type = 0, tab = 0; type < UTILITY_LABELS.length; type++) {
            if (hasUpgrade(type)) {
                int tabX = tabLeft(tab++);
                graphics.m_280509_(tabX, l.y() + TAB_TOP, tabX + TAB_WIDTH, l.y() + TAB_TOP + 12,
                        type == openUtility ? 0xFF8B8B8B : 0xFF3C3C3C);
                graphics.m_280488_(font, UTILITY_LABELS[type], tabX + 6, l.y() + TAB_TOP + 2, 0xFFFFFF);
            }
        }

        // Slots scrolled out of view get a null position and are skipped.
        for (int slot = 0; slot < panel.slotCount(); slot++) {
            int[] pos = panelSlotPosition(slot);
            if (pos != null) {
                drawSlot(graphics, font, pos[0], pos[1], panelStack(slot));
            }
        }

        if (openUtility >= 0) {
            drawUtility(graphics, font);
        }

        // The tooltip is drawn last, so it lies over the panel and the utility.
        ItemStack hovered = hoveredStack(mouseX, mouseY);
        if (!hovered.m_41619_()) {
            graphics.m_280153_(font, hovered, mouseX, mouseY);
        }
    }

    private static void drawUtility(GuiGraphics graphics, Font font) {
        int x = layout.utilityX();
        int y = layout.utilityY();
        // Slots are drawn even before the first utility sync; utilityStack then gives empty
        // stacks.
        for (int slot = 0; slot < utilitySlotCount(); slot++) {
            int[] pos = utilitySlotOffset(slot);
            drawSlot(graphics, font, x + pos[0], y + pos[1], utilityStack(slot));
        }
        if (utility == null) {
            return;
        }
        if (openUtility == OpenUtilityPacket.TYPE_FURNACE) {
            // The lit bar is 0 to 14 pixels high and grows upward. Lit time 100 of duration 200
            // gives 14 * 100 / 200 = 7; a duration of 0 or less gives 0.
            int lit = utility.furnaceLitDuration() <= 0 ? 0 : 14 * utility.furnaceLitTime() / utility.furnaceLitDuration();
            graphics.m_280509_(x + 2, y + SLOT_SIZE + 16 - lit, x + 16, y + SLOT_SIZE + 16, 0xFFFF8000);
            // The progress arrow is 0 to 24 pixels wide, so 100 of 200 gives 12. Math.max keeps a
            // total of 0 from dividing by zero.
            int progress = 24 * utility.furnaceCookProgress() / Math.max(1, utility.furnaceCookTotal());
            graphics.m_280509_(x + 22, y + SLOT_SIZE + 5, x + 22 + progress, y + SLOT_SIZE + 13, 0xFFFFFFFF);
        } else if (openUtility == OpenUtilityPacket.TYPE_ANVIL) {
            // The name field covers the top 12 pixels of the utility area, which is why the anvil
            // slots sit 16 pixels lower; a trailing underscore marks focus.
            graphics.m_280509_(x, y, x + NAME_FIELD_WIDTH, y + 12, nameFocused ? 0xFFFFFFA0 : 0xFFA0A0A0);
            graphics.m_280488_(font, anvilName + (nameFocused ? "_" : ""), x + 2, y + 2, 0xFF000000);
            // The cost line goes under the slots: 16 for the field, plus one slot, plus 4.
            if (utility.anvilCost() > 0) {
                graphics.m_280488_(font, "Cost: " + utility.anvilCost(), x, y + 16 + SLOT_SIZE + 4, 0xFF80FF20);
            }
        }
    }

    private static void drawSlot(GuiGraphics graphics, Font font, int x, int y, ItemStack stack) {
        graphics.m_280509_(x, y, x + SLOT_SIZE, y + SLOT_SIZE, 0xFF373737);
        if (stack.m_41619_()) {
            return;
        }
        graphics.m_280480_(stack, x + 1, y + 1);
        // Counts are drawn only above 1, right-aligned to the slot's edge by measuring the text
        // width.
        if (stack.m_41613_() > 1) {
            String count = shortCount(stack.m_41613_());
            graphics.m_280488_(font, count, x + SLOT_SIZE - 1 - font.m_92895_(count), y + 9, 0xFFFFFF);
        }
    }

    private static String shortCount(int count) {
        // Integer division truncates: 999 stays 999, 1500 becomes 1k and 2500000 becomes 2M.
        if (count < 1000) {
            return Integer.toString(count);
        }
        return count < 1_000_000 ? count / 1000 + "k" : count / 1_000_000 + "M";
    }

    // ---- layout ----

    private static Layout layOut(AbstractContainerScreen<?> screen) {
        // Columns fill the space left of the screen, from 1 to 9. For example, guiLeft 100 gives
        // (100 - 4 - 8) / 18 = 4 columns, width 4 * 18 + 8 = 80 and x = 100 - 4 - 80 = 16.
        int columns = Math.max(1, Math.min(MAX_COLUMNS, (screen.getGuiLeft() - SCREEN_GAP - 2 * PADDING) / SLOT_SIZE));
        int width = columns * SLOT_SIZE + 2 * PADDING;
        int x = screen.getGuiLeft() - SCREEN_GAP - width;
        int y = screen.getGuiTop();
        // Ceiling division: 27 slots in 4 columns give 7 rows, and even 0 slots give 1 row.
        int rows = Math.max(1, (panel.slotCount() + columns - 1) / columns);
        int utilityHeight = openUtility >= 0 ? UTILITY_HEIGHT : 0;
        // Rows that fit between the grid top and the f_96544_ value, after reserving the utility
        // area and padding; at least 1 and at most all rows.
        int visibleRows = Math.max(1, Math.min(rows, (screen.f_96544_ - y - GRID_TOP - utilityHeight - PADDING) / SLOT_SIZE));
        // Clamps a stale scroll offset, such as after slots shrink or the utility opens, so the
        // last visible row is never past the end.
        scrollRow = Math.max(0, Math.min(scrollRow, rows - visibleRows));
        int gridY = y + GRID_TOP;
        // The utility area starts right under the visible rows, and the panel height ends
        // UTILITY_HEIGHT below it, or at it when no utility is open.
        int utilityY = gridY + visibleRows * SLOT_SIZE + PADDING;
        return new Layout(screen, x, y, width, utilityY - y + utilityHeight, columns, visibleRows,
                x + PADDING, gridY, x + PADDING, utilityY);
    }

    private static int totalRows() {
        // Falls back to 9 columns when there is no layout.
        int columns = layout == null ? MAX_COLUMNS : layout.columns();
        return Math.max(1, (panel.slotCount() + columns - 1) / columns);
    }

    private static int[] sortButton() {
        int width = Minecraft.m_91087_().f_91062_.m_92895_(SORT_LABELS[sortMode]) + 4;
        return new int[] {layout.x() + layout.width() - PADDING - width, layout.y() + 2, width, 11};
    }

    /** One tab per installed upgrade, left to right. */
    private static int tabLeft(int tab) {
        return layout.x() + PADDING + tab * (TAB_WIDTH + 2);
    }

    private static int[] panelSlotPosition(int slot) {
        // Rows are counted from the scroll position. Slot 13 in 4 columns with scrollRow 1 is row
        // 3 - 1 = 2, at column 1; rows outside the visible window give null.
        int row = slot / layout.columns() - scrollRow;
        if (row < 0 || row >= layout.visibleRows()) {
            return null;
        }
        return new int[] {layout.gridX() + slot % layout.columns() * SLOT_SIZE, layout.gridY() + row * SLOT_SIZE};
    }

    private static int utilitySlotCount() {
        // Crafting has a 3x3 grid plus a result and smithing has 3 inputs plus a result; every
        // other type, furnace and anvil included, has 3 slots.
        return switch (openUtility) {
            case OpenUtilityPacket.TYPE_CRAFTING -> 10;
            case OpenUtilityPacket.TYPE_SMITHING -> 4;
            default -> 3;
        };
    }

    /** Crafting 3x3 + result 9; furnace input 0, fuel 1, result 2; anvil 0, 1, result 2 under its name field; smithing 0-2 + result 3. */
    private static int[] utilitySlotOffset(int slot) {
        return switch (openUtility) {
            // For example, crafting slot 5 sits at (36, 18), and the result at (72, 18) lines up
            // with the middle row.
            case OpenUtilityPacket.TYPE_CRAFTING -> slot == 9 ? new int[] {4 * SLOT_SIZE, SLOT_SIZE}
                    : new int[] {slot % 3 * SLOT_SIZE, slot / 3 * SLOT_SIZE};
            // Furnace input sits at (0, 0) and fuel at (0, 36), leaving the gap where the lit bar
            // is drawn.
            case OpenUtilityPacket.TYPE_FURNACE -> slot == 2 ? new int[] {4 * SLOT_SIZE, SLOT_SIZE} : new int[] {0, slot * 2 * SLOT_SIZE};
            case OpenUtilityPacket.TYPE_ANVIL -> new int[] {slot * 2 * SLOT_SIZE, 16};
            // Any other type is laid out in one row, with slot 3 pushed to x 72 like the other
            // results.
            default -> new int[] {slot == 3 ? 4 * SLOT_SIZE : slot * SLOT_SIZE, 0};
        };
    }

    private static ItemStack panelStack(int slot) {
        // Indices beyond the synced item list read as empty.
        return slot < panel.items().size() ? panel.items().get(slot) : ItemStack.f_41583_;
    }

    private static ItemStack utilityStack(int slot) {
        // Also accepts -1 from utilitySlotAt and a missing sync, both of which give an empty
        // stack.
        return utility != null && slot >= 0 && slot < utility.items().size() ? utility.items().get(slot) : ItemStack.f_41583_;
    }

    private static boolean hasUpgrade(int type) {
        return switch (type) {
            case OpenUtilityPacket.TYPE_CRAFTING -> panel.craftingUpgrade();
            case OpenUtilityPacket.TYPE_FURNACE -> panel.furnaceUpgrade();
            case OpenUtilityPacket.TYPE_ANVIL -> panel.anvilUpgrade();
            case OpenUtilityPacket.TYPE_SMITHING -> panel.smithingUpgrade();
            // Unknown types, including -1, count as not installed.
            default -> false;
        };
    }

    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        // Half-open bounds: the right and bottom edges belong to the next cell.
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    private static boolean overPanel(double x, double y) {
        return layout != null && inside(x, y, layout.x(), layout.y(), layout.width(), layout.height());
    }

    private static int panelSlotAt(double x, double y) {
        // Linear scan in which off-screen slots are skipped through their null position.
        for (int slot = 0; slot < panel.slotCount(); slot++) {
            int[] pos = panelSlotPosition(slot);
            if (pos != null && inside(x, y, pos[0], pos[1], SLOT_SIZE, SLOT_SIZE)) {
                return slot;
            }
        }
        return -1;
    }

    private static int utilitySlotAt(double x, double y) {
        // The openUtility test in the loop condition makes this return -1 when no utility is open.
        for (int slot = 0; openUtility >= 0 && slot < utilitySlotCount(); slot++) {
            int[] pos = utilitySlotOffset(slot);
            if (inside(x, y, layout.utilityX() + pos[0], layout.utilityY() + pos[1], SLOT_SIZE, SLOT_SIZE)) {
                return slot;
            }
        }
        return -1;
    }

    private static int tabAt(double x, double y) {
        for (int type = 0, tab = 0; type < UTILITY_LABELS.length; type++) {
            if (hasUpgrade(type) && inside(x, y, tabLeft(tab++), layout.y() + TAB_TOP, TAB_WIDTH, 12)) {
                return type;
            }
        }
        return -1;
    }

    private static ItemStack hoveredStack(double x, double y) {
        if (layout == null) {
            return ItemStack.f_41583_;
        }
        int slot = panelSlotAt(x, y);
        // Panel slots are checked first; on a miss the lookup falls to the utility slots, where -1
        // yields an empty stack.
        return slot >= 0 ? panelStack(slot) : utilityStack(utilitySlotAt(x, y));
    }

    private static Slot menuSlotAt(AbstractContainerScreen<?> screen, double x, double y) {
        for (Slot slot : screen.m_6262_().f_38839_) {
            // The hit box starts one pixel up and left of the slot's f_40220_/f_40221_ offset and
            // spans 18 pixels.
            if (inside(x, y, screen.getGuiLeft() + slot.f_40220_ - 1, screen.getGuiTop() + slot.f_40221_ - 1, SLOT_SIZE, SLOT_SIZE)) {
                return slot;
            }
        }
        return null;
    }

    // ---- input ----

    public static void onMousePressedPre(ScreenEvent.MouseButtonPressed.Pre event) {
        double x = event.getMouseX();
        double y = event.getMouseY();
        // This test comes before the layout check, so it works on screens that have no panel
        // layout.
        if (JeiReflectionCompat.isJeiRecipesScreen(event.getScreen())) {
            holdJeiTransferClick(event);
            return;
        }
        if (layout == null || layout.screen() != event.getScreen()) {
            return;
        }
        // Clicks off the panel drop anvil focus and may be taken as menu-slot shortcuts; the
        // screen still handles them unless clickMenuSlot cancels.
        if (!overPanel(x, y)) {
            nameFocused = false;
            clickMenuSlot(event, layout.screen(), x, y);
            return;
        }
        // Each click on the panel is cancelled, so the container screen beneath does not receive
        // it.
        event.setCanceled(true);
        // Focus is recomputed on each panel click: a click on the name field gains it, and any
        // other panel spot loses it.
        nameFocused = openUtility == OpenUtilityPacket.TYPE_ANVIL
                && inside(x, y, layout.utilityX(), layout.utilityY(), NAME_FIELD_WIDTH, 12);
        int[] sort = sortButton();
        int tab = tabAt(x, y);
        int slot = panelSlotAt(x, y);
        int utilitySlot = utilitySlotAt(x, y);
        // Priority when areas overlap: sort button, then tab, then panel slot, then utility slot.
        if (inside(x, y, sort[0], sort[1], sort[2], sort[3])) {
            // Sends the current mode and then advances it: with mode 3 the packet carries 3 and
            // the next label is index 0.
            ModNetwork.sendToServer(new SortPanelPacket(panel.backpackSlot(), sortMode));
            sortMode = (sortMode + 1) % SORT_LABELS.length;
        } else if (tab >= 0) {
            toggleUtility(tab);
        } else if (slot >= 0) {
            pressSlot(AREA_PANEL, slot, event.getButton());
        } else if (utilitySlot >= 0) {
            pressSlot(AREA_UTILITY, utilitySlot, event.getButton());
        }
    }

    private static void toggleUtility(int type) {
        // Clicking the open tab just closes it.
        if (openUtility == type) {
            closeUtility();
            return;
        }
        // Switching tabs closes the old utility first, so its data, focus and sync counter reset
        // before the new open request; the sync for the new type then fills utility.
        closeUtility();
        openUtility = type;
        ModNetwork.sendToServer(new OpenUtilityPacket(panel.backpackSlot(), type));
    }

    private static void closeUtility() {
        openUtility = -1;
        utility = null;
        nameFocused = false;
        ticksSinceUtilitySync = 0;
    }

    private static boolean isDoubleClick(ClickTarget target, int button) {
        long now = System.currentTimeMillis();
        // Only left clicks count. After a double, the last target is cleared, so a third quick
        // click starts a new pair instead of another double.
        boolean isDouble = button == 0 && target.equals(lastClick) && now - lastClickMs < DOUBLE_CLICK_MS;
        lastClick = isDouble ? null : target;
        lastClickMs = now;
        return isDouble;
    }

    /** Shift moves a panel slot to the inventory; a second left click collects; with a stack carried, a drag begins. */
    private static void pressSlot(int area, int slot, int button) {
        // This path skips double-click tracking and sends menu slot -1.
        if (area == AREA_PANEL && Screen.m_96638_()) {
            ModNetwork.sendToServer(new QuickTransferPacket(panel.backpackSlot(), slot, -1, false));
            return;
        }
        if (isDoubleClick(new ClickTarget(area, slot), button)) {
            // A double click always sends button 0.
            sendSlotAction(area, slot, 0, PanelClickPacket.ACTION_DOUBLE_COLLECT, UtilityClickPacket.ACTION_DOUBLE_COLLECT, List.of());
        } else if (carried().m_41619_()) {
            sendSlotAction(area, slot, button, PanelClickPacket.ACTION_CLICK, UtilityClickPacket.ACTION_CLICK_SLOT, List.of());
        } else {
            // With a stack carried, nothing is sent yet; the release handler chooses between a
            // click and a distribute.
            dragOnUtility = area == AREA_UTILITY;
            dragButton = button;
            dragSlots.clear();
            dragSlots.add(slot);
        }
    }

    private static void sendSlotAction(int area, int slot, int button, int panelAction, int utilityAction, List<Integer> slots) {
        if (area == AREA_PANEL) {
            // Every slot packet carries the client's carried stack along with the backpack slot.
            ModNetwork.sendToServer(new PanelClickPacket(panel.backpackSlot(), slot, button, panelAction, slots, carried()));
        } else {
            ModNetwork.sendToServer(new UtilityClickPacket(panel.backpackSlot(), openUtility, slot, button, utilityAction, slots, carried()));
        }
    }

    private static ItemStack carried() {
        return Minecraft.m_91087_().f_91074_.f_36096_.m_142621_();
    }

    /** The screen's own slots: a double click stores the cursor stack or that slot; shift + click in the inventory screen moves it in. */
    private static void clickMenuSlot(ScreenEvent.MouseButtonPressed.Pre event, AbstractContainerScreen<?> screen, double x, double y) {
        Slot slot = menuSlotAt(screen, x, y);
        if (slot == null) {
            return;
        }
        // The first click of a pair is not cancelled here unless the shift rule applies; only the
        // second is cancelled and turned into a store request.
        if (isDoubleClick(new ClickTarget(AREA_MENU, slot.f_40219_), event.getButton())) {
            ModNetwork.sendToServer(new QuickTransferPacket(panel.backpackSlot(), -1, slot.f_40219_, true));
            event.setCanceled(true);
        } else if (Screen.m_96638_() && screen instanceof InventoryScreen && slot.f_40218_ instanceof Inventory) {
            ModNetwork.sendToServer(new QuickTransferPacket(panel.backpackSlot(), -1, slot.f_40219_, false));
            event.setCanceled(true);
        }
    }

    public static void onMouseDraggedPre(ScreenEvent.MouseDragged.Pre event) {
        // During a drag, new slots are collected only in the area where the drag started, each
        // slot once.
        if (dragButton >= 0) {
            int slot = dragOnUtility ? utilitySlotAt(event.getMouseX(), event.getMouseY()) : panelSlotAt(event.getMouseX(), event.getMouseY());
            if (slot >= 0 && !dragSlots.contains(slot)) {
                dragSlots.add(slot);
            }
            event.setCanceled(true);
        } else if (overPanel(event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
        }
    }

    /** Releasing ends a press: one slot is a click, several are a drag that distributes the carried stack. */
    public static void onMouseReleasedPre(ScreenEvent.MouseButtonReleased.Pre event) {
        if (dragButton >= 0) {
            int area = dragOnUtility ? AREA_UTILITY : AREA_PANEL;
            // Copied before dragSlots is cleared below. Its first entry is the slot pressed in
            // pressSlot, so the list is never empty here.
            List<Integer> slots = List.copyOf(dragSlots);
            // Several slots send a distribute anchored at the first slot; a single slot becomes an
            // ordinary click with the drag's button.
            if (slots.size() > 1) {
                sendSlotAction(area, slots.get(0), dragButton, PanelClickPacket.ACTION_DRAG_DISTRIBUTE,
                        UtilityClickPacket.ACTION_DRAG_DISTRIBUTE, slots);
            } else {
                sendSlotAction(area, slots.get(0), dragButton, PanelClickPacket.ACTION_CLICK, UtilityClickPacket.ACTION_CLICK_SLOT, List.of());
            }
            dragButton = -1;
            dragSlots.clear();
            event.setCanceled(true);
        } else if (overPanel(event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
        }
    }

    public static void onMouseScrolledPre(ScreenEvent.MouseScrolled.Pre event) {
        if (!overPanel(event.getMouseX(), event.getMouseY())) {
            return;
        }
        // maxRow is 0 when every row fits.
        int maxRow = Math.max(0, totalRows() - layout.visibleRows());
        // Moves one row per event whatever the magnitude: a positive delta scrolls up and a
        // negative one down, so scrollRow 2 with delta 1 gives 1.
        scrollRow = Math.max(0, Math.min(maxRow, scrollRow - (int) Math.signum(event.getScrollDelta())));
        event.setCanceled(true);
    }

    public static void onKeyPressedPre(ScreenEvent.KeyPressed.Pre event) {
        // While the name field has focus, every key is swallowed so the screen's key bindings do
        // not fire; Escape only drops focus.
        if (nameFocused) {
            if (event.getKeyCode() == KEY_ESCAPE) {
                nameFocused = false;
            } else if (event.getKeyCode() == KEY_BACKSPACE && !anvilName.isEmpty()) {
                anvilName = anvilName.substring(0, anvilName.length() - 1);
                sendAnvilName();
            }
            event.setCanceled(true);
            return;
        }
        ItemStack hovered = hoveredStack(mouseX, mouseY);
        // hoveredStack returns empty without a layout, so layout is non-null past this check.
        if (hovered.m_41619_() || layout.screen() != event.getScreen()) {
            return;
        }
        // R asks JEI for recipes and U for uses of the hovered stack; the event is cancelled only
        // when JEI showed something.
        boolean shown = event.getKeyCode() == KEY_R ? JeiReflectionCompat.showItemRecipes(hovered)
                : event.getKeyCode() == KEY_U && JeiReflectionCompat.showItemUses(hovered);
        event.setCanceled(shown);
    }

    public static void onCharacterTypedPre(ScreenEvent.CharacterTyped.Pre event) {
        if (!nameFocused) {
            return;
        }
        // Accepts up to 50 characters and ignores control characters; each accepted character
        // sends the whole name to the server.
        if (anvilName.length() < MAX_ANVIL_NAME && !Character.isISOControl(event.getCodePoint())) {
            anvilName += event.getCodePoint();
            sendAnvilName();
        }
        event.setCanceled(true);
    }

    private static void sendAnvilName() {
        ModNetwork.sendToServer(new UtilityRenamePacket(panel.backpackSlot(), OpenUtilityPacket.TYPE_ANVIL, anvilName));
    }

    /** On a JEI recipes screen, a transfer click needing ingredients is held until the server has pulled them from the backpack. */
    private static void holdJeiTransferClick(ScreenEvent.MouseButtonPressed.Pre event) {
        // Nothing is held without an available panel, or when JEI reports no transfer ingredients
        // under the cursor; the click then proceeds normally.
        if (!panel.available()) {
            return;
        }
        List<List<ItemStack>> groups = JeiReflectionCompat.getRecipeTransferIngredientsAt(event.getScreen(), event.getMouseX(), event.getMouseY());
        if (groups.isEmpty()) {
            return;
        }
        // The click is stored and cancelled, and the prefetch packet starts the server round trip
        // that ends in retryJeiTransfer.
        heldClick = new HeldClick(event.getScreen(), event.getMouseX(), event.getMouseY(), event.getButton());
        event.setCanceled(true);
        ModNetwork.sendToServer(new JeiPrefetchPacket(panel.backpackSlot(), groups));
    }

    public static void onScreenClosed(ScreenEvent.Closing event) {
        // Clears drag, utility, held JEI click, double-click and layout state; a null
        // trackedScreen makes the next container screen request a forced sync.
        dragButton = -1;
        dragSlots.clear();
        closeUtility();
        heldClick = null;
        lastClick = null;
        trackedScreen = null;
        layout = null;
    }
}
