/*
 * Checks the crafting, furnace, anvil and smithing utilities that a backpack's upgrades embed.
 * open() must run first: it puts a backpack with the given upgrades in inventory slot 0, registers
 * one shapeless, one smelting and one smithing-transform recipe, and opens the inventory. Each
 * test then sends click, rename and sync messages through the shared TestSupport game. Clicks act
 * on the server player's cursor stack, so place() sets that cursor before clicking and carried()
 * reads back what a click left there. Results are checked in the cursor, the player's level, the
 * drawn frame and the BackpackSideGuiUtility compound in the backpack's tag, where each utility
 * keeps a list of slot entries.
 */
package com.minefen.backpacksidegui;

import static com.minefen.backpacksidegui.TestSupport.APPLE;
import static com.minefen.backpacksidegui.TestSupport.COAL;
import static com.minefen.backpacksidegui.TestSupport.DIRT;
import static com.minefen.backpacksidegui.TestSupport.IRON_INGOT;
import static com.minefen.backpacksidegui.TestSupport.MUD;
import static com.minefen.backpacksidegui.TestSupport.NETHERITE;
import static com.minefen.backpacksidegui.TestSupport.NETHERITE_SWORD;
import static com.minefen.backpacksidegui.TestSupport.RAW_IRON;
import static com.minefen.backpacksidegui.TestSupport.STONE;
import static com.minefen.backpacksidegui.TestSupport.SWORD;
import static com.minefen.backpacksidegui.TestSupport.TEMPLATE;
import static com.minefen.backpacksidegui.TestSupport.WATER_BUCKET;
import static com.minefen.backpacksidegui.TestSupport.backpack;
import static com.minefen.backpacksidegui.TestSupport.describe;
import static com.minefen.backpacksidegui.TestSupport.stack;
import static com.minefen.backpacksidegui.TestSupport.text;
import static com.minefen.backpacksidegui.TestSupport.upgrades;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.minefen.backpacksidegui.network.OpenUtilityPacket;
import com.minefen.backpacksidegui.network.UtilityClickPacket;
import com.minefen.backpacksidegui.network.UtilityRenamePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems;
import org.junit.jupiter.api.Test;

/** The embedded utilities, driven by packets through ModNetwork and by player ticks. */
class UtilityTest {
    /**
     * Shared harness; JUnit creates a new test instance per test method, so every test starts from
     * a fresh game.
     */
    private final TestSupport game = new TestSupport();
    /**
     * Set by open(); saved() and savedSlots() read its tag, so open() must run before them.
     */
    private ItemStack backpack;

    /**
     * The mud recipe takes two dirt and a water bucket, the smelting recipe turns raw iron into an
     * iron ingot, and the smithing recipe turns template, sword and netherite into a netherite
     * sword; the inventory is opened only once backpack and recipes are in place.
     */
    private void open(Item... upgrades) {
        backpack = backpack(List.of(), upgrades);
        game.server.m_150109_().m_6836_(0, backpack);
        game.level.m_7465_().m_44024_(List.of(
                new ShapelessRecipe(stack(MUD, 1), NonNullList.m_122783_(Ingredient.f_43901_, Ingredient.m_43929_(DIRT), Ingredient.m_43929_(DIRT), Ingredient.m_43929_(WATER_BUCKET))),
                new SmeltingRecipe(Ingredient.m_43929_(RAW_IRON), stack(IRON_INGOT, 1), 10),
                new SmithingTransformRecipe(Ingredient.m_43929_(TEMPLATE), Ingredient.m_43929_(SWORD), Ingredient.m_43929_(NETHERITE),
                        stack(NETHERITE_SWORD, 1))));
        game.openInventory();
    }

    /** Puts {@code carried} on the server's cursor and clicks it into utility slot {@code slot}. */
    private void place(int type, int slot, ItemStack carried) {
        game.server.f_36096_.m_142503_(carried);
        take(type, slot);
    }

    /**
     * Sends a plain slot click; the server acts on its own cursor, so the same click places when
     * place() filled that cursor and takes from the slot when the cursor is empty.
     */
    private void take(int type, int slot) {
        game.send(new UtilityClickPacket(0, type, slot, 0, UtilityClickPacket.ACTION_CLICK_SLOT, List.of(), ItemStack.f_41583_));
    }

    private ItemStack carried() {
        return game.server.f_36096_.m_142621_();
    }

    private CompoundTag saved() {
        return backpack.m_41784_().m_128469_("BackpackSideGuiUtility");
    }

    /**
     * Renders one utility's saved list as "slot: count name" strings, e.g. "0: 2 Dirt"; the
     * assertions expect entries only for filled slots.
     */
    private List<String> savedSlots(String utility) {
        ListTag list = saved().m_128437_(utility, 10);
        List<String> slots = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            slots.add(list.m_128728_(i).m_128451_("Slot") + ": " + describe(ItemStack.m_41712_(list.m_128728_(i))));
        }
        return slots;
    }

    @Test
    void aUtilityWorksOnlyWhileItsUpgradeIsInstalled() {
        // With only the anvil upgrade a crafting click changes nothing: the 3 dirt stay on the
        // cursor and no utility tag is written.
        open(ModItems.ANVIL_UPGRADE);
        place(OpenUtilityPacket.TYPE_CRAFTING, 0, stack(DIRT, 3));
        assertEquals("3 Dirt", describe(carried()));
        assertFalse(backpack.m_41784_().m_128441_("BackpackSideGuiUtility"));
    }

    @Test
    void craftingTakesTheResultConsumesOneOfEachAndKeepsRemaindersInTheSavedGrid() {
        open(ModItems.CRAFTING_UPGRADE);
        // Grid slots are 0 to 8 and slot 9 is the result; the shapeless recipe matches the two
        // dirt and the bucket wherever they sit.
        place(OpenUtilityPacket.TYPE_CRAFTING, 0, stack(DIRT, 3));
        place(OpenUtilityPacket.TYPE_CRAFTING, 4, stack(DIRT, 1));
        place(OpenUtilityPacket.TYPE_CRAFTING, 8, stack(WATER_BUCKET, 1));
        // Taking the result uses one from each filled grid slot: 3 dirt leave 2, 1 dirt leaves
        // none, and the water bucket leaves its bucket in slot 8.
        take(OpenUtilityPacket.TYPE_CRAFTING, 9);
        assertEquals("1 Mud", describe(carried()));
        assertEquals(List.of("0: 2 Dirt", "8: 1 Bucket"), savedSlots("Crafting"));
    }

    @Test
    void furnaceSmeltsOverPlayerTicksAndLogoutSavesItsProgress() {
        open(ModItems.SMELTING_UPGRADE);
        // Furnace slots: 0 input, 1 fuel, 2 output.
        place(OpenUtilityPacket.TYPE_FURNACE, 0, stack(RAW_IRON, 2));
        place(OpenUtilityPacket.TYPE_FURNACE, 1, stack(COAL, 1));
        game.tick(5);
        // After five ticks the stored progress still reads 1; the logout event then writes the
        // live state, 5 ticks of progress and 1596 of 1600 burn ticks left.
        assertEquals(1, saved().m_128451_("FurnaceCookProgress"));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(game.server));
        assertEquals(List.of(5, 1596, 1600), List.of(saved().m_128451_("FurnaceCookProgress"),
                saved().m_128451_("FurnaceLitTime"), saved().m_128451_("FurnaceLitDuration")));

        // Five more ticks, ten in all, finish one ingot; one of the two raw iron stays in slot 0
        // and the coal no longer appears in the saved list.
        game.tick(5);
        take(OpenUtilityPacket.TYPE_FURNACE, 2);
        assertEquals("1 Iron Ingot", describe(carried()));
        assertEquals(List.of("0: 1 Raw Iron"), savedSlots("Furnace"));
    }

    @Test
    void utilitySyncRequestsAreRateLimitedToEveryOtherTick() {
        open(ModItems.SMELTING_UPGRADE);
        place(OpenUtilityPacket.TYPE_FURNACE, 0, stack(RAW_IRON, 2));
        place(OpenUtilityPacket.TYPE_FURNACE, 1, stack(COAL, 1));
        // One server tick before clicking the drawn text F in frame (0, 0), which opens the
        // furnace view.
        game.server.m_8119_();
        game.click(text(game.frame(0, 0), "F"), 0);
        List<Integer> progressShown = new ArrayList<>();
        // Iteration 0 records the bar right after opening; each later iteration ticks once and
        // sends a sync request.
        for (int tick = 0; tick < 4; tick++) {
            if (tick == 3) {
                game.server.f_19797_ = 0; // respawned: the new player object counts its ticks from zero
            }
            if (tick > 0) {
                game.server.m_8119_();
                game.send(new UtilityClickPacket(0, OpenUtilityPacket.TYPE_FURNACE, -1, 0, UtilityClickPacket.ACTION_REQUEST_SYNC,
                        List.of(), ItemStack.f_41583_));
            }
            // The bar shown is the width of the fill drawn in colour ffffffff.
            progressShown.add(game.frame(0, 0).drawn.stream().filter(d -> d.text().equals("ffffffff"))
                    .mapToInt(d -> d.right() - d.x()).findFirst().orElseThrow());
        }
        // 2 after opening; 2 again because the request one tick later is dropped; 7 when the
        // request two ticks later is answered; 9 after the tick counter falls back to 0, which
        // must not block the request.
        assertEquals(List.of(2, 2, 7, 9), progressShown);
    }

    @Test
    void anvilRenamesCutsLongNamesAndNeedsTheLevelsToTake() {
        open(ModItems.ANVIL_UPGRADE);
        place(OpenUtilityPacket.TYPE_ANVIL, 0, stack(SWORD, 1));
        // A 60-character name is cut to 50 in the saved AnvilName.
        game.send(new UtilityRenamePacket(0, OpenUtilityPacket.TYPE_ANVIL, "x".repeat(60)));
        assertEquals(50, saved().m_128461_("AnvilName").length());
        game.send(new UtilityRenamePacket(0, OpenUtilityPacket.TYPE_ANVIL, "Excalibur"));
        // At level 0 the renamed result cannot be taken and the cursor stays empty.
        take(OpenUtilityPacket.TYPE_ANVIL, 2);
        assertEquals("empty", describe(carried()));

        // With 3 levels the take succeeds, costs 1 level leaving 2, and empties every anvil slot.
        game.server.f_36078_ = 3;
        take(OpenUtilityPacket.TYPE_ANVIL, 2);
        assertEquals("1 Excalibur", describe(carried()));
        assertEquals(2, game.server.f_36078_);
        assertEquals(List.of(), savedSlots("Anvil"));
    }

    @Test
    void smithingGivesTheResultWithTheBaseTagAndConsumesOneOfEach() {
        open(ModItems.SMITHING_UPGRADE);
        place(OpenUtilityPacket.TYPE_SMITHING, 0, stack(TEMPLATE, 2));
        // The base sword carries a custom name; the result keeps it, so the base's tag is carried
        // onto the netherite sword.
        place(OpenUtilityPacket.TYPE_SMITHING, 1, stack(SWORD, 1).m_41714_(Component.m_237113_("Old Friend")));
        place(OpenUtilityPacket.TYPE_SMITHING, 2, stack(NETHERITE, 1));
        // Slot 3 is the result; taking it uses one template (2 leave 1), the sword and the
        // netherite.
        take(OpenUtilityPacket.TYPE_SMITHING, 3);
        assertEquals(NETHERITE_SWORD, carried().m_41720_());
        assertEquals("1 Old Friend", describe(carried()));
        assertEquals(List.of("0: 1 Netherite Upgrade Smithing Template"), savedSlots("Smithing"));
    }

    @Test
    void removingAnUpgradeReturnsItsItemsToTheInventoryOrDropsThem() throws InterruptedException {
        open(ModItems.CRAFTING_UPGRADE);
        place(OpenUtilityPacket.TYPE_CRAFTING, 0, stack(DIRT, 3));
        place(OpenUtilityPacket.TYPE_CRAFTING, 1, stack(APPLE, 2));
        // Slot 0 holds the backpack and stone fills slots 1 to 34, so slot 35 is the only free
        // inventory slot.
        for (int slot = 1; slot < 35; slot++) {
            game.server.m_150109_().m_6836_(slot, stack(STONE, 64));
        }
        // Clearing upgrade slot 0 removes the crafting upgrade; the following tick empties its
        // grid.
        upgrades(backpack).setStackInSlot(0, ItemStack.f_41583_);
        Thread.sleep(600);
        game.tick(1);
        // The dirt takes the one free slot; the apples find no room and drop as an item entity in
        // the level.
        assertEquals("3 Dirt", describe(game.server.m_150109_().m_8020_(35)));
        assertEquals(List.of("2 Apple"), game.level.entities.stream().map(e -> describe(((ItemEntity) e).m_32055_())).toList());
        assertEquals(List.of(), savedSlots("Crafting"));
    }
}
