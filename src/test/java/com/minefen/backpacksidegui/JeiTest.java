/*
 * Covers the panel's JEI hooks. One is looking up recipes and uses for a hovered panel item. The
 * other is the recipe-transfer click: it is held back until the ingredients the recipe needs have
 * moved from the backpack into the player's inventory, then handed to the recipe screen once. The
 * tests run in a fixed order, because only the first one loads JEI and the transfer test expects U
 * to open a JEI screen.
 */
package com.minefen.backpacksidegui;

import static com.minefen.backpacksidegui.TestSupport.DIRT;
import static com.minefen.backpacksidegui.TestSupport.MUD;
import static com.minefen.backpacksidegui.TestSupport.STONE;
import static com.minefen.backpacksidegui.TestSupport.WATER_BUCKET;
import static com.minefen.backpacksidegui.TestSupport.backpack;
import static com.minefen.backpacksidegui.TestSupport.contents;
import static com.minefen.backpacksidegui.TestSupport.describe;
import static com.minefen.backpacksidegui.TestSupport.slot;
import static com.minefen.backpacksidegui.TestSupport.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minefen.backpacksidegui.network.JeiPrefetchPacket;

import java.util.List;

import mezz.jei.common.Internal;
import mezz.jei.forge.JustEnoughItems;
import mezz.jei.gui.recipes.RecipesGui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** JEI: R / U over panel items, and the recipe-transfer click held until the backpack's ingredients are fetched. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JeiTest {
    /**
     * Key codes passed straight to TestSupport.key; a press the panel does not take reaches the
     * screen recorded as "key 82".
     */
    private static final int KEY_R = 82;
    private static final int KEY_U = 85;
    private final TestSupport game = new TestSupport();

    /** Opens the inventory beside a backpack holding {@code contents} and hovers the first panel slot. */
    private InventoryScreen hoverFirstPanelItem(ItemStack backpack) {
        game.server.m_150109_().m_6836_(0, backpack);
        InventoryScreen screen = game.openInventory();
        int[] first = slot(game.frame(0, 0), 0);
        // A second frame, with the mouse on that slot's centre, makes it the hovered slot that the
        // following key presses act on.
        game.frame(first[0], first[1]);
        return screen;
    }

    @Test
    @Order(1)
    void recipesAndUsesKeysOverAPanelItemShowJeiOnlyWhenLoaded() throws ReflectiveOperationException {
        ItemStack backpack = backpack(List.of(stack(MUD, 2)));
        InventoryScreen screen = hoverFirstPanelItem(backpack);
        // Without JEI the panel does not take R, so it falls through to the inventory screen.
        assertFalse(game.key(KEY_R));
        assertEquals(List.of("key 82"), screen.received);

        // JEI stays loaded from here on; the checked reflective exception this call can throw is
        // declared on the test.
        ModList.load(JustEnoughItems.class);
        // R over the panel item is now consumed, and it opens JEI's recipes screen.
        assertTrue(game.key(KEY_R));
        RecipesGui recipes = (RecipesGui) Internal.getJeiRuntime().getRecipesGui();
        assertEquals(recipes, game.minecraft.f_91080_);
        // Reopens the inventory and hovers again, since the recipes screen replaced the inventory
        // screen.
        hoverFirstPanelItem(backpack);
        assertTrue(game.key(KEY_U));
        // R asked with an OUTPUT focus and U with an INPUT focus, both for the whole 2 Mud stack.
        assertEquals(List.of("OUTPUT 2 Mud", "INPUT 2 Mud"), recipes.shown.stream()
                .map(focus -> focus.getRole() + " " + describe((ItemStack) focus.getTypedValue().getIngredient())).toList());
    }

    @Test
    @Order(2)
    void transferClickFetchesTheIngredientsFromTheBackpackThenReachesTheScreenOnce() {
        // A shapeless Mud recipe needing Dirt twice and a Water Bucket, so the fetch has two kinds
        // of stack to take from the backpack.
        game.level.m_7465_().m_44024_(List.of(new ShapelessRecipe(stack(MUD, 1),
                NonNullList.m_122783_(Ingredient.f_43901_, Ingredient.m_43929_(DIRT), Ingredient.m_43929_(DIRT), Ingredient.m_43929_(WATER_BUCKET)))));
        ItemStack backpack = backpack(List.of(stack(DIRT, 5), stack(WATER_BUCKET, 1)));
        hoverFirstPanelItem(backpack);
        // U on the hovered Dirt opens the recipes screen with Dirt as an input.
        assertTrue(game.key(KEY_U));
        Screen recipes = game.minecraft.f_91080_;

        // The press at (163, 33) is cancelled, yet the recipes screen ends up receiving it exactly
        // once, after the fetch.
        assertTrue(game.press(new int[] {163, 33}, 0));
        assertEquals(List.of("click 163 33 0"), recipes.received);
        // The fetch moved exactly what the recipe needs, 2 of the 5 Dirt and the one bucket, into
        // inventory indices 1 and 2; 3 Dirt stay in the backpack.
        assertEquals(List.of("2 Dirt", "1 Water Bucket"), List.of(describe(game.client.m_150109_().m_8020_(1)),
                describe(game.client.m_150109_().m_8020_(2))));
        assertEquals("3 Dirt", describe(contents(backpack).getStackInSlot(0)));
    }

    @Test
    @Order(3)
    void prefetchWithAFullInventoryLeavesTheBackpackUntouched() {
        ItemStack backpack = backpack(List.of(stack(DIRT, 5)));
        game.server.m_150109_().m_6836_(0, backpack);
        // Indices 1 to 35 are filled with full Stone stacks, so with the backpack at index 0 there
        // is no room for anything fetched.
        for (int slot = 1; slot < 36; slot++) {
            game.server.m_150109_().m_6836_(slot, stack(STONE, 64));
        }
        // Sent straight to the server without any JEI screen: one request for 1 Dirt from the
        // backpack at index 0.
        game.send(new JeiPrefetchPacket(0, List.of(List.of(stack(DIRT, 1)))));
        // Nothing is taken out when it could not be put anywhere: the Dirt stays at 5 and the
        // inventory is unchanged.
        assertEquals("5 Dirt", describe(contents(backpack).getStackInSlot(0)));
        assertEquals("64 Stone", describe(game.server.m_150109_().m_8020_(1)));
    }
}
