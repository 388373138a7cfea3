/*
 * Registers the client-side handlers on SideBackpackClient with the Forge event bus: a tick
 * listener, a pre and post screen-render pair, mouse press, release, drag and scroll listeners,
 * key and character listeners, and a screen-close listener. Nothing is registered until init is
 * called.
 */
package com.minefen.backpacksidegui.client;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/** Registers all client-only Forge event handlers. */
public final class ClientInit {

    /**
     * The private constructor stops this holder of a single static method from being instantiated.
     */
    private ClientInit() {
    }

    public static void init() {
        // The tick listener is added with no priority argument, so it uses the bus default.
        MinecraftForge.EVENT_BUS.addListener(SideBackpackClient::onClientTick);
        // Pre-render and the input listeners below use HIGHEST so they run before lower-priority
        // listeners of the same event.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SideBackpackClient::onScreenRenderPre);
        // Post-render uses LOWEST so it runs after the other post-render listeners.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, SideBackpackClient::onScreenRenderPost);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SideBackpackClient::onMousePressedPre);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SideBackpackClient::onMouseReleasedPre);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SideBackpackClient::onMouseDraggedPre);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SideBackpackClient::onMouseScrolledPre);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SideBackpackClient::onKeyPressedPre);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SideBackpackClient::onCharacterTypedPre);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SideBackpackClient::onScreenClosed);
    }
}
