// Stand-in for Sophisticated Backpacks' ModItems: the backpack and the upgrades, registered by id.
package net.p3pp3rf1y.sophisticatedbackpacks.init;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;

public final class ModItems {
    public static final BackpackItem BACKPACK = register("backpack", new BackpackItem(27, 5));
    public static final BackpackItem NETHERITE_BACKPACK = register("netherite_backpack", new BackpackItem(120, 7));
    public static final Item CRAFTING_UPGRADE = register("crafting_upgrade", new Item(new Item.Properties().m_41487_(1)));
    public static final Item SMELTING_UPGRADE = register("smelting_upgrade", new Item(new Item.Properties().m_41487_(1)));
    public static final Item ANVIL_UPGRADE = register("anvil_upgrade", new Item(new Item.Properties().m_41487_(1)));
    public static final Item SMITHING_UPGRADE = register("smithing_upgrade", new Item(new Item.Properties().m_41487_(1)));
    public static final Item STACK_UPGRADE_TIER_1 = register("stack_upgrade_tier_1", new Item(new Item.Properties().m_41487_(1)));

    private ModItems() {
    }

    private static <T extends Item> T register(String name, T item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("sophisticatedbackpacks", name), item);
        return item;
    }
}
