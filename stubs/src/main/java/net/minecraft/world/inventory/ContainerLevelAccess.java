// Stand-in for Minecraft's ContainerLevelAccess: the NULL access of menus without a block.
package net.minecraft.world.inventory;

public interface ContainerLevelAccess {
    ContainerLevelAccess f_39287_ = new ContainerLevelAccess() {
    };
}
