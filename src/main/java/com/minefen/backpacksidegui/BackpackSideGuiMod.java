/*
 * Mod entry point: the constructor registers the packet channel and puts the server panel's
 * handlers for container opening, player logout and player ticks on the Forge event bus. Client
 * setup runs last, and only on the client.
 */
package com.minefen.backpacksidegui;

import com.minefen.backpacksidegui.client.ClientInit;
import com.minefen.backpacksidegui.network.ModNetwork;
import com.minefen.backpacksidegui.server.ServerSidePanel;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(BackpackSideGuiMod.MOD_ID)
public final class BackpackSideGuiMod {
    public static final String MOD_ID = "backpacksidegui";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public BackpackSideGuiMod() {
        ModNetwork.register();
        MinecraftForge.EVENT_BUS.addListener(ServerSidePanel::onContainerOpen);
        MinecraftForge.EVENT_BUS.addListener(ServerSidePanel::onPlayerLogout);
        MinecraftForge.EVENT_BUS.addListener(ServerSidePanel::onPlayerTick);
        // DistExecutor keeps the client-only initialiser from running on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientInit::init);
    }
}
