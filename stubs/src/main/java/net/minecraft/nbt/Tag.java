// Stand-in for Minecraft's NBT Tag: the node type of compound and list tags.
package net.minecraft.nbt;

public interface Tag {
    Tag m_6426_();
}
