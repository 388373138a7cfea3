// Stand-in for Minecraft's Packet: applied by the listener that receives it.
package net.minecraft.network.protocol;

public interface Packet<T> {
    void m_5797_(T listener);
}
