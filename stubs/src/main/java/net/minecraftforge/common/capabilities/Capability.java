// Stand-in for Forge's Capability: the key of a capability.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
}
