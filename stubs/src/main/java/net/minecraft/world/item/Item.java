// Stand-in for Minecraft's Item (with Forge's item hooks): stack size, crafting remainder, tags, name from its id.
package net.minecraft.world.item;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final Item craftingRemainingItem;
    final Set<TagKey<Item>> tags;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.tags = properties.tags;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    public int m_41459_() {
        return maxStackSize;
    }

    /** The English name a resource pack would give: the id's path in words. */
    public Component m_7626_(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        StringBuilder name = new StringBuilder();
        // Without a registry id the words come from "item", giving Item; each underscore-separated
        // word is capitalised, so raw_iron becomes Raw Iron, whereas Minecraft translates the
        // item's description id.
        for (String word : (id == null ? "item" : id.m_135815_()).split("_")) {
            name.append(name.length() == 0 ? "" : " ").append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return Component.m_237113_(name.toString());
    }

    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        return craftingRemainingItem == null ? ItemStack.f_41583_ : new ItemStack(craftingRemainingItem);
    }

    public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) {
        return null;
    }

    public static class Properties {
        private int maxStackSize = 64;
        private Item craftingRemainingItem;
        private final Set<TagKey<Item>> tags = new HashSet<>();

        public Properties m_41487_(int size) {
            maxStackSize = size;
            return this;
        }

        public Properties m_41495_(Item remainder) {
            craftingRemainingItem = remainder;
            return this;
        }

        /** Stand-in for the data pack's item tags: binds this item to the tag {@code id}. */
        public Properties tag(String id) {
            tags.add(new TagKey<>(new ResourceLocation(id)));
            return this;
        }
    }
}
