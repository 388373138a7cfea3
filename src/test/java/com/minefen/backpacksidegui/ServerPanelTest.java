/*
 * Exercises the server side of the panel. Each test sends the mod's packets through ModNetwork as
 * the client would, then reads the backpack's slots, both cursors, the player's inventory or a
 * rendered frame. The first test checks which backpack the panel follows, the click tests step
 * through cursor and slot states one packet at a time, and the last feeds hand-built buffers to
 * the decoders.
 */
package com.minefen.backpacksidegui;

import static com.minefen.backpacksidegui.TestSupport.APPLE;
import static com.minefen.backpacksidegui.TestSupport.ANCHOR;
import static com.minefen.backpacksidegui.TestSupport.DIAMOND;
import static com.minefen.backpacksidegui.TestSupport.DIRT;
import static com.minefen.backpacksidegui.TestSupport.STONE;
import static com.minefen.backpacksidegui.TestSupport.backpack;
import static com.minefen.backpacksidegui.TestSupport.contents;
import static com.minefen.backpacksidegui.TestSupport.describe;
import static com.minefen.backpacksidegui.TestSupport.items;
import static com.minefen.backpacksidegui.TestSupport.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.minefen.backpacksidegui.network.CursorSyncPacket;
import com.minefen.backpacksidegui.network.PanelClickPacket;
import com.minefen.backpacksidegui.network.PanelSyncPacket;
import com.minefen.backpacksidegui.network.QuickTransferPacket;
import com.minefen.backpacksidegui.network.SortPanelPacket;
import com.minefen.backpacksidegui.network.UtilityClickPacket;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContext;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** The server's panel jobs, driven by the mod's packets sent from the client through ModNetwork. */
class ServerPanelTest {
    private final TestSupport game = new TestSupport();

    /**
     * Sends a panel click carrying the client's current cursor stack; the leading 0 matches the
     * inventory index where these tests put the backpack.
     */
    private void click(int slot, int button, int action, List<Integer> dragSlots) {
        game.send(new PanelClickPacket(0, slot, button, action, dragSlots, game.client.f_36096_.m_142621_()));
    }

    /**
     * Describes backpack slots 0 to count - 1, with empty slots as "empty".
     */
    private List<String> slots(ItemStack backpack, int count) {
        return IntStream.range(0, count).mapToObj(i -> describe(contents(backpack).getStackInSlot(i))).toList();
    }

    @Test
    void syncSendsTheWornBackpackTheFirstInInventoryAndTheOneWhoseGuiWasOpened() {
        ItemStack worn = backpack(List.of(stack(APPLE, 3)));
        // The backpack is worn in the Curios back slot instead of being carried in the inventory.
        CuriosApi.getCuriosInventory(game.server).resolve().orElseThrow().getCurios().get("back").getStacks().setStackInSlot(0, worn);
        game.openInventory();
        assertEquals(List.of("3 Apple"), items(game.frame(0, 0)));
        // A first argument of -1 reaches the worn backpack: clicking its slot 0 puts the 3 Apple
        // on the server cursor.
        game.send(new PanelClickPacket(-1, 0, 0, PanelClickPacket.ACTION_CLICK, List.of(), ItemStack.f_41583_));
        assertEquals("3 Apple", describe(game.server.f_36096_.m_142621_()));
        game.tick(40);
        game.server.f_19797_ = 0; // respawned: the new player object counts its ticks from zero
        // After the counter restarts, the contents change, and the panel must still show the
        // change within 20 ticks.
        contents(worn).setStackInSlot(0, stack(DIRT, 4));
        game.tick(20);
        assertEquals(List.of("4 Dirt"), items(game.frame(0, 0)));

        // A second, separate world with backpacks at indices 2 and 7; the panel shows the one at
        // index 2.
        TestSupport other = new TestSupport();
        other.server.m_150109_().m_6836_(2, backpack(List.of(stack(STONE, 1))));
        other.server.m_150109_().m_6836_(7, backpack(List.of(stack(DIAMOND, 2))));
        other.openInventory();
        assertEquals(List.of("1 Stone"), items(other.frame(0, 0)));

        // Opening the GUI of the backpack at index 7 and posting the container-open event switches
        // the panel to that backpack.
        other.server.f_36096_ = new BackpackContainer(1, other.server, new BackpackContext(7));
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(other.server, other.server.f_36096_));
        other.tick(20);
        assertEquals(List.of("2 Diamond"), items(other.frame(0, 0)));
    }

    @Test
    void leftAndRightClicksPickPlaceAndSplitWithCountsAboveSixtyFourIntact() {
        ItemStack backpack = backpack(List.of(stack(STONE, 200), stack(DIRT, 7)), ModItems.STACK_UPGRADE_TIER_1);
        game.server.m_150109_().m_6836_(0, backpack);
        game.openInventory();

        // A left click takes all 200 Stone; the stack upgrade allows more than 64, and the count
        // stays whole on the cursor.
        click(0, 0, PanelClickPacket.ACTION_CLICK, List.of());
        assertEquals("200 Stone", describe(game.client.f_36096_.m_142621_()));
        // A left click on empty slot 2 puts all 200 down.
        click(2, 0, PanelClickPacket.ACTION_CLICK, List.of());
        assertEquals(List.of("empty", "7 Dirt", "200 Stone"), slots(backpack, 3));

        // A right click on 7 Dirt takes half, rounded up: 4 go to the cursor and 3 stay.
        click(1, 1, PanelClickPacket.ACTION_CLICK, List.of());
        assertEquals("4 Dirt", describe(game.server.f_36096_.m_142621_()));
        // A right click on slot 2, which holds Stone, leaves both it and the 4 Dirt as they were;
        // a right click on empty slot 0 then drops one, leaving 3.
        click(2, 1, PanelClickPacket.ACTION_CLICK, List.of());
        click(0, 1, PanelClickPacket.ACTION_CLICK, List.of());
        assertEquals(List.of("1 Dirt", "3 Dirt", "200 Stone"), slots(backpack, 3));
        // The client's cursor matches the server's after these clicks.
        assertEquals("3 Dirt", describe(game.client.f_36096_.m_142621_()));
    }

    @Test
    void doubleClickCollectsMatchingStacksUpToTheLimit() {
        ItemStack backpack = backpack(List.of(stack(DIRT, 10), stack(STONE, 5), stack(DIRT, 20), stack(DIRT, 60)));
        game.server.m_150109_().m_6836_(0, backpack);
        game.openInventory();

        // 10 Dirt from slot 0 go onto the cursor, and collecting fills it to 64: all 20 from slot
        // 2, then 34 of the 60 in slot 3, leaving 26; the Stone is never touched.
        click(0, 0, PanelClickPacket.ACTION_CLICK, List.of());
        click(0, 0, PanelClickPacket.ACTION_DOUBLE_COLLECT, List.of());
        assertEquals("64 Dirt", describe(game.client.f_36096_.m_142621_()));
        assertEquals(List.of("empty", "5 Stone", "empty", "26 Dirt"), slots(backpack, 4));
    }

    @Test
    void leftDragSpreadsTheCursorEvenlyAndRightDragPlacesOneEach() {
        ItemStack backpack = backpack(List.of(stack(STONE, 10), ItemStack.f_41583_, stack(DIRT, 1)));
        game.server.m_150109_().m_6836_(0, backpack);
        game.openInventory();

        // With 10 Stone on the cursor, a right-button drag over 3, 4, 2, 5 places one in each
        // empty slot and skips slot 2, which holds Dirt: 3 are used and 7 remain.
        click(0, 0, PanelClickPacket.ACTION_CLICK, List.of());
        click(3, 1, PanelClickPacket.ACTION_DRAG_DISTRIBUTE, List.of(3, 4, 2, 5));
        assertEquals(List.of("empty", "empty", "1 Dirt", "1 Stone", "1 Stone", "1 Stone"), slots(backpack, 6));
        // A left-button drag over 3, 4, 5 spreads the 7 as 3, 2, 2, with the spare one going to
        // the first slot listed, so the cursor ends empty.
        click(3, 0, PanelClickPacket.ACTION_DRAG_DISTRIBUTE, List.of(3, 4, 5));
        assertEquals(List.of("empty", "empty", "1 Dirt", "4 Stone", "3 Stone", "3 Stone"), slots(backpack, 6));
        assertEquals("empty", describe(game.client.f_36096_.m_142621_()));
    }

    @Test
    void quickTransferMovesBetweenBackpackAndInventory() {
        ItemStack backpack = backpack(List.of(stack(STONE, 30), stack(APPLE, 4)));
        game.server.m_150109_().m_6836_(0, backpack);
        game.server.m_150109_().m_6836_(5, stack(DIRT, 12));
        game.openInventory();

        // Panel slot 0 is given and the inventory index is -1: the 30 Stone land at inventory
        // index 1, the first free one after the backpack.
        game.send(new QuickTransferPacket(0, 0, -1, false));
        assertEquals("30 Stone", describe(game.server.m_150109_().m_8020_(1)));
        // With the roles swapped, the Dirt at inventory index 5 moves into backpack slot 0, the
        // first free one.
        game.send(new QuickTransferPacket(0, -1, 5, false));
        assertEquals(List.of("12 Dirt", "4 Apple"), slots(backpack, 2));
        assertEquals("empty", describe(game.client.m_150109_().m_8020_(5)));

        // With the apples on the cursor, the packet with its flag set ends with the cursor empty
        // and the apples back in slot 1.
        click(1, 0, PanelClickPacket.ACTION_CLICK, List.of());
        game.send(new QuickTransferPacket(0, -1, 9, true));
        assertEquals(List.of("12 Dirt", "4 Apple"), slots(backpack, 2));
        assertEquals("empty", describe(game.server.f_36096_.m_142621_()));
    }

    @Test
    void sortOrdersByCountTagNameAndMod() {
        ItemStack backpack = backpack(List.of(stack(APPLE, 3), stack(ANCHOR, 2), stack(STONE, 40), stack(DIAMOND, 9)));
        game.server.m_150109_().m_6836_(0, backpack);
        game.openInventory();
        // Modes 0 to 3 are sent in turn, each re-sorting the previous result, and each order is
        // read back from a fresh frame.
        List<List<String>> orders = IntStream.range(0, 4).mapToObj(mode -> {
            game.send(new SortPanelPacket(0, mode));
            return items(game.frame(0, 0));
        }).toList();
        // Mode 0 sorts by count, descending. Mode 1 sorts by tag, with untagged Anchor first, then
        // c:gems, c:stones and minecraft:fruits. Mode 2 sorts by name, A to Z. Mode 3 sorts by
        // mod: minecraft items by name, then zmod.
        assertEquals(List.of(
                List.of("40 Stone", "9 Diamond", "3 Apple", "2 Anchor"),
                List.of("2 Anchor", "9 Diamond", "40 Stone", "3 Apple"),
                List.of("2 Anchor", "3 Apple", "9 Diamond", "40 Stone"),
                List.of("3 Apple", "9 Diamond", "40 Stone", "2 Anchor")), orders);
    }

    @Test
    void decodersRejectBadSizesAndCounts() {
        // Each buffer below ends in a value its decoder must refuse: 217, the trailing 5, 300 and
        // -1. Decoding each one throws DecoderException instead of building a packet.
        FriendlyByteBuf drag = new FriendlyByteBuf(Unpooled.buffer());
        drag.m_130130_(0).m_130130_(0).m_130130_(0).m_130130_(2).m_130130_(217);
        assertThrows(DecoderException.class, () -> PanelClickPacket.decode(drag));

        FriendlyByteBuf cursor = new FriendlyByteBuf(Unpooled.buffer());
        cursor.m_130055_(ItemStack.f_41583_).m_130130_(5);
        assertThrows(DecoderException.class, () -> CursorSyncPacket.decode(cursor));

        FriendlyByteBuf sync = new FriendlyByteBuf(Unpooled.buffer());
        sync.writeBoolean(true).m_130130_(0).m_130130_(300);
        assertThrows(DecoderException.class, () -> PanelSyncPacket.decode(sync));

        FriendlyByteBuf utility = new FriendlyByteBuf(Unpooled.buffer());
        utility.m_130130_(0).m_130130_(0).m_130130_(0).m_130130_(0).m_130130_(1).m_130130_(0)
                .m_130055_(stack(STONE, 1)).m_130130_(-1);
        assertThrows(DecoderException.class, () -> UtilityClickPacket.decode(utility));
    }
}
