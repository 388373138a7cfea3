// Stand-in for Minecraft's RegistryAccess: handed to recipes, which need nothing of it here.
package net.minecraft.core;

public interface RegistryAccess {
}
