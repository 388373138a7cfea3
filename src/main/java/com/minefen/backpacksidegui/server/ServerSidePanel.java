/*
 * Runs the server side of a backpack side panel. It finds the backpack a player is using, either
 * in an inventory slot or worn in a Curios slot addressed by a negative virtual index, and turns
 * client clicks, drags, sorts, quick transfers and JEI prefetches into edits of that backpack's
 * item handler. Each backpack also carries virtual crafting, furnace, anvil and smithing grids,
 * held in a UtilityState cache under a UUID stored in the backpack's tag and saved back into that
 * tag after changes. The embedded furnace advances on every player tick, and upgrade flags are
 * read by reflection from the backpack wrapper and cached for 500 ms. All state lives in static
 * maps keyed by player UUID or backpack identity, and the logout handler clears the per-player
 * entries; handlers that change contents write the stack back with touchBackpack and then resync
 * the client.
 */
package com.minefen.backpacksidegui.server;

import com.minefen.backpacksidegui.BackpackSideGuiMod;
import com.minefen.backpacksidegui.network.ModNetwork;
import com.minefen.backpacksidegui.network.OpenUtilityPacket;
import com.minefen.backpacksidegui.network.PanelClickPacket;
import com.minefen.backpacksidegui.network.PanelSyncPacket;
import com.minefen.backpacksidegui.network.UtilityClickPacket;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds no instance state: every field and method is static, and the maps are plain HashMaps with
 * no locking.
 */
public final class ServerSidePanel {
    /**
     * Upper bound on how many backpack slots syncTo hashes and sends. A handler with 300 slots
     * sends only its first 216, while click handlers still accept any index below the handler's
     * own slot count.
     */
    private static final int MAX_SYNC_SLOTS = 216;

    /**
     * Indexes into UtilityState.furnace: input, then fuel, then result. sendUtilitySync sends the
     * furnace slots in this same order, and only the result index is treated as an output.
     */
    private static final int FURNACE_INPUT_SLOT = 0;
    private static final int FURNACE_FUEL_SLOT = 1;
    private static final int FURNACE_RESULT_SLOT = 2;

    private ServerSidePanel() {
    }

    /**
     * UUID -> backpack player inventory slot.
     *
     * Panel click handlers use storage slots relative to the backpack GUI,
     * for example:
     *
     * 111 storage slots => 0..110
     * 216 storage slots => 0..215
     */
    private static final Map<UUID, Integer> ACTIVE_BACKPACK_SLOT = new HashMap<>();
    /**
     * Live utility grids keyed by the UUID string stored in each backpack's tag, so a backpack
     * keeps its grids whichever slot it sits in. cleanupUtilityStateCache drops entries idle
     * longer than UTILITY_STATE_IDLE_MS, and the next access reloads them from the stack's tag.
     */
    private static final Map<String, UtilityState> UTILITY_STATES = new HashMap<>();
    /**
     * Idle limit in milliseconds: 30 * 60 * 1000 = 1,800,000. It is compared against
     * UtilityState.lastAccessMs using wall-clock time.
     */
    private static final long UTILITY_STATE_IDLE_MS = 30 * 60 * 1000L;

    /**
     * Lifetime of a cached flag set. While an entry is fresh, getUpgradeFlags returns it without
     * reflection, so the upgrade handler is read at most once per backpack key every 500 ms.
     */
    private static final long UPGRADE_FLAG_CACHE_MS = 500L;

    /**
     * Minimum tick gaps checked by isTooSoon. Ordinary sync requests need 2 ticks since the last
     * accepted one, forced requests also need 10 ticks since the last forced one, and utility sync
     * requests need 2 ticks.
     */
    private static final int MIN_SYNC_REQUEST_TICKS = 2;
    private static final int MIN_FORCED_SYNC_REQUEST_TICKS = 10;
    private static final int MIN_UTILITY_SYNC_REQUEST_TICKS = 2;
    /**
     * Player tick of the last accepted request of each kind. A missing entry reads as
     * Integer.MIN_VALUE / 2, so a player's first request always passes.
     */
    private static final Map<UUID, Integer> LAST_SYNC_REQUEST_TICK = new HashMap<>();
    private static final Map<UUID, Integer> LAST_FORCED_SYNC_REQUEST_TICK = new HashMap<>();
    private static final Map<UUID, Integer> LAST_UTILITY_SYNC_REQUEST_TICK = new HashMap<>();
    /**
     * Last panel signature sent to each player. An unforced syncTo is skipped when the new
     * signature equals this value, and 0 stands for the empty panel.
     */
    private static final Map<UUID, Long> LAST_PANEL_SIGNATURE = new HashMap<>();

    /**
     * Upgrade flags together with an expiry time, keyed by player, slot and stack identity. A
     * different stack object in the same slot therefore misses the cache.
     */
    private static final Map<BackpackCacheKey, CachedUpgradeFlags> UPGRADE_FLAG_CACHE = new HashMap<>();
    /**
     * Flags seen at the previous check for each backpack key. handleUpgradeTransitions compares
     * against this map to notice that an upgrade was removed.
     */
    private static final Map<BackpackCacheKey, UpgradeFlags> LAST_UTILITY_FLAGS = new HashMap<>();

    /**
     * Reflected no-arg methods keyed by class and name, plus a set of lookups that failed. A
     * failed lookup returns null afterwards without calling getMethod again.
     */
    private static final Map<MethodCacheKey, Method> REFLECTION_METHOD_CACHE = new HashMap<>();
    private static final Set<MethodCacheKey> MISSING_REFLECTION_METHODS = new HashSet<>();

    /**
     * Resolved lazily by resolveBackpackCapability. The resolved flag is set before the attempt,
     * so after a failure the capability stays null and the lookup is never retried.
     */
    private static Capability<?> BACKPACK_CAPABILITY;
    private static boolean BACKPACK_CAPABILITY_RESOLVED = false;
    /**
     * Same once-only scheme for the Curios inventory method: resolveCuriosInventoryMethod sets the
     * flag first and keeps null if the lookup fails.
     */
    private static Method CURIOS_GET_INVENTORY_METHOD;
    private static boolean CURIOS_API_RESOLVED = false;

    /**
     * When a server player opens a menu that exposes a backpack context, remembers that backpack's
     * inventory slot as the player's active panel backpack. Any other menu leaves the previous
     * choice in place, and non-server players are ignored.
     */
    public static void onContainerOpen(
            PlayerContainerEvent.Open event
    ) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        Optional<Integer> openedSlot =
                tryGetBackpackSlotFromMenu(event.getContainer());

        openedSlot.ifPresent(slot ->
                ACTIVE_BACKPACK_SLOT.put(
                        player.m_20148_(),
                        slot
                )
        );
    }

    /**
     * Clears all per-player state on logout. flushActiveUtilityState runs first because it still
     * needs ACTIVE_BACKPACK_SLOT to find the backpack whose cached grids must be saved into its
     * stack.
     */
    public static void onPlayerLogout(
            PlayerEvent.PlayerLoggedOutEvent event
    ) {
        if (event.getEntity() instanceof ServerPlayer player) {
            flushActiveUtilityState(player);
            UUID playerId = player.m_20148_();

            ACTIVE_BACKPACK_SLOT.remove(playerId);
            LAST_SYNC_REQUEST_TICK.remove(playerId);
            LAST_FORCED_SYNC_REQUEST_TICK.remove(playerId);
            LAST_UTILITY_SYNC_REQUEST_TICK.remove(playerId);
            LAST_PANEL_SIGNATURE.remove(playerId);
            // The two backpack-keyed maps hold keys that also contain a slot and an identity hash,
            // so they are filtered by player id instead of removed by key.
            UPGRADE_FLAG_CACHE.entrySet().removeIf(entry -> entry.getKey().playerId().equals(playerId));
            LAST_UTILITY_FLAGS.entrySet().removeIf(entry -> entry.getKey().playerId().equals(playerId));
            // Also prunes idle utility states for every player at this point, not only the one
            // logging out.
            cleanupUtilityStateCache();
        }
    }

    /**
     * Acts only in the END phase and only for server players. It prunes idle utility state every
     * 1200 ticks of the player's tick counter, reapplies upgrade transitions for the active
     * backpack and, when a furnace upgrade is present, advances the embedded furnace by one tick.
     */
    public static void onPlayerTick(
            TickEvent.PlayerTickEvent event
    ) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        if (player.f_19797_ % 1200 == 0) {
            cleanupUtilityStateCache();
        }

        // Besides looking the backpack up, this may store a fallback slot in ACTIVE_BACKPACK_SLOT
        // when the remembered one no longer holds a backpack.
        Optional<BackpackAccess> active = getActiveBackpack(player);

        if (active.isEmpty()) {
            return;
        }

        BackpackAccess backpack = active.get();
        UpgradeFlags flags = getUpgradeFlags(player, backpack);
        // Transitions run on every tick, so removing a utility upgrade returns that grid's items
        // to the player even when no panel request arrives.
        handleUpgradeTransitions(player, backpack, flags);

        if (!flags.furnace()) {
            return;
        }

        // The furnace runs on the cached state, not on the tag, so between saves the tag can lag
        // behind the cache.
        UtilityState state = getUtilityState(backpack.stack);
        FurnaceTickResult furnaceTick = tickEmbeddedFurnace(player, state);

        // A change is saved at once when items moved, and otherwise only on ticks divisible by 20.
        // Burn and progress counters therefore reach the tag at most every 20 ticks, while item
        // moves are saved immediately.
        if (furnaceTick.changed()
                && (furnaceTick.inventoryChanged() || player.f_19797_ % 20 == 0)) {
            saveUtilityState(backpack.stack, state);
            touchBackpack(player, backpack);
        }
    }

    /**
     * Throttles client sync requests per player. Example: after a forced request accepted at tick
     * 100, a forced request at tick 105 passes the 2-tick check but fails the 10-tick check and is
     * dropped without updating either stamp; a forced request at tick 110 passes both and records
     * 110 in both maps.
     */
    public static void handleSyncRequest(
            ServerPlayer player,
            boolean force
    ) {
        if (player == null) {
            return;
        }

        UUID playerId = player.m_20148_();
        int now = player.f_19797_;

        // The default of Integer.MIN_VALUE / 2 keeps now - last from overflowing. With now = 0 the
        // difference is 1,073,741,824, far above any minimum.
        int last = LAST_SYNC_REQUEST_TICK.getOrDefault(playerId, Integer.MIN_VALUE / 2);
        if (isTooSoon(now, last, MIN_SYNC_REQUEST_TICKS)) {
            return;
        }

        // A forced request must pass both throttles. Its stamp is recorded before the ordinary
        // one, but both are written only once neither check has rejected the request.
        if (force) {
            int lastForced = LAST_FORCED_SYNC_REQUEST_TICK.getOrDefault(playerId, Integer.MIN_VALUE / 2);
            if (isTooSoon(now, lastForced, MIN_FORCED_SYNC_REQUEST_TICKS)) {
                return;
            }
            LAST_FORCED_SYNC_REQUEST_TICK.put(playerId, now);
        }

        LAST_SYNC_REQUEST_TICK.put(playerId, now);
        syncTo(player, force);
    }

    /** A tick count below the last stamp means a new (respawned) player object, so it is never too soon. */
    private static boolean isTooSoon(int now, int last, int minTicks) {
        // Example with minTicks 2 and last 100: now 100 and now 101 are too soon, now 102 is not.
        return now >= last && now - last < minTicks;
    }

    /**
     * Public entry point that always forces a send, so callers get a full panel even when the
     * signature has not changed since the last send.
     */
    public static void syncTo(ServerPlayer player) {
        syncTo(player, true);
    }

    /**
     * Sends the active backpack's first slots, name and utility flags, or an empty panel when no
     * backpack is found. Unless the send is forced, it is skipped when the signature of what would
     * be sent equals the last one sent to this player, which turns repeated unforced requests into
     * no-ops.
     */
    private static void syncTo(ServerPlayer player, boolean force) {
        Optional<BackpackAccess> access = getActiveBackpack(player);

        if (access.isEmpty()) {
            // The empty panel always uses signature 0, so consecutive unforced empty syncs send
            // only once.
            long signature = 0L;
            Long previous = LAST_PANEL_SIGNATURE.get(player.m_20148_());
            if (!force && previous != null && previous == signature) {
                return;
            }
            LAST_PANEL_SIGNATURE.put(player.m_20148_(), signature);
            ModNetwork.sendPanelSync(
                    player,
                    PanelSyncPacket.empty()
            );
            return;
        }

        BackpackAccess backpack = access.get();

        // The same count bounds both the signature and the packet, so any slot beyond
        // MAX_SYNC_SLOTS affects neither.
        int count = Math.min(
                backpack.handler.getSlots(),
                MAX_SYNC_SLOTS
        );

        UpgradeFlags flags = getUpgradeFlags(player, backpack);

        // The signature is computed before any stack is copied, so an unchanged panel costs one
        // read pass over the slots.
        long signature = computePanelSignature(backpack, count, flags);
        Long previous = LAST_PANEL_SIGNATURE.get(player.m_20148_());
        if (!force && previous != null && previous == signature) {
            return;
        }

        List<ItemStack> items = new ArrayList<>(count);
        List<Integer> counts = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            // Each stack is copied, so the packet list does not share stack objects with the
            // handler.
            ItemStack stack = backpack.handler
                    .getStackInSlot(i)
                    .m_41777_();

            items.add(stack);
            // Counts travel as a separate list beside the stacks, with 0 for empty slots.
            counts.add(stack.m_41619_() ? 0 : stack.m_41613_());
        }

        // The signature is recorded only when a packet actually goes out, so a skipped or failed
        // path keeps the old value.
        LAST_PANEL_SIGNATURE.put(player.m_20148_(), signature);

        ModNetwork.sendPanelSync(
                player,
                new PanelSyncPacket(
                        true,
                        backpack.playerInventorySlot,
                        count,
                        backpack.stack.m_41786_().getString(),
                        items,
                        counts,
                        flags.crafting(),
                        flags.furnace(),
                        flags.anvil(),
                        flags.smithing()
                )
        );
    }

    /**
     * Folds the slot index, the slot count, the display-name hash, the flags hash and, for each
     * slot, the item id hash, count and tag hash into one long by repeated mixSignature steps. An
     * empty slot mixes in 0, so emptying or filling a slot changes the sequence. Equal results are
     * treated by syncTo as an unchanged panel.
     */
    private static long computePanelSignature(BackpackAccess backpack, int count, UpgradeFlags flags) {
        long signature = 1469598103934665603L;
        signature = mixSignature(signature, backpack.playerInventorySlot);
        signature = mixSignature(signature, count);
        signature = mixSignature(signature, backpack.stack.m_41786_().getString().hashCode());
        signature = mixSignature(signature, flags.hashCode());

        for (int i = 0; i < count; i++) {
            ItemStack stack = backpack.handler.getStackInSlot(i);
            if (stack == null || stack.m_41619_()) {
                signature = mixSignature(signature, 0);
                continue;
            }

            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            signature = mixSignature(signature, id == null ? 0 : id.hashCode());
            signature = mixSignature(signature, stack.m_41613_());

            CompoundTag tag = stack.m_41783_();
            signature = mixSignature(signature, tag == null ? 0 : tag.hashCode());
        }

        return signature;
    }

    /**
     * One mixing step: xor the value into the running long, then multiply by an odd constant with
     * wrapping overflow, so both each value and its position in the sequence affect the result.
     * Example: current 0 and value 1 give the constant itself.
     */
    private static long mixSignature(long current, int value) {
        return (current ^ value) * 1099511628211L;
    }

    /**
     * Plain click entry point. It passes an empty drag list and an empty client cursor, so the
     * creative cursor adoption in handlePanelAction never applies to these calls.
     */
    public static void handleClick(
            ServerPlayer player,
            int backpackSlot,
            int storageSlot,
            int mouseButton
    ) {
        handlePanelAction(player, backpackSlot, storageSlot, mouseButton, PanelClickPacket.ACTION_CLICK, List.of(), ItemStack.f_41583_);
    }

    /**
     * Handles normal clicks, double-click collection, and left/right
     * drag distribution.
     *
     * action values:
     * 0 = normal click
     * 1 = double-click / collect matching items to cursor
     * 2 = drag distribution
     */
    public static void handlePanelAction(
            ServerPlayer player,
            int backpackSlot,
            int storageSlot,
            int mouseButton,
            int action,
            List<Integer> dragSlots,
            ItemStack clientCarried
    ) {
        // The slot comes from the client. A slot with no backpack, or a slot out of range, gives
        // empty, and the client is resynced without anything changing.
        Optional<BackpackAccess> access =
                getBackpack(player, backpackSlot);

        if (access.isEmpty()) {
            syncTo(player);
            return;
        }

        BackpackAccess backpack = access.get();

        // Only button 1 counts as right; every other button value acts as a left click.
        boolean right = mouseButton == 1;

        // In creative mode, take the client's cursor stack when the server cursor is empty.
        if (player.m_7500_()
                && player.f_36096_.m_142621_().m_41619_()
                && clientCarried != null
                && !clientCarried.m_41619_()) {
            // This happens only in creative mode and only while the server cursor is empty, so an
            // existing server cursor stack is never replaced.
            player.f_36096_.m_142503_(clientCarried.m_41777_());
        }

        // Drag and double-collect filter slots inside their helpers or by the check here. A normal
        // click with a bad slot, or an unknown action, resyncs and returns before touchBackpack,
        // so nothing is written back.
        if (action == PanelClickPacket.ACTION_DRAG_DISTRIBUTE) {
            handleDragDistribute(player, backpack.handler, dragSlots == null ? List.of() : dragSlots, right ? 1 : 0);
        } else if (action == PanelClickPacket.ACTION_DOUBLE_COLLECT) {
            if (storageSlot >= 0 && storageSlot < backpack.handler.getSlots()) {
                handleDoubleCollect(player, backpack.handler, storageSlot);
            }
        } else if (action == PanelClickPacket.ACTION_CLICK) {
            if (storageSlot < 0 || storageSlot >= backpack.handler.getSlots()) {
                syncTo(player);
                return;
            }

            // Both stacks are copies, so the helpers build new stacks and apply them only through
            // the handler or cursor setters.
            ItemStack carried = player.f_36096_.m_142621_().m_41777_();
            ItemStack inSlot = backpack.handler.getStackInSlot(storageSlot).m_41777_();

            if (!right) {
                handleLeftClick(player, backpack.handler, storageSlot, carried, inSlot);
            } else {
                handleRightClick(player, backpack.handler, storageSlot, carried, inSlot);
            }
        } else {
            syncTo(player);
            return;
        }

        // After an accepted action the stack is written back first, then the menu and cursor are
        // sent, then the panel, so all three reflect the same server state.
        touchBackpack(player, backpack);

        sendFullMenuAndCarried(player);
        syncTo(player);
    }

    private static void handleLeftClick(
            ServerPlayer player,
            IItemHandler handler,
            int slot,
            ItemStack carried,
            ItemStack inSlot
    ) {
        // Modifiable handlers get exact slot writes. Other handlers go through insertItem and
        // extractItem, which apply the handler's own rules.
        if (handler instanceof IItemHandlerModifiable modifiable) {
            handleLeftClickExact(player, handler, modifiable, slot, carried, inSlot);
            return;
        }

        if (carried.m_41619_()) {
            if (inSlot.m_41619_()) {
                return;
            }

            // With an empty cursor the fallback asks to extract the whole slot count, and whatever
            // the handler returns becomes the cursor.
            ItemStack extracted = handler.extractItem(
                    slot,
                    inSlot.m_41613_(),
                    false
            );

            player.f_36096_.m_142503_(extracted);
            return;
        }

        // Whatever insertItem does not accept becomes the new cursor, which covers a different
        // item in the slot as well as a full slot.
        ItemStack remainder = handler.insertItem(
                slot,
                carried.m_41777_(),
                false
        );

        player.f_36096_.m_142503_(remainder);
    }

    /**
     * Vanilla-like slot click semantics for modifiable backpack inventories,
     * writing slots directly through setStackInSlot.
     */
    private static void handleLeftClickExact(
            ServerPlayer player,
            IItemHandler handler,
            IItemHandlerModifiable modifiable,
            int slot,
            ItemStack carried,
            ItemStack inSlot
    ) {
        // An empty cursor picks up the whole slot. An item the slot rejects stays on the cursor.
        // An empty slot takes up to getSlotLimit. A matching stack tops up to the limit. Otherwise
        // the two stacks swap when the carried count fits the limit. Example: with limit 64, a
        // slot holding 60 matching items and a cursor of 10, room is 4, the slot becomes 64 and
        // the cursor keeps 6.
        if (carried.m_41619_()) {
            if (inSlot.m_41619_()) {
                return;
            }

            modifiable.setStackInSlot(slot, ItemStack.f_41583_);
            player.f_36096_.m_142503_(inSlot.m_41777_());
            return;
        }

        if (!handler.isItemValid(slot, carried)) {
            player.f_36096_.m_142503_(carried);
            return;
        }

        int maxAllowed = handler.getSlotLimit(slot);

        if (inSlot.m_41619_()) {
            // The cap is the handler's slot limit, not the item's normal maximum. Example: with
            // limit 256 and a cursor of 300, the slot gets 256 and 44 stay on the cursor.
            int move = Math.min(carried.m_41613_(), maxAllowed);

            ItemStack placed = carried.m_41777_();
            placed.m_41764_(move);

            ItemStack remaining = carried.m_41777_();
            remaining.m_41774_(move);

            modifiable.setStackInSlot(slot, placed);
            player.f_36096_.m_142503_(remaining);
            return;
        }

        if (ItemStack.m_150942_(inSlot, carried)) {
            int room = Math.max(0, handler.getSlotLimit(slot) - inSlot.m_41613_());
            int move = Math.min(room, carried.m_41613_());

            // A full matching slot leaves the cursor unchanged instead of swapping with it.
            if (move <= 0) {
                player.f_36096_.m_142503_(carried);
                return;
            }

            ItemStack newSlot = inSlot.m_41777_();
            newSlot.m_41769_(move);

            ItemStack remaining = carried.m_41777_();
            remaining.m_41774_(move);

            modifiable.setStackInSlot(slot, newSlot);
            player.f_36096_.m_142503_(remaining);
            return;
        }

        // A swap happens only when the whole carried stack fits under the slot limit; otherwise
        // neither stack moves.
        if (carried.m_41613_() <= maxAllowed && handler.isItemValid(slot, carried)) {
            modifiable.setStackInSlot(slot, carried.m_41777_());
            player.f_36096_.m_142503_(inSlot.m_41777_());
        } else {
            player.f_36096_.m_142503_(carried);
        }
    }

    private static void handleRightClick(
            ServerPlayer player,
            IItemHandler handler,
            int slot,
            ItemStack carried,
            ItemStack inSlot
    ) {
        // Modifiable handlers use the exact path with direct slot writes; other handlers fall
        // through to insertItem and extractItem.
        if (handler instanceof IItemHandlerModifiable modifiable) {
            handleRightClickExact(player, handler, modifiable, slot, carried, inSlot);
            return;
        }

        if (carried.m_41619_()) {
            if (inSlot.m_41619_()) {
                return;
            }

            // Half of the slot is taken, rounded up: 7 gives 4, 1 gives 1.
            int take = (inSlot.m_41613_() + 1) / 2;

            ItemStack extracted = handler.extractItem(
                    slot,
                    take,
                    false
            );

            player.f_36096_.m_142503_(extracted);
            return;
        }

        ItemStack one = carried.m_41777_();
        one.m_41764_(1);

        // A single item is offered to the slot, and the cursor loses it only when the handler
        // accepted all of it, so a refused item stays on the cursor.
        ItemStack remainder = handler.insertItem(
                slot,
                one,
                false
        );

        if (remainder.m_41619_()) {
            carried.m_41774_(1);
        }

        player.f_36096_.m_142503_(carried);
    }

    private static void handleRightClickExact(
            ServerPlayer player,
            IItemHandler handler,
            IItemHandlerModifiable modifiable,
            int slot,
            ItemStack carried,
            ItemStack inSlot
    ) {
        // Uses the same half-and-one rules as handleRightClick, but with direct slot writes.
        // Picking up from a slot of 5 takes 3 and leaves 2; picking up from a slot of 1 takes 1
        // and empties the slot. A full slot or a different item leaves the cursor as it was, with
        // no swap, unlike a left click.
        if (carried.m_41619_()) {
            if (inSlot.m_41619_()) {
                return;
            }

            int take = (inSlot.m_41613_() + 1) / 2;

            ItemStack taken = inSlot.m_41777_();
            taken.m_41764_(take);

            ItemStack remainingSlot = inSlot.m_41777_();
            remainingSlot.m_41774_(take);

            // A slot emptied by the pickup is set to the empty stack rather than stored as a
            // zero-count stack.
            modifiable.setStackInSlot(
                    slot,
                    remainingSlot.m_41619_() ? ItemStack.f_41583_ : remainingSlot
            );

            player.f_36096_.m_142503_(taken);
            return;
        }

        if (!handler.isItemValid(slot, carried)) {
            player.f_36096_.m_142503_(carried);
            return;
        }

        // Placing into an empty slot moves exactly one item and leaves the rest on the cursor.
        if (inSlot.m_41619_()) {
            ItemStack placed = carried.m_41777_();
            placed.m_41764_(1);

            ItemStack remaining = carried.m_41777_();
            remaining.m_41774_(1);

            modifiable.setStackInSlot(slot, placed);
            player.f_36096_.m_142503_(remaining);
            return;
        }

        if (ItemStack.m_150942_(inSlot, carried)) {
            int limit = handler.getSlotLimit(slot);

            if (inSlot.m_41613_() < limit) {
                ItemStack newSlot = inSlot.m_41777_();
                newSlot.m_41769_(1);

                ItemStack remaining = carried.m_41777_();
                remaining.m_41774_(1);

                modifiable.setStackInSlot(slot, newSlot);
                player.f_36096_.m_142503_(remaining);
            } else {
                // Stack is full. Keep the carried stack untouched. Never split,
                // merge, or consume it here.
                player.f_36096_.m_142503_(carried);
            }
            return;
        }

        // Different item already occupies this slot. Keep the carried stack
        // untouched. Never split or consume it.
        player.f_36096_.m_142503_(carried);
    }

    private static void handleDoubleCollect(
            ServerPlayer player,
            IItemHandler handler,
            int clickedSlot
    ) {
        // Gathers matching items onto the cursor, first from the clicked slot and then from the
        // other slots in index order, until the cursor reaches max. Only modifiable handlers take
        // part; other handlers leave everything unchanged.
        if (!(handler instanceof IItemHandlerModifiable modifiable)) {
            return;
        }

        ItemStack carried = player.f_36096_.m_142621_().m_41777_();
        ItemStack clicked = handler.getStackInSlot(clickedSlot).m_41777_();
        // The reference is the cursor stack when it holds something, otherwise the clicked stack,
        // and in that case the result starts at count 0. Example: empty cursor, clicked slot 5
        // holds 10 stone, slots 3 and 7 hold 30 each, limit 64: it takes 10 from slot 5, then 30
        // from slot 3, then 24 from slot 7, which keeps 6.
        ItemStack reference = carried.m_41619_() ? clicked : carried;

        if (reference.m_41619_()) {
            return;
        }

        // max is the larger of the item's normal maximum and the clicked slot's limit, so a slot
        // limit above the item maximum lets the cursor collect past that maximum.
        int max = Math.max(reference.m_41741_(), handler.getSlotLimit(clickedSlot));

        ItemStack result = carried.m_41619_() ? reference.m_41777_() : carried.m_41777_();

        if (carried.m_41619_()) {
            result.m_41764_(0);
        }

        int room = max - result.m_41613_();

        // A cursor already at max is handed back as it is, and no slot is touched.
        if (room <= 0) {
            player.f_36096_.m_142503_(result);
            return;
        }

        room = collectFromSlot(modifiable, clickedSlot, reference, result, room);

        for (int i = 0; i < handler.getSlots() && room > 0; i++) {
            if (i == clickedSlot) {
                continue;
            }

            room = collectFromSlot(modifiable, i, reference, result, room);
        }

        player.f_36096_.m_142503_(result.m_41619_() ? ItemStack.f_41583_ : result);
    }

    /**
     * Moves min(room, slot count) from a matching slot into result, which is grown in place. It
     * writes the reduced slot back and returns the room still left; an empty or non-matching slot
     * returns room unchanged.
     */
    private static int collectFromSlot(
            IItemHandlerModifiable modifiable,
            int slot,
            ItemStack reference,
            ItemStack result,
            int room
    ) {
        ItemStack inSlot = modifiable.getStackInSlot(slot).m_41777_();

        if (inSlot.m_41619_() || !ItemStack.m_150942_(inSlot, reference)) {
            return room;
        }

        int move = Math.min(room, inSlot.m_41613_());

        if (move <= 0) {
            return room;
        }

        result.m_41769_(move);
        inSlot.m_41774_(move);

        modifiable.setStackInSlot(
                slot,
                inSlot.m_41619_() ? ItemStack.f_41583_ : inSlot
        );

        return room - move;
    }

    private static void handleDragDistribute(
            ServerPlayer player,
            IItemHandler handler,
            List<Integer> rawSlots,
            int button
    ) {
        // Works on a copy of the cursor that the placement helpers shrink in place, and writes
        // that copy back at every exit. Only modifiable handlers take part.
        if (!(handler instanceof IItemHandlerModifiable modifiable)) {
            return;
        }

        ItemStack carried = player.f_36096_.m_142621_().m_41777_();

        if (carried.m_41619_() || rawSlots == null || rawSlots.isEmpty()) {
            player.f_36096_.m_142503_(carried);
            return;
        }

        // Keeps the client's order but drops nulls, out-of-range indexes, duplicates and slots
        // that cannot take the carried stack. Eligibility is judged against slot contents before
        // any placement.
        List<Integer> slots = new ArrayList<>();
        for (Integer raw : rawSlots) {
            if (raw == null) {
                continue;
            }

            int slot = raw;

            if (slot >= 0
                    && slot < handler.getSlots()
                    && !slots.contains(slot)
                    && canDragPlace(handler, slot, carried)
            ) {
                slots.add(slot);
            }
        }

        // With no eligible slot the cursor is written back unchanged.
        if (slots.isEmpty()) {
            player.f_36096_.m_142503_(carried);
            return;
        }

        if (button == 1) {
            // Right-drag distributes exactly one item per eligible slot.
            for (int slot : slots) {
                if (carried.m_41619_()) {
                    break;
                }

                // A slot that cannot take one more item is passed over, and the loop moves on to
                // the next selected slot.
                placeOne(modifiable, handler, slot, carried);
            }

            player.f_36096_.m_142503_(carried.m_41619_() ? ItemStack.f_41583_ : carried);
            return;
        }

        // Left-drag spreads the carried stack evenly across all selected slots.
        distributeCarriedAcrossSlots(modifiable, handler, slots, carried);
        player.f_36096_.m_142503_(carried.m_41619_() ? ItemStack.f_41583_ : carried);
    }

    /**
     * Repeats rounds. Each round lists the selected slots that still accept the carried item and
     * are under their limit, and gives each an equal share of count / open slots, at least 1. It
     * stops when the cursor empties, no slot is open, or a round moves nothing. Example: 10 items
     * over 3 empty slots give share 3 and counts 3, 3, 3 with 1 left; the next round's share is
     * max(1, 1 / 3) = 1, so the first slot gets the last item, ending at 4, 3, 3.
     */
    private static void distributeCarriedAcrossSlots(
            IItemHandlerModifiable modifiable,
            IItemHandler handler,
            List<Integer> slots,
            ItemStack carried
    ) {
        while (!carried.m_41619_()) {
            List<Integer> openSlots = new ArrayList<>();

            for (int slot : slots) {
                ItemStack current = modifiable.getStackInSlot(slot);
                if (!handler.isItemValid(slot, carried)) {
                    continue;
                }

                if (current.m_41619_() || ItemStack.m_150942_(current, carried)) {
                    if (current.m_41613_() < handler.getSlotLimit(slot)) {
                        openSlots.add(slot);
                    }
                }
            }

            if (openSlots.isEmpty()) {
                break;
            }

            int share = Math.max(1, carried.m_41613_() / openSlots.size());
            boolean movedAny = false;

            for (int slot : openSlots) {
                if (carried.m_41619_()) {
                    break;
                }

                ItemStack current = modifiable.getStackInSlot(slot).m_41777_();
                // Room is computed in long and clamped to the range 0 to Integer.MAX_VALUE before
                // it is narrowed back to int.
                int room = (int) Math.min(Integer.MAX_VALUE,
                        Math.max(0L, (long) handler.getSlotLimit(slot) - current.m_41613_()));
                int move = Math.min(carried.m_41613_(), Math.min(room, share));

                if (move <= 0) {
                    continue;
                }

                if (current.m_41619_()) {
                    ItemStack placed = carried.m_41777_();
                    placed.m_41764_(move);
                    modifiable.setStackInSlot(slot, placed);
                } else {
                    current.m_41764_(safeCountAdd(current.m_41613_(), move));
                    modifiable.setStackInSlot(slot, current);
                }

                carried.m_41774_(move);
                movedAny = true;
            }

            // Without this check a round in which every slot had room 0 would repeat forever.
            if (!movedAny) {
                break;
            }
        }
    }

    /**
     * Adds two counts in long and caps the sum at Integer.MAX_VALUE instead of wrapping. Example:
     * 2,147,483,000 + 1,000 gives 2,147,483,647.
     */
    private static int safeCountAdd(int first, int second) {
        return (int) Math.min(Integer.MAX_VALUE, (long) first + second);
    }

    /**
     * A slot is eligible when the handler accepts the item and the slot is empty, or holds a
     * matching stack below the handler's slot limit.
     */
    private static boolean canDragPlace(IItemHandler handler, int slot, ItemStack carried) {
        if (carried.m_41619_() || !handler.isItemValid(slot, carried)) {
            return false;
        }

        ItemStack inSlot = handler.getStackInSlot(slot);
        if (inSlot.m_41619_()) {
            return true;
        }

        if (!ItemStack.m_150942_(inSlot, carried)) {
            return false;
        }

        int limit = handler.getSlotLimit(slot);
        return inSlot.m_41613_() < limit;
    }

    /**
     * Puts exactly one carried item into the slot and shrinks carried in place. It returns false
     * without any change when the slot rejects the item, holds a different item, or is at its
     * limit.
     */
    private static boolean placeOne(
            IItemHandlerModifiable modifiable,
            IItemHandler handler,
            int slot,
            ItemStack carried
    ) {
        if (carried.m_41619_() || !handler.isItemValid(slot, carried)) {
            return false;
        }

        ItemStack inSlot = modifiable.getStackInSlot(slot).m_41777_();

        if (!inSlot.m_41619_() && !ItemStack.m_150942_(inSlot, carried)) {
            return false;
        }

        int limit = handler.getSlotLimit(slot);

        if (!inSlot.m_41619_() && inSlot.m_41613_() >= limit) {
            return false;
        }

        if (inSlot.m_41619_()) {
            ItemStack placed = carried.m_41777_();
            placed.m_41764_(1);
            modifiable.setStackInSlot(slot, placed);
        } else {
            inSlot.m_41769_(1);
            modifiable.setStackInSlot(slot, inSlot);
        }

        carried.m_41774_(1);
        return true;
    }

    /**
     * Opening a utility is a sync-only request with no slot and an empty client cursor. It goes
     * through the utility sync throttle and sends the current grid without editing it.
     */
    public static void handleOpenUtility(
            ServerPlayer player,
            int backpackSlot,
            int utilityType
    ) {
        handleUtilityAction(player, backpackSlot, utilityType, -1, 0, UtilityClickPacket.ACTION_REQUEST_SYNC, List.of(), ItemStack.f_41583_);
    }

    public static void handleUtilityAction(
            ServerPlayer player,
            int backpackSlot,
            int utilityType,
            int utilitySlot,
            int mouseButton,
            int action,
            List<Integer> dragSlots,
            ItemStack clientCarried
    ) {
        // Entry point for actions in a utility grid. It reapplies upgrade transitions, answers a
        // utility whose upgrade is missing with an empty state, and throttles pure sync requests.
        // For click, double-collect and drag actions it edits the cached UtilityState, saves it
        // into the backpack tag, writes the stack back and resends the menu.
        Optional<BackpackAccess> access = getBackpack(player, backpackSlot);

        if (access.isEmpty()) {
            syncTo(player);
            return;
        }

        BackpackAccess backpack = access.get();
        UpgradeFlags flags = getUpgradeFlags(player, backpack);
        handleUpgradeTransitions(player, backpack, flags);

        // An empty UtilityState makes the client show blank slots for a utility the backpack does
        // not allow, and nothing in the stored state is touched.
        if (!flags.allows(utilityType)) {
            sendUtilitySync(player, utilityType, new UtilityState());
            syncTo(player);
            return;
        }

        boolean requestOnly = action == UtilityClickPacket.ACTION_REQUEST_SYNC;

        // Only pure sync requests are throttled; real actions are never rate-limited here. Any
        // action that is neither a sync request nor one of the three known edits resyncs the panel
        // and stops.
        if (requestOnly) {
            UUID playerId = player.m_20148_();
            int now = player.f_19797_;
            int last = LAST_UTILITY_SYNC_REQUEST_TICK.getOrDefault(playerId, Integer.MIN_VALUE / 2);
            if (isTooSoon(now, last, MIN_UTILITY_SYNC_REQUEST_TICKS)) {
                return;
            }
            LAST_UTILITY_SYNC_REQUEST_TICK.put(playerId, now);
        } else if (action != UtilityClickPacket.ACTION_CLICK_SLOT
                && action != UtilityClickPacket.ACTION_DOUBLE_COLLECT
                && action != UtilityClickPacket.ACTION_DRAG_DISTRIBUTE) {
            syncTo(player);
            return;
        }

        // Fetching the state also creates the backpack's utility UUID in its tag if the stack had
        // none.
        UtilityState state = getUtilityState(backpack.stack);

        if (player.m_7500_()
                && player.f_36096_.m_142621_().m_41619_()
                && clientCarried != null
                && !clientCarried.m_41619_()) {
            player.f_36096_.m_142503_(clientCarried.m_41777_());
        }

        // Each edit is followed by a save into the tag and touchBackpack, so the stack written
        // back already holds the new grid.
        if (action == UtilityClickPacket.ACTION_CLICK_SLOT) {
            handleUtilitySlotClick(player, utilityType, state, utilitySlot, mouseButton == 1 ? 1 : 0);
            saveUtilityState(backpack.stack, state);
            touchBackpack(player, backpack);
            sendFullMenuAndCarried(player);
        } else if (action == UtilityClickPacket.ACTION_DOUBLE_COLLECT) {
            handleUtilityDoubleCollect(player, utilityType, state, utilitySlot);
            saveUtilityState(backpack.stack, state);
            touchBackpack(player, backpack);
            sendFullMenuAndCarried(player);
        } else if (action == UtilityClickPacket.ACTION_DRAG_DISTRIBUTE) {
            handleUtilityDragDistribute(player, utilityType, state, dragSlots == null ? List.of() : dragSlots, mouseButton == 1 ? 1 : 0);
            saveUtilityState(backpack.stack, state);
            touchBackpack(player, backpack);
            sendFullMenuAndCarried(player);
        }

        // The utility view is sent after every accepted request or action, but the panel is
        // resynced only after actions, so opening a utility does not resend the whole backpack.
        sendUtilitySync(player, utilityType, state);
        if (!requestOnly) {
            syncTo(player);
        }
    }

    public static void handleUtilityRename(
            ServerPlayer player,
            int backpackSlot,
            int utilityType,
            String renameText
    ) {
        // Sets a new anvil name after the same backpack and upgrade checks as handleUtilityAction.
        // Only the anvil type is accepted; any other type gets an empty state.
        Optional<BackpackAccess> access = getBackpack(player, backpackSlot);

        if (access.isEmpty()) {
            syncTo(player);
            return;
        }

        BackpackAccess backpack = access.get();
        UpgradeFlags flags = getUpgradeFlags(player, backpack);
        handleUpgradeTransitions(player, backpack, flags);

        if (utilityType != OpenUtilityPacket.TYPE_ANVIL || !flags.anvil()) {
            sendUtilitySync(player, utilityType, new UtilityState());
            syncTo(player);
            return;
        }

        UtilityState state = getUtilityState(backpack.stack);
        // The name is cleaned before it is stored, and the anvil result and cost sent back are
        // recomputed from it by sendUtilitySync.
        state.anvilName = sanitizeAnvilName(renameText);
        saveUtilityState(backpack.stack, state);
        touchBackpack(player, backpack);
        sendUtilitySync(player, utilityType, state);
        syncTo(player);
    }

    private static void handleUtilitySlotClick(
            ServerPlayer player,
            int utilityType,
            UtilityState state,
            int slot,
            int button
    ) {
        // Routes a click by utility and slot index. The highest index of each grid is the output
        // and takes a result: 9 for crafting, 2 for the furnace and anvil, 3 for smithing. Lower
        // indexes are inputs edited like normal slots, and any other index is ignored.
        if (utilityType == OpenUtilityPacket.TYPE_CRAFTING) {
            if (slot == 9) {
                takeCraftingResult(player, state);
            } else if (slot >= 0 && slot < 9) {
                clickVirtualStack(player, state.crafting, slot, button, false);
            }
            return;
        }

        if (utilityType == OpenUtilityPacket.TYPE_FURNACE) {
            if (slot == FURNACE_RESULT_SLOT) {
                takeResultSlot(player, state.furnace, FURNACE_RESULT_SLOT, button);
            } else if (slot == FURNACE_INPUT_SLOT || slot == FURNACE_FUEL_SLOT) {
                clickVirtualStack(player, state.furnace, slot, button, false);
                if (slot == FURNACE_INPUT_SLOT) {
                    // Any click on the furnace input restarts cooking. Progress goes to 0 and the
                    // total goes back to 200, which tickEmbeddedFurnace treats as unset and
                    // replaces with the recipe's time on the next cooking tick.
                    state.furnaceCookProgress = 0;
                    state.furnaceCookTotal = 200;
                }
            }
            return;
        }

        if (utilityType == OpenUtilityPacket.TYPE_ANVIL) {
            if (slot == 2) {
                takeAnvilResult(player, state);
            } else if (slot >= 0 && slot < 2) {
                clickVirtualStack(player, state.anvil, slot, button, false);
            }
            return;
        }

        if (utilityType == OpenUtilityPacket.TYPE_SMITHING) {
            if (slot == 3) {
                takeSmithingResult(player, state);
            } else if (slot >= 0 && slot < 3) {
                clickVirtualStack(player, state.smithing, slot, button, false);
            }
        }
    }

    /**
     * Returns the live array inside the state, not a copy, so callers that assign into it change
     * the state directly. An unknown type or a null state gives null.
     */
    private static ItemStack[] getUtilityInputSlots(UtilityState state, int utilityType) {
        if (state == null) {
            return null;
        }
        return switch (utilityType) {
            case OpenUtilityPacket.TYPE_CRAFTING -> state.crafting;
            case OpenUtilityPacket.TYPE_FURNACE -> state.furnace;
            case OpenUtilityPacket.TYPE_ANVIL -> state.anvil;
            case OpenUtilityPacket.TYPE_SMITHING -> state.smithing;
            default -> null;
        };
    }

    /**
     * Marks which indexes of each array are inputs. The furnace result index is left out, so
     * double-collect and drags never take from it or place into it.
     */
    private static boolean isUtilityInputSlot(int utilityType, int slot) {
        return switch (utilityType) {
            case OpenUtilityPacket.TYPE_CRAFTING -> slot >= 0 && slot < 9;
            case OpenUtilityPacket.TYPE_FURNACE -> slot == FURNACE_INPUT_SLOT || slot == FURNACE_FUEL_SLOT;
            case OpenUtilityPacket.TYPE_ANVIL -> slot >= 0 && slot < 2;
            case OpenUtilityPacket.TYPE_SMITHING -> slot >= 0 && slot < 3;
            default -> false;
        };
    }

    private static void handleUtilityDoubleCollect(
            ServerPlayer player,
            int utilityType,
            UtilityState state,
            int clickedSlot
    ) {
        // Works like handleDoubleCollect but over a virtual grid, collecting only from input slots
        // and capped at the item's own maximum instead of a slot limit. Example: cursor of 5 iron
        // with maximum 64 gives room 59; a clicked slot of 40 gives 40, then another input of 30
        // gives 19 and keeps 11.
        ItemStack[] slots = getUtilityInputSlots(state, utilityType);
        if (slots == null || !isUtilityInputSlot(utilityType, clickedSlot) || clickedSlot < 0 || clickedSlot >= slots.length) {
            return;
        }

        ItemStack carried = player.f_36096_.m_142621_().m_41777_();
        ItemStack clicked = safe(slots[clickedSlot]).m_41777_();
        ItemStack reference = !carried.m_41619_() ? carried.m_41777_() : clicked.m_41777_();

        if (reference.m_41619_()) {
            return;
        }

        if (!carried.m_41619_() && !ItemStack.m_150942_(carried, reference)) {
            return;
        }

        ItemStack result = carried.m_41619_() ? reference.m_41777_() : carried.m_41777_();
        if (carried.m_41619_()) {
            result.m_41764_(0);
        }

        // A cursor already at the item maximum is returned unchanged and no slot is read.
        int room = Math.max(0, reference.m_41741_() - result.m_41613_());
        if (room <= 0) {
            player.f_36096_.m_142503_(result);
            return;
        }

        room = collectFromVirtualSlot(slots, clickedSlot, reference, result, room);
        for (int i = 0; i < slots.length && room > 0; i++) {
            if (i == clickedSlot || !isUtilityInputSlot(utilityType, i)) {
                continue;
            }
            room = collectFromVirtualSlot(slots, i, reference, result, room);
        }

        player.f_36096_.m_142503_(result.m_41619_() ? ItemStack.f_41583_ : result);
    }

    /**
     * Array form of collectFromSlot. Bounds and room are checked first, the slot is written with
     * the reduced stack or the empty stack, and the remaining room is returned.
     */
    private static int collectFromVirtualSlot(
            ItemStack[] slots,
            int slot,
            ItemStack reference,
            ItemStack result,
            int room
    ) {
        if (slot < 0 || slot >= slots.length || room <= 0) {
            return room;
        }

        ItemStack inSlot = safe(slots[slot]).m_41777_();
        if (inSlot.m_41619_() || !ItemStack.m_150942_(inSlot, reference)) {
            return room;
        }

        int move = Math.min(room, inSlot.m_41613_());
        if (move <= 0) {
            return room;
        }

        result.m_41769_(move);
        inSlot.m_41774_(move);
        slots[slot] = inSlot.m_41619_() ? ItemStack.f_41583_ : inSlot;
        return room - move;
    }

    private static void handleUtilityDragDistribute(
            ServerPlayer player,
            int utilityType,
            UtilityState state,
            List<Integer> rawSlots,
            int button
    ) {
        // Drag spreading for virtual grids, with the same eligibility filter, right-drag one-each
        // and left-drag even rounds as the backpack version. It is limited to input slots and
        // capped by the item's own maximum instead of a handler slot limit. With no grid, no
        // carried items or no eligible slot, the cursor is written back unchanged.
        ItemStack[] slotsArray = getUtilityInputSlots(state, utilityType);
        ItemStack carried = player.f_36096_.m_142621_().m_41777_();
        if (slotsArray == null || carried.m_41619_() || rawSlots == null || rawSlots.isEmpty()) {
            player.f_36096_.m_142503_(carried);
            return;
        }

        List<Integer> slots = new ArrayList<>();
        for (Integer raw : rawSlots) {
            if (raw == null) {
                continue;
            }
            int slot = raw;
            if (isUtilityInputSlot(utilityType, slot)
                    && slot >= 0
                    && slot < slotsArray.length
                    && !slots.contains(slot)
                    && canVirtualDragPlace(slotsArray[slot], carried)) {
                slots.add(slot);
            }
        }

        if (slots.isEmpty()) {
            player.f_36096_.m_142503_(carried);
            return;
        }

        if (button == 1) {
            for (int slot : slots) {
                if (carried.m_41619_()) {
                    break;
                }
                placeOneVirtual(slotsArray, slot, carried);
            }
            player.f_36096_.m_142503_(carried.m_41619_() ? ItemStack.f_41583_ : carried);
            return;
        }

        // Same round scheme as distributeCarriedAcrossSlots. Example with maximum 64: a cursor of
        // 64 over two empty crafting slots gives 32 and 32 in one round.
        while (!carried.m_41619_()) {
            List<Integer> openSlots = new ArrayList<>();
            for (int slot : slots) {
                ItemStack current = safe(slotsArray[slot]);
                if (canVirtualDragPlace(current, carried) && current.m_41613_() < carried.m_41741_()) {
                    openSlots.add(slot);
                }
            }

            if (openSlots.isEmpty()) {
                break;
            }

            int share = Math.max(1, carried.m_41613_() / openSlots.size());
            boolean movedAny = false;
            for (int slot : openSlots) {
                if (carried.m_41619_()) {
                    break;
                }

                ItemStack current = safe(slotsArray[slot]).m_41777_();
                int room = Math.max(0, carried.m_41741_() - current.m_41613_());
                int move = Math.min(carried.m_41613_(), Math.min(room, share));
                if (move <= 0) {
                    continue;
                }

                if (current.m_41619_()) {
                    ItemStack placed = carried.m_41777_();
                    placed.m_41764_(move);
                    slotsArray[slot] = placed;
                } else {
                    current.m_41764_(safeCountAdd(current.m_41613_(), move));
                    slotsArray[slot] = current;
                }

                carried.m_41774_(move);
                movedAny = true;
            }

            // Stops a round in which every open slot had room 0, so the loop cannot spin.
            if (!movedAny) {
                break;
            }
        }

        player.f_36096_.m_142503_(carried.m_41619_() ? ItemStack.f_41583_ : carried);
    }

    /**
     * An empty or null slot accepts any non-empty carried stack. A matching slot accepts while its
     * count is below the smaller of the two stacks' maximums.
     */
    private static boolean canVirtualDragPlace(ItemStack current, ItemStack carried) {
        if (carried.m_41619_()) {
            return false;
        }
        current = safe(current);
        if (current.m_41619_()) {
            return true;
        }
        if (!ItemStack.m_150942_(current, carried)) {
            return false;
        }
        return current.m_41613_() < Math.min(current.m_41741_(), carried.m_41741_());
    }

    /**
     * Moves one item into the array slot under the same maximum rule and shrinks carried in place.
     * It returns false for a bad index, a different item or a full slot.
     */
    private static boolean placeOneVirtual(ItemStack[] slots, int slot, ItemStack carried) {
        if (carried.m_41619_() || slot < 0 || slot >= slots.length) {
            return false;
        }

        ItemStack inSlot = safe(slots[slot]).m_41777_();
        if (!inSlot.m_41619_() && !ItemStack.m_150942_(inSlot, carried)) {
            return false;
        }

        int limit = inSlot.m_41619_() ? carried.m_41741_() : Math.min(inSlot.m_41741_(), carried.m_41741_());
        if (!inSlot.m_41619_() && inSlot.m_41613_() >= limit) {
            return false;
        }

        if (inSlot.m_41619_()) {
            ItemStack placed = carried.m_41777_();
            placed.m_41764_(1);
            slots[slot] = placed;
        } else {
            inSlot.m_41769_(1);
            slots[slot] = inSlot;
        }
        carried.m_41774_(1);
        return true;
    }

    private static void clickVirtualStack(
            ServerPlayer player,
            ItemStack[] slots,
            int slot,
            int button,
            boolean outputOnly
    ) {
        // A click on one array slot, following vanilla slot behaviour; outputOnly makes the call a
        // no-op. Left click picks up everything, drops everything into an empty slot, tops up a
        // matching slot to the smaller maximum, or swaps with a different item. Right click picks
        // up half rounded up, or places one item into an empty or non-full matching slot; every
        // other right click changes nothing.
        if (slot < 0 || slot >= slots.length || outputOnly) {
            return;
        }

        ItemStack carried = player.f_36096_.m_142621_().m_41777_();
        ItemStack inSlot = safe(slots[slot]);

        if (button == 0) {
            if (carried.m_41619_()) {
                // The slot's own stack object moves to the cursor and the slot gets the empty
                // stack, so the two never share an object.
                player.f_36096_.m_142503_(inSlot);
                slots[slot] = ItemStack.f_41583_;
                return;
            }

            if (inSlot.m_41619_()) {
                slots[slot] = carried.m_41777_();
                player.f_36096_.m_142503_(ItemStack.f_41583_);
                return;
            }

            // A full matching slot, where room is 0, leaves both stacks alone instead of swapping
            // them.
            if (ItemStack.m_150942_(inSlot, carried)) {
                int room = Math.max(0, Math.min(inSlot.m_41741_(), carried.m_41741_()) - inSlot.m_41613_());
                int move = Math.min(room, carried.m_41613_());
                if (move > 0) {
                    inSlot.m_41769_(move);
                    carried.m_41774_(move);
                    slots[slot] = inSlot;
                    player.f_36096_.m_142503_(carried);
                }
                return;
            }

            slots[slot] = carried;
            player.f_36096_.m_142503_(inSlot);
            return;
        }

        if (carried.m_41619_()) {
            if (inSlot.m_41619_()) {
                return;
            }

            // Example: a slot of 9 gives 5 to the cursor and keeps 4.
            int take = (inSlot.m_41613_() + 1) / 2;
            ItemStack picked = inSlot.m_41777_();
            picked.m_41764_(take);
            inSlot.m_41774_(take);
            slots[slot] = inSlot.m_41619_() ? ItemStack.f_41583_ : inSlot;
            player.f_36096_.m_142503_(picked);
            return;
        }

        if (inSlot.m_41619_()) {
            ItemStack one = carried.m_41777_();
            one.m_41764_(1);
            slots[slot] = one;
            carried.m_41774_(1);
            player.f_36096_.m_142503_(carried);
            return;
        }

        // A different item or a full slot ignores the right click entirely.
        if (ItemStack.m_150942_(inSlot, carried)
                && inSlot.m_41613_() < Math.min(inSlot.m_41741_(), carried.m_41741_())) {
            inSlot.m_41769_(1);
            carried.m_41774_(1);
            slots[slot] = inSlot;
            player.f_36096_.m_142503_(carried);
        }
    }

    private static void takeResultSlot(
            ServerPlayer player,
            ItemStack[] slots,
            int slot,
            int button
    ) {
        // Takes a finished furnace output. An empty cursor takes everything; a matching cursor
        // takes as much as fits under the smaller maximum and leaves the rest in the slot. A
        // different item on the cursor leaves both stacks untouched. Example: cursor 60, result
        // 10, maximum 64: 4 move and 6 stay.
        if (slot < 0 || slot >= slots.length) {
            return;
        }

        ItemStack result = safe(slots[slot]);
        if (result.m_41619_()) {
            return;
        }

        ItemStack carried = player.f_36096_.m_142621_().m_41777_();

        if (carried.m_41619_()) {
            player.f_36096_.m_142503_(result.m_41777_());
            slots[slot] = ItemStack.f_41583_;
            return;
        }

        if (ItemStack.m_150942_(carried, result)) {
            int room = Math.max(0, Math.min(carried.m_41741_(), result.m_41741_()) - carried.m_41613_());
            int move = Math.min(room, result.m_41613_());
            if (move > 0) {
                carried.m_41769_(move);
                result.m_41774_(move);
                player.f_36096_.m_142503_(carried);
                slots[slot] = result.m_41619_() ? ItemStack.f_41583_ : result;
            }
        }
    }

    private static void takeCraftingResult(
            ServerPlayer player,
            UtilityState state
    ) {
        // Matches the 3x3 grid against crafting recipes in a throwaway container. Only when the
        // whole result fits on the cursor does it give the result and consume one item from every
        // filled slot. Any throwable inside is swallowed silently.
        try {
            // A menu with no type and id -1 serves only as the owner the crafting container
            // requires. Its overrides return an empty stack for m_7648_ and true for m_6875_.
            AbstractContainerMenu dummy = new AbstractContainerMenu(
                    null,
                    -1
            ) {
                @Override
                public ItemStack m_7648_(
                        Player player,
                        int slot
                ) {
                    return ItemStack.f_41583_;
                }

                @Override
                public boolean m_6875_(
                        Player player
                ) {
                    return true;
                }
            };

            TransientCraftingContainer container =
                    new TransientCraftingContainer(
                            dummy,
                            3,
                            3
                    );

            for (int i = 0; i < 9; i++) {
                container.m_6836_(
                        i,
                        safe(state.crafting[i]).m_41777_()
                );
            }

            Optional<CraftingRecipe> recipe =
                    player.m_9236_()
                            .m_7465_()
                            .m_44015_(
                                    RecipeType.f_44107_,
                                    container,
                                    player.m_9236_()
                            );

            if (recipe.isEmpty()) {
                return;
            }

            ItemStack result =
                    recipe.get().m_5874_(
                            container,
                            player.m_9236_().m_9598_()
                    );

            if (result.m_41619_()) {
                return;
            }

            ItemStack carried =
                    player.f_36096_
                            .m_142621_()
                            .m_41777_();

            // The result is all-or-nothing: if it cannot merge completely onto the cursor, nothing
            // is consumed.
            if (!canMergeCarried(carried, result)) {
                return;
            }

            // Remainders are taken from the container before the grid changes, so they describe
            // the inputs that made the result.
            NonNullList<ItemStack> remainingItems =
                    recipe.get().m_7457_(container);

            mergeIntoCarried(player, carried, result);
            for (int i = 0; i < 9; i++) {
                ItemStack input = safe(state.crafting[i]).m_41777_();
                if (!input.m_41619_()) {
                    // Each filled slot loses exactly one item per craft.
                    input.m_41774_(1);
                }

                ItemStack remainder =
                        i < remainingItems.size()
                                ? remainingItems.get(i).m_41777_()
                                : ItemStack.f_41583_;

                // A slot emptied by the craft receives its remainder directly. A slot that still
                // has items tries to merge the remainder in; what does not fit goes to the player
                // inventory, and anything still left is dropped by the player.
                if (input.m_41619_()) {
                    state.crafting[i] =
                            remainder.m_41619_()
                                    ? ItemStack.f_41583_
                                    : remainder;
                    continue;
                }

                state.crafting[i] = input;

                if (!remainder.m_41619_()) {
                    ItemStack leftover = tryMergeIntoVirtualSlot(state.crafting, i, remainder);
                    if (!leftover.m_41619_()) {
                        leftover = insertIntoPlayerInventory(player, leftover);
                        if (!leftover.m_41619_()) {
                            player.m_36176_(leftover, false);
                        }
                    }
                }
            }

        } catch (Throwable ignored) {
        }
    }

    private static ItemStack getCraftingResult(
            ServerPlayer player,
            UtilityState state
    ) {
        // Same recipe lookup as takeCraftingResult but with no side effects. sendUtilitySync uses
        // it for the preview output; no recipe or any throwable gives the empty stack.
        try {
            AbstractContainerMenu dummy =
                    new AbstractContainerMenu(
                            null,
                            -1
                    ) {
                        @Override
                        public ItemStack m_7648_(
                                Player player,
                                int slot
                        ) {
                            return ItemStack.f_41583_;
                        }

                        @Override
                        public boolean m_6875_(
                                Player player
                        ) {
                            return true;
                        }
                    };

            TransientCraftingContainer container =
                    new TransientCraftingContainer(
                            dummy,
                            3,
                            3
                    );

            for (int i = 0; i < 9; i++) {
                container.m_6836_(
                        i,
                        safe(state.crafting[i]).m_41777_()
                );
            }

            Optional<CraftingRecipe> recipe =
                    player.m_9236_()
                            .m_7465_()
                            .m_44015_(
                                    RecipeType.f_44107_,
                                    container,
                                    player.m_9236_()
                            );

            return recipe.map(r ->
                    r.m_5874_(
                            container,
                            player.m_9236_().m_9598_()
                    )
            ).orElse(
                    ItemStack.f_41583_
            );

        } catch (Throwable ignored) {
            return ItemStack.f_41583_;
        }
    }

    private static void takeAnvilResult(
            ServerPlayer player,
            UtilityState state
    ) {
        // Builds a fresh anvil menu from the stored inputs and name, then asks the menu's result
        // slot whether the player may take the output. If the result also fits on the cursor, the
        // slot's take handling runs on the menu, the inputs left in the menu afterwards are copied
        // back into the state, and the result goes onto the cursor.
        AnvilMenu menu =
                createVirtualAnvilMenu(
                        player,
                        state
                );

        Slot resultSlot =
                menu.f_38839_.get(2);

        ItemStack result =
                resultSlot.m_7993_().m_41777_();

        if (result.m_41619_()) {
            return;
        }

        if (!resultSlot.m_8010_(player)) {
            return;
        }

        ItemStack carried =
                player.f_36096_
                        .m_142621_()
                        .m_41777_();

        if (!canMergeCarried(carried, result)) {
            return;
        }

        // The take handling runs before the inputs are copied back, so the state records the
        // inputs as they stand after the take.
        resultSlot.m_142406_(
                player,
                result.m_41777_()
        );

        state.anvil[0] =
                menu.f_38839_
                        .get(0)
                        .m_7993_()
                        .m_41777_();

        state.anvil[1] =
                menu.f_38839_
                        .get(1)
                        .m_7993_()
                        .m_41777_();

        mergeIntoCarried(
                player,
                carried,
                result
        );
    }

    private static ItemStack getAnvilResult(
            ServerPlayer player,
            UtilityState state
    ) {
        // Preview of the anvil output for sendUtilitySync, built from a new menu on each call; any
        // failure gives the empty stack.
        try {
            AnvilMenu menu =
                    createVirtualAnvilMenu(
                            player,
                            state
                    );

            return menu.f_38839_
                    .get(2)
                    .m_7993_()
                    .m_41777_();

        } catch (Throwable ignored) {
            return ItemStack.f_41583_;
        }
    }

    private static int getAnvilCost(
            ServerPlayer player,
            UtilityState state
    ) {
        // Reads the cost from a fresh menu and clamps it to at least 0; any failure gives 0.
        try {
            AnvilMenu menu =
                    createVirtualAnvilMenu(
                            player,
                            state
                    );

            return Math.max(
                    0,
                    menu.m_39028_()
            );

        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static AnvilMenu createVirtualAnvilMenu(
            ServerPlayer player,
            UtilityState state
    ) {
        // Creates an anvil menu over the player's inventory with the f_39287_ level access and id
        // -1, fills its two input slots with copies of the stored stacks, and applies the cleaned
        // name. Callers read slot 2 for the result.
        AnvilMenu menu =
                new AnvilMenu(
                        -1,
                        player.m_150109_(),
                        ContainerLevelAccess.f_39287_
                );

        menu.f_38839_
                .get(0)
                .m_5852_(
                        safe(state.anvil[0])
                                .m_41777_()
                );

        menu.f_38839_
                .get(1)
                .m_5852_(
                        safe(state.anvil[1])
                                .m_41777_()
                );

        menu.m_39020_(
                sanitizeAnvilName(state.anvilName)
        );

        return menu;
    }

    private static String sanitizeAnvilName(String name) {
        // Null becomes the empty string. Line feeds and carriage returns are removed, then the
        // name is cut to its first 50 characters, so a 60-character name keeps characters 0 to 49.
        if (name == null) {
            return "";
        }

        String cleaned = name
                .replace("\n", "")
                .replace("\r", "");

        if (cleaned.length() > 50) {
            cleaned = cleaned.substring(0, 50);
        }

        return cleaned;
    }

    private static void takeSmithingResult(
            ServerPlayer player,
            UtilityState state
    ) {
        // Gives the smithing output when it fits completely on the cursor, then consumes one item
        // from each of the three input slots.
        ItemStack result =
                getSmithingResult(
                        player,
                        state
                );

        if (result.m_41619_()) {
            return;
        }

        ItemStack carried =
                player.f_36096_
                        .m_142621_()
                        .m_41777_();

        if (!canMergeCarried(carried, result)) {
            return;
        }

        mergeIntoCarried(
                player,
                carried,
                result
        );

        consumeOneEach(state.smithing, 0, 3);
    }

    private static ItemStack getSmithingResult(
            ServerPlayer player,
            UtilityState state
    ) {
        // Copies the three inputs into a 3-slot container and asks the recipe manager for a
        // smithing match; no match or any throwable gives the empty stack.
        try {
            SimpleContainer container =
                    new SimpleContainer(3);

            container.m_6836_(0, safe(state.smithing[0]).m_41777_());
            container.m_6836_(1, safe(state.smithing[1]).m_41777_());
            container.m_6836_(2, safe(state.smithing[2]).m_41777_());

            Optional<SmithingRecipe> recipe =
                    player.m_9236_()
                            .m_7465_()
                            .m_44015_(
                                    RecipeType.f_44113_,
                                    container,
                                    player.m_9236_()
                            );

            if (recipe.isPresent()) {
                return recipe.get().m_5874_(container, player.m_9236_().m_9598_());
            }

        } catch (Throwable ignored) {
        }

        return ItemStack.f_41583_;
    }

    private static ItemStack tryMergeIntoVirtualSlot(
            ItemStack[] slots,
            int slot,
            ItemStack stack
    ) {
        // Places a stack into one array slot. An empty slot takes all of it, a matching slot takes
        // up to the smaller maximum, and a different item takes none. It returns what did not fit,
        // or the empty stack. Example: a slot of 63 with maximum 64 and 5 more arriving moves 1
        // and returns 4.
        ItemStack remaining = safe(stack).m_41777_();
        if (remaining.m_41619_() || slots == null || slot < 0 || slot >= slots.length) {
            return remaining;
        }

        ItemStack inSlot = safe(slots[slot]).m_41777_();
        if (inSlot.m_41619_()) {
            slots[slot] = remaining.m_41777_();
            return ItemStack.f_41583_;
        }

        if (!ItemStack.m_150942_(inSlot, remaining)) {
            return remaining;
        }

        int limit = Math.min(inSlot.m_41741_(), remaining.m_41741_());
        int room = Math.max(0, limit - inSlot.m_41613_());
        int move = Math.min(room, remaining.m_41613_());
        if (move > 0) {
            inSlot.m_41769_(move);
            remaining.m_41774_(move);
            slots[slot] = inSlot;
        }
        return remaining.m_41619_() ? ItemStack.f_41583_ : remaining;
    }

    private static boolean canMergeCarried(
            ItemStack carried,
            ItemStack result
    ) {
        // True when the cursor is empty, or holds a matching stack and the two counts together fit
        // under the smaller maximum; the sum is computed in long. Example: 60 + 5 with maximum 64
        // is refused, so a result is never split.
        if (result.m_41619_()) {
            return false;
        }

        if (carried.m_41619_()) {
            return true;
        }

        return ItemStack.m_150942_(carried, result)
                && (long) carried.m_41613_() + result.m_41613_()
                <= Math.min(
                carried.m_41741_(),
                result.m_41741_()
        );
    }

    private static void mergeIntoCarried(
            ServerPlayer player,
            ItemStack carried,
            ItemStack result
    ) {
        // Puts a copy of the result on an empty cursor, or grows the carried copy by the result
        // count. Callers check canMergeCarried first, so the count fits.
        if (carried.m_41619_()) {
            player.f_36096_.m_142503_(result.m_41777_());
        } else {
            carried.m_41769_(result.m_41613_());
            player.f_36096_.m_142503_(carried);
        }
    }

    private static void consumeOneEach(
            ItemStack[] slots,
            int start,
            int endExclusive
    ) {
        // Removes one item from each non-empty slot in the range start to endExclusive, skipping
        // indexes past the array end and storing the empty stack where a slot runs out.
        for (int i = start; i < endExclusive; i++) {
            if (i >= slots.length) {
                continue;
            }

            ItemStack stack =
                    safe(slots[i]);

            if (!stack.m_41619_()) {
                stack.m_41774_(1);

                slots[i] =
                        stack.m_41619_()
                                ? ItemStack.f_41583_
                                : stack;
            }
        }
    }

    private static FurnaceTickResult tickEmbeddedFurnace(
            ServerPlayer player,
            UtilityState state
    ) {
        // One furnace tick on the virtual state. Burn time counts down; when it runs out and the
        // input can smelt, one fuel item is burned, setting burn time and duration to its burn
        // value. While burning and able to smelt, progress rises by one and the recipe runs once
        // at the total; otherwise progress falls by 2 per tick. The result tells onPlayerTick
        // whether anything changed and whether items moved.
        ItemStack input = safe(state.furnace[FURNACE_INPUT_SLOT]);
        ItemStack fuel = safe(state.furnace[FURNACE_FUEL_SLOT]);
        ItemStack resultSlot = safe(state.furnace[FURNACE_RESULT_SLOT]);

        boolean changed = false;
        boolean inventoryChanged = false;

        if (state.furnaceLitTime > 0) {
            state.furnaceLitTime--;
            changed = true;
        }

        // Recipe checks run on a copy container, so matching sees the current slots without
        // touching the state arrays until something is consumed.
        SimpleContainer container = new SimpleContainer(3);
        container.m_6836_(FURNACE_INPUT_SLOT, input.m_41777_());
        container.m_6836_(FURNACE_FUEL_SLOT, fuel.m_41777_());
        container.m_6836_(FURNACE_RESULT_SLOT, resultSlot.m_41777_());

        Optional<SmeltingRecipe> recipe = getSmeltingRecipe(player, container);
        boolean canSmelt = recipe.isPresent() && canSmelt(player, recipe.get(), container, resultSlot);

        // Example: a lit time of 1 is decremented to 0 above, so a new fuel item is burned in the
        // same tick and cooking does not pause. Fuel is burned only while the input can actually
        // smelt.
        if (state.furnaceLitTime <= 0 && canSmelt && !fuel.m_41619_()) {
            int burnTime = ForgeHooks.getBurnTime(
                    fuel,
                    RecipeType.f_44108_
            );

            if (burnTime > 0) {
                state.furnaceLitTime = burnTime;
                state.furnaceLitDuration = burnTime;

                ItemStack remainder = fuel.getCraftingRemainingItem();
                fuel.m_41774_(1);
                // When the last fuel item is used up, its crafting remainder, if it has one, takes
                // the fuel slot; otherwise the shrunken fuel stack stays.
                state.furnace[FURNACE_FUEL_SLOT] =
                        fuel.m_41619_()
                                ? remainder.m_41619_() ? ItemStack.f_41583_ : remainder
                                : fuel;
                changed = true;
                inventoryChanged = true;
            }
        }

        if (state.furnaceLitTime > 0 && canSmelt && recipe.isPresent()) {
            // A total of 200, or of 1 or less, is treated as unset and replaced by the recipe's
            // cooking time. Any other value is kept, so a change of recipe mid-cook keeps the old
            // total until the next completion.
            if (state.furnaceCookTotal <= 1 || state.furnaceCookTotal == 200) {
                state.furnaceCookTotal = Math.max(1, recipe.get().m_43753_());
            }

            state.furnaceCookProgress++;
            changed = true;

            // Example: recipe time 100. After the 100th cooking tick progress resets to 0, one
            // input becomes one output, and the new input and result are copied back from the
            // container.
            if (state.furnaceCookProgress >= state.furnaceCookTotal) {
                state.furnaceCookProgress = 0;
                state.furnaceCookTotal = Math.max(1, recipe.get().m_43753_());
                smeltOne(player, recipe.get(), container);
                state.furnace[FURNACE_INPUT_SLOT] = container.m_8020_(FURNACE_INPUT_SLOT).m_41777_();
                state.furnace[FURNACE_RESULT_SLOT] = container.m_8020_(FURNACE_RESULT_SLOT).m_41777_();
                inventoryChanged = true;
            }
        } else if (state.furnaceCookProgress > 0) {
            // Without fire or a valid recipe, progress drops by 2 per tick and stops at 0, so 7
            // goes to 5, 3, 1, 0.
            state.furnaceCookProgress = Math.max(0, state.furnaceCookProgress - 2);
            changed = true;
        }

        // Keeps the total positive, so the client and the completion check never see a total of 0
        // or below.
        if (state.furnaceCookTotal <= 0) {
            state.furnaceCookTotal = 200;
        }

        return new FurnaceTickResult(changed, inventoryChanged);
    }

    private static void sendUtilitySync(
            ServerPlayer player,
            int utilityType,
            UtilityState state
    ) {
        // Builds the stacks shown for one utility: inputs first, then a computed output for
        // crafting, anvil and smithing, while the furnace sends its three stored slots. Counts
        // travel alongside. The furnace counters and anvil name are always sent, and the anvil
        // cost only for anvil syncs. An unknown type sends empty lists.
        List<ItemStack> stacks =
                new ArrayList<>();

        if (utilityType == OpenUtilityPacket.TYPE_CRAFTING) {
            for (int i = 0; i < 9; i++) {
                stacks.add(
                        safe(state.crafting[i])
                                .m_41777_()
                );
            }

            // The crafting, anvil and smithing outputs are recomputed on every sync and are not
            // stored in the state.
            stacks.add(
                    getCraftingResult(
                            player,
                            state
                    )
            );

        } else if (utilityType == OpenUtilityPacket.TYPE_FURNACE) {
            for (int i = 0; i < 3; i++) {
                stacks.add(
                        safe(state.furnace[i])
                                .m_41777_()
                );
            }

        } else if (utilityType == OpenUtilityPacket.TYPE_ANVIL) {
            stacks.add(
                    safe(state.anvil[0])
                            .m_41777_()
            );

            stacks.add(
                    safe(state.anvil[1])
                            .m_41777_()
            );

            stacks.add(
                    getAnvilResult(
                            player,
                            state
                    )
            );

        } else if (utilityType == OpenUtilityPacket.TYPE_SMITHING) {
            stacks.add(
                    safe(state.smithing[0])
                            .m_41777_()
            );

            stacks.add(
                    safe(state.smithing[1])
                            .m_41777_()
            );

            stacks.add(
                    safe(state.smithing[2])
                            .m_41777_()
            );

            stacks.add(
                    getSmithingResult(
                            player,
                            state
                    )
            );
        }

        List<Integer> counts =
                new ArrayList<>();

        for (ItemStack stack : stacks) {
            counts.add(
                    stack.m_41619_()
                            ? 0
                            : stack.m_41613_()
            );
        }

        ModNetwork.sendUtilitySync(
                player,
                utilityType,
                stacks,
                counts,
                state.furnaceLitTime,
                state.furnaceLitDuration,
                state.furnaceCookProgress,
                state.furnaceCookTotal,
                utilityType == OpenUtilityPacket.TYPE_ANVIL
                        ? getAnvilCost(
                        player,
                        state
                )
                        : 0,
                state.anvilName
        );
    }

    private static Optional<SmeltingRecipe> getSmeltingRecipe(
            ServerPlayer player,
            SimpleContainer container
    ) {
        // Looks up a smelting recipe for the container; a throwable during matching is turned into
        // no recipe.
        try {
            return player.m_9236_()
                    .m_7465_()
                    .m_44015_(
                            RecipeType.f_44108_,
                            container,
                            player.m_9236_()
                    );
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    private static boolean canSmelt(
            ServerPlayer player,
            SmeltingRecipe recipe,
            SimpleContainer container,
            ItemStack resultSlot
    ) {
        // Smelting is possible when the input is non-empty, the recipe gives a non-empty output,
        // and the result slot is empty or matches with room for the whole output. Example: a
        // result of 63, an output of 1 and maximum 64 pass; a result of 64 fails.
        if (container.m_8020_(FURNACE_INPUT_SLOT).m_41619_()) {
            return false;
        }

        RegistryAccess access = player.m_9236_().m_9598_();
        ItemStack output = recipe.m_5874_(container, access);
        if (output.m_41619_()) {
            return false;
        }

        if (resultSlot.m_41619_()) {
            return true;
        }

        if (!ItemStack.m_150942_(resultSlot, output)) {
            return false;
        }

        int max = Math.min(resultSlot.m_41741_(), output.m_41741_());
        return resultSlot.m_41613_() + output.m_41613_() <= max;
    }

    private static void smeltOne(
            ServerPlayer player,
            SmeltingRecipe recipe,
            SimpleContainer container
    ) {
        // Adds one output to the container's result slot and removes one input. If the result slot
        // holds a different item nothing changes, and callers check canSmelt first.
        RegistryAccess access = player.m_9236_().m_9598_();
        ItemStack output = recipe.m_5874_(container, access);
        if (output.m_41619_()) {
            return;
        }

        ItemStack resultSlot = container.m_8020_(FURNACE_RESULT_SLOT).m_41777_();
        if (resultSlot.m_41619_()) {
            container.m_6836_(FURNACE_RESULT_SLOT, output.m_41777_());
        } else if (ItemStack.m_150942_(resultSlot, output)) {
            resultSlot.m_41769_(output.m_41613_());
            container.m_6836_(FURNACE_RESULT_SLOT, resultSlot);
        } else {
            return;
        }

        ItemStack input = container.m_8020_(FURNACE_INPUT_SLOT).m_41777_();
        input.m_41774_(1);
        container.m_6836_(FURNACE_INPUT_SLOT, input.m_41619_() ? ItemStack.f_41583_ : input);
    }

    public static void handleSort(
            ServerPlayer player,
            int backpackSlot,
            int sortMode
    ) {
        // Compacts and sorts a modifiable backpack. Non-empty stacks are collected, sorted,
        // written from slot 0 upward, and every later slot is cleared. Stacks are never merged, so
        // the number of non-empty slots stays the same.
        Optional<BackpackAccess> access =
                getBackpack(player, backpackSlot);

        if (access.isEmpty()) {
            syncTo(player);
            return;
        }

        BackpackAccess backpack = access.get();
        // Non-modifiable handlers are not sorted; the client only gets a resync.
        if (!(backpack.handler instanceof IItemHandlerModifiable modifiable)) {
            syncTo(player);
            return;
        }

        List<ItemStack> stacks = new ArrayList<>();

        for (int i = 0; i < backpack.handler.getSlots(); i++) {
            ItemStack stack =
                    backpack.handler
                            .getStackInSlot(i)
                            .m_41777_();

            if (!stack.m_41619_()) {
                stacks.add(stack);
            }
        }

        stacks.sort(
                getSortComparator(
                        sortMode
                )
        );

        int writeSlot = 0;

        for (ItemStack stack : stacks) {
            if (writeSlot >= backpack.handler.getSlots()) {
                break;
            }

            modifiable.setStackInSlot(
                    writeSlot++,
                    stack
            );
        }

        // Clears every slot after the last written stack, so items that moved toward the front do
        // not remain behind as duplicates.
        while (writeSlot < backpack.handler.getSlots()) {
            modifiable.setStackInSlot(
                    writeSlot++,
                    ItemStack.f_41583_
            );
        }

        touchBackpack(player, backpack);

        sendFullMenuAndCarried(player);
        syncTo(player);
    }

    private static Comparator<ItemStack> getSortComparator(int sortMode) {
        // Mode 0 sorts by count, largest first; mode 1 by the alphabetically first item tag; mode
        // 3 by the id namespace; mode 2 and every other value by display name. Modes 0, 1 and 3
        // break ties by lower-case display name.
        Comparator<ItemStack> byName =
                Comparator.comparing(ServerSidePanel::getStackNameKey);

        return switch (sortMode) {
            case 0 -> Comparator.comparingInt(ItemStack::m_41613_)
                    .reversed()
                    .thenComparing(byName);

            case 1 -> Comparator.comparing(ServerSidePanel::getFirstTagKey)
                    .thenComparing(byName);

            case 2 -> byName;

            case 3 -> Comparator.comparing(ServerSidePanel::getModKey)
                    .thenComparing(byName);

            default -> byName;
        };
    }

    private static String getStackNameKey(ItemStack stack) {
        // Lower-cased with Locale.ROOT, so the ordering does not depend on the server's default
        // locale.
        return stack.m_41786_()
                .getString()
                .toLowerCase(Locale.ROOT);
    }

    private static String getModKey(ItemStack stack) {
        // Namespace of the item's registry id, lower-cased. An item without an id gets the empty
        // string and sorts first.
        ResourceLocation id =
                ForgeRegistries.ITEMS.getKey(
                        stack.m_41720_()
                );

        return id == null
                ? ""
                : id.m_135827_()
                .toLowerCase(Locale.ROOT);
    }

    private static String getFirstTagKey(ItemStack stack) {
        // Sorts the item's tag ids as lower-case strings and takes the smallest; no tags, or an
        // exception while reading them, gives the empty string, so such items sort first.
        try {
            return stack.m_204131_()
                    .map(tag ->
                            tag.f_203868_()
                                    .toString()
                                    .toLowerCase(Locale.ROOT)
                    )
                    .sorted()
                    .findFirst()
                    .orElse("");
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static void handleJeiPrefetch(
            ServerPlayer player,
            int backpackSlot,
            List<List<ItemStack>> ingredientGroups
    ) {
        // Prepares the player inventory for a JEI recipe transfer. For each ingredient group it
        // needs the largest count among the options, at most 64, and counts held matching items as
        // reserved one at a time. Only when the inventory has no unreserved match does it pull one
        // item from the backpack into the inventory. Every path ends by asking the client to retry
        // the transfer.
        Optional<BackpackAccess> access =
                getBackpack(player, backpackSlot);

        if (access.isEmpty() || ingredientGroups == null || ingredientGroups.isEmpty()) {
            syncTo(player);
            ModNetwork.sendJeiRetryTransfer(player);
            return;
        }

        BackpackAccess backpack = access.get();
        if (!(backpack.handler instanceof IItemHandlerModifiable modifiable)) {
            syncTo(player);
            ModNetwork.sendJeiRetryTransfer(player);
            return;
        }

        List<ItemStack> reservedFromInventory = new ArrayList<>();

        for (List<ItemStack> rawGroup : ingredientGroups) {
            List<ItemStack> group = sanitizeIngredientGroup(rawGroup);
            if (group.isEmpty()) {
                continue;
            }

            // Example: a group whose options have counts 1 and 3 needs 3. If the inventory holds 2
            // matching items and the backpack 5, the first two rounds reserve inventory items and
            // the third pulls one from the backpack.
            int needed = getRequiredCount(group);
            for (int i = 0; i < needed; i++) {
                ItemStack existing = findAvailableInventoryMatch(player, group, reservedFromInventory);
                if (!existing.m_41619_()) {
                    ItemStack reserved = existing.m_41777_();
                    reserved.m_41764_(1);
                    reservedFromInventory.add(reserved);
                    continue;
                }

                // A failed pull ends this group but not the others, so later groups still get
                // their chance.
                ItemStack pulled = pullOneMatchingFromBackpack(player, backpack.handler, modifiable, group);
                if (pulled.m_41619_()) {
                    break;
                }

                // The pulled item is recorded as reserved too, since it now sits in the inventory
                // and must not also satisfy a later group.
                ItemStack reserved = pulled.m_41777_();
                reserved.m_41764_(1);
                reservedFromInventory.add(reserved);
            }
        }

        touchBackpack(player, backpack);

        sendFullMenuAndCarried(player);
        syncTo(player);

        // Ask the client to retry the JEI transfer now that ingredients were
        // moved from the backpack into the player inventory.
        ModNetwork.sendJeiRetryTransfer(player);
    }

    private static List<ItemStack> sanitizeIngredientGroup(List<ItemStack> rawGroup) {
        // Drops null and empty entries and copies the rest with counts of at least 1.
        List<ItemStack> group = new ArrayList<>();
        if (rawGroup == null) {
            return group;
        }

        for (ItemStack stack : rawGroup) {
            if (stack == null || stack.m_41619_()) {
                continue;
            }

            ItemStack copy = stack.m_41777_();
            copy.m_41764_(Math.max(1, copy.m_41613_()));
            group.add(copy);
        }

        return group;
    }

    private static int getRequiredCount(List<ItemStack> options) {
        // Largest count among the options, clamped to the range 1 to 64.
        int needed = 1;

        for (ItemStack stack : options) {
            if (stack == null || stack.m_41619_()) {
                continue;
            }

            needed = Math.max(needed, stack.m_41613_());
        }

        return Math.max(1, Math.min(64, needed));
    }

    private static ItemStack findAvailableInventoryMatch(
            ServerPlayer player,
            List<ItemStack> options,
            List<ItemStack> reserved
    ) {
        // Returns a copy of the first option for which the inventory's f_35974_ list holds more
        // matching items than are already reserved, with both totals counted as long. It returns
        // the empty stack when no option qualifies.
        Inventory inventory = player.m_150109_();

        for (ItemStack option : options) {
            long have = 0;

            for (ItemStack stack : inventory.f_35974_) {
                if (stack.m_41619_() || !ItemStack.m_150942_(stack, option)) {
                    continue;
                }

                have += stack.m_41613_();
            }

            long alreadyReserved = 0;
            for (ItemStack stack : reserved) {
                if (stack.m_41619_() || !ItemStack.m_150942_(stack, option)) {
                    continue;
                }

                alreadyReserved += stack.m_41613_();
            }

            if (have > alreadyReserved) {
                return option.m_41777_();
            }
        }

        return ItemStack.f_41583_;
    }

    private static ItemStack pullOneMatchingFromBackpack(
            ServerPlayer player,
            IItemHandler handler,
            IItemHandlerModifiable modifiable,
            List<ItemStack> options
    ) {
        // Scans backpack slots in order for the first stack matching any option and moves one item
        // from it into the player inventory.
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack inSlot = handler.getStackInSlot(i).m_41777_();
            if (inSlot.m_41619_()) {
                continue;
            }

            for (ItemStack option : options) {
                if (option == null || option.m_41619_()) {
                    continue;
                }

                if (!ItemStack.m_150942_(inSlot, option)) {
                    continue;
                }

                ItemStack one = inSlot.m_41777_();
                one.m_41764_(1);

                // The insert happens before the slot shrinks, and a failed insert returns without
                // touching the backpack. Only the first match is tried, so the search ends there
                // even if other matching slots exist.
                ItemStack remainder = insertIntoPlayerInventory(player, one);

                if (!remainder.m_41619_()) {
                    // No room in player inventory. Do not remove the ingredient
                    // from the backpack, because it would disappear.
                    return ItemStack.f_41583_;
                }

                inSlot.m_41774_(1);
                modifiable.setStackInSlot(i, inSlot.m_41619_() ? ItemStack.f_41583_ : inSlot);
                return one;
            }
        }

        return ItemStack.f_41583_;
    }

    public static void handleQuickTransfer(
            ServerPlayer player,
            int backpackSlot,
            int panelSlot,
            int menuSlot,
            boolean menuDoubleClick
    ) {
        // Picks one transfer. A menu double click moves into the backpack; otherwise a panel slot
        // moves to the player; otherwise a single menu slot moves to the backpack. A negative
        // index means the slot was not given. The stack is written back and both views resynced
        // whenever a backpack was found.
        Optional<BackpackAccess> access = getBackpack(player, backpackSlot);

        if (access.isEmpty()) {
            syncTo(player);
            return;
        }

        BackpackAccess backpack = access.get();

        if (menuDoubleClick && menuSlot >= 0) {
            transferMenuSlotToBackpackByDoubleClick(player, backpack, menuSlot);
        } else if (panelSlot >= 0) {
            transferBackpackSlotToPlayer(player, backpack, panelSlot);
        } else if (menuSlot >= 0) {
            transferMenuSlotToBackpack(player, backpack, menuSlot);
        }

        touchBackpack(player, backpack);
        sendFullMenuAndCarried(player);
        syncTo(player);
    }

    private static void transferBackpackSlotToPlayer(
            ServerPlayer player,
            BackpackAccess backpack,
            int panelSlot
    ) {
        // Moves the whole stack in a panel slot into the player inventory and leaves only what did
        // not fit.
        if (!(backpack.handler instanceof IItemHandlerModifiable modifiable)) {
            return;
        }

        if (panelSlot < 0 || panelSlot >= backpack.handler.getSlots()) {
            return;
        }

        ItemStack stack = backpack.handler.getStackInSlot(panelSlot).m_41777_();
        if (stack.m_41619_()) {
            return;
        }

        ItemStack remainder = insertIntoPlayerInventory(player, stack);
        modifiable.setStackInSlot(panelSlot, remainder.m_41619_() ? ItemStack.f_41583_ : remainder);
    }

    private static void transferMenuSlotToBackpackByDoubleClick(
            ServerPlayer player,
            BackpackAccess backpack,
            int menuSlot
    ) {
        // With a stack on the cursor, it inserts that stack into the backpack and keeps the rest
        // on the cursor. Otherwise a player-inventory slot goes through
        // transferMenuSlotToBackpack, and any other menu slot is moved only if a simulated insert
        // shows the backpack can take all of it.
        if (menuSlot < 0 || menuSlot >= player.f_36096_.f_38839_.size()) {
            return;
        }

        // If a stack is on the cursor, move it into the backpack instead of
        // collecting another matching item from the menu.
        ItemStack carried = player.f_36096_.m_142621_();
        if (carried != null && !carried.m_41619_()) {
            ItemStack carriedRemainder = insertIntoBackpackUsingHandler(backpack.handler, carried, false);
            player.f_36096_.m_142503_(carriedRemainder.m_41619_() ? ItemStack.f_41583_ : carriedRemainder);
            return;
        }

        Slot slot = player.f_36096_.f_38839_.get(menuSlot);
        // Skips empty slots and slots the player may not take from.
        if (slot == null || !slot.m_6657_() || !slot.m_8010_(player)) {
            return;
        }

        if (slot.f_40218_ == player.m_150109_()) {
            transferMenuSlotToBackpack(player, backpack, menuSlot);
            return;
        }

        ItemStack source = slot.m_7993_().m_41777_();
        ItemStack simulatedRemainder = insertIntoBackpackUsingHandler(backpack.handler, source, true);
        if (!simulatedRemainder.m_41619_()) {
            return;
        }

        // Removes the simulated amount from the slot and runs the slot's take handling before the
        // items are inserted for real.
        ItemStack taken = slot.m_6201_(source.m_41613_());
        if (taken.m_41619_()) {
            return;
        }

        slot.m_142406_(player, taken);

        ItemStack remainder = insertIntoBackpackUsingHandler(backpack.handler, taken, false);

        // Anything the real insert leaves goes to the player inventory, and whatever still does
        // not fit is dropped by the player.
        if (!remainder.m_41619_()) {
            ItemStack inventoryRemainder = insertIntoPlayerInventory(player, remainder);
            if (!inventoryRemainder.m_41619_()) {
                player.m_36176_(inventoryRemainder, false);
            }
        }

        slot.m_6654_();
    }

    private static ItemStack insertIntoBackpackUsingHandler(
            IItemHandler handler,
            ItemStack stack,
            boolean simulate
    ) {
        // Offers the stack to each slot in order through insertItem, simulated or not, and returns
        // what remains. It relies only on the handler's own rules, so it also works on
        // non-modifiable handlers.
        ItemStack remaining = stack.m_41777_();
        if (remaining.m_41619_()) {
            return ItemStack.f_41583_;
        }

        for (int i = 0; i < handler.getSlots() && !remaining.m_41619_(); i++) {
            remaining = handler.insertItem(i, remaining, simulate);
        }

        return remaining.m_41619_() ? ItemStack.f_41583_ : remaining;
    }

    private static void transferMenuSlotToBackpack(
            ServerPlayer player,
            BackpackAccess backpack,
            int menuSlot
    ) {
        // Moves a stack from a player-inventory slot of the menu into a modifiable backpack. Slots
        // of other containers are ignored here.
        if (!(backpack.handler instanceof IItemHandlerModifiable modifiable)) {
            return;
        }

        if (menuSlot < 0 || menuSlot >= player.f_36096_.f_38839_.size()) {
            return;
        }

        Slot slot = player.f_36096_.f_38839_.get(menuSlot);
        if (slot == null || !slot.m_6657_()) {
            return;
        }

        if (slot.f_40218_ != player.m_150109_() || !slot.m_8010_(player)) {
            return;
        }

        ItemStack source = slot.m_7993_().m_41777_();
        ItemStack remaining = insertIntoBackpack(backpack.handler, modifiable, source);

        // The menu slot is rewritten only when at least one item moved, so a full backpack leaves
        // the inventory untouched.
        if (remaining.m_41613_() != source.m_41613_()) {
            slot.m_5852_(remaining.m_41619_() ? ItemStack.f_41583_ : remaining);
            slot.m_6654_();
            player.m_150109_().m_6596_();
        }
    }

    private static ItemStack insertIntoBackpack(
            IItemHandler handler,
            IItemHandlerModifiable modifiable,
            ItemStack stack
    ) {
        // Two passes over the backpack: the first tops up existing matching stacks to their slot
        // limits, the second fills empty slots. Example: limit 64, slot 0 holds 60 of the item and
        // 20 arrive: 4 go to slot 0 and 16 to the first empty slot.
        ItemStack remaining = stack.m_41777_();

        if (remaining.m_41619_()) {
            return ItemStack.f_41583_;
        }

        for (int i = 0; i < handler.getSlots() && !remaining.m_41619_(); i++) {
            ItemStack inSlot = handler.getStackInSlot(i).m_41777_();

            if (inSlot.m_41619_()) {
                continue;
            }

            if (!ItemStack.m_150942_(inSlot, remaining)) {
                continue;
            }

            if (!handler.isItemValid(i, remaining)) {
                continue;
            }

            int room = Math.max(0, handler.getSlotLimit(i) - inSlot.m_41613_());
            int move = Math.min(room, remaining.m_41613_());

            if (move <= 0) {
                continue;
            }

            inSlot.m_41769_(move);
            remaining.m_41774_(move);
            modifiable.setStackInSlot(i, inSlot);
        }

        for (int i = 0; i < handler.getSlots() && !remaining.m_41619_(); i++) {
            ItemStack inSlot = handler.getStackInSlot(i);

            if (!inSlot.m_41619_()) {
                continue;
            }

            if (!handler.isItemValid(i, remaining)) {
                continue;
            }

            int move = Math.min(handler.getSlotLimit(i), remaining.m_41613_());

            if (move <= 0) {
                continue;
            }

            ItemStack placed = remaining.m_41777_();
            placed.m_41764_(move);

            remaining.m_41774_(move);
            modifiable.setStackInSlot(i, placed);
        }

        return remaining.m_41619_() ? ItemStack.f_41583_ : remaining;
    }

    private static ItemStack insertIntoPlayerInventory(
            ServerPlayer player,
            ItemStack stack
    ) {
        // Same merge-first, then empty-slots order for the player inventory's f_35974_ list.
        // Matching stacks are grown in place up to the smaller item maximum, and empty slots get
        // at most one item maximum each. Example: 100 of a 64-maximum item into an empty inventory
        // fill one slot with 64 and another with 36. It returns what fit nowhere.
        ItemStack remaining = stack.m_41777_();
        Inventory inventory = player.m_150109_();

        for (int i = 0; i < inventory.f_35974_.size() && !remaining.m_41619_(); i++) {
            ItemStack inSlot = inventory.f_35974_.get(i);
            if (inSlot.m_41619_()) {
                continue;
            }

            if (!ItemStack.m_150942_(inSlot, remaining)) {
                continue;
            }

            int room = Math.max(
                    0,
                    Math.min(
                            inSlot.m_41741_(),
                            remaining.m_41741_()
                    ) - inSlot.m_41613_()
            );

            int move = Math.min(room, remaining.m_41613_());

            if (move <= 0) {
                continue;
            }

            inSlot.m_41769_(move);
            remaining.m_41774_(move);
        }

        for (int i = 0; i < inventory.f_35974_.size() && !remaining.m_41619_(); i++) {
            ItemStack inSlot = inventory.f_35974_.get(i);
            if (!inSlot.m_41619_()) {
                continue;
            }

            int move = Math.min(
                    remaining.m_41741_(),
                    remaining.m_41613_()
            );

            ItemStack placed = remaining.m_41777_();
            placed.m_41764_(move);

            remaining.m_41774_(move);
            inventory.f_35974_.set(
                    i,
                    placed
            );
        }

        // The inventory is marked changed even when nothing moved.
        inventory.m_6596_();

        return remaining.m_41619_()
                ? ItemStack.f_41583_
                : remaining;
    }

    private static void touchBackpack(
            ServerPlayer player,
            BackpackAccess backpack
    ) {
        // Writes the backpack stack back into its inventory slot. Worn backpacks, with a negative
        // slot, skip the write. In both cases m_38946_ is then called on both player menus,
        // f_36095_ and f_36096_.
        if (backpack.playerInventorySlot >= 0) {
            player.m_150109_().m_6836_(
                    backpack.playerInventorySlot,
                    backpack.stack
            );

            player.m_150109_().m_6596_();
        }

        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
    }

    private static void sendFullMenuAndCarried(ServerPlayer player) {
        // Sends the whole menu with its state id and a clamped cursor, then a cursor slot packet
        // with ids -1, then the mod's own cursor packet carrying the exact count. The mod packet
        // goes last, so it is the final cursor value the client receives.
        int stateId = player.f_36096_.m_182425_();

        ItemStack realCarried = player.f_36096_.m_142621_().m_41777_();
        ItemStack vanillaSafeCarried = makeVanillaSafeStack(realCarried);

        // Vanilla packets get a cursor copy clamped to a normal stack size.
        player.f_8906_.m_9829_(
                new ClientboundContainerSetContentPacket(
                        player.f_36096_.f_38840_,
                        stateId,
                        player.f_36096_.m_38927_(),
                        vanillaSafeCarried
                )
        );

        player.f_8906_.m_9829_(
                new ClientboundContainerSetSlotPacket(
                        -1,
                        -1,
                        -1,
                        vanillaSafeCarried
                )
        );

        // The real, possibly oversized cursor stack goes through the mod's own packet.
        ModNetwork.sendCursorSync(player, realCarried);
    }

    private static ItemStack makeVanillaSafeStack(ItemStack stack) {
        // Clamps the count to between 1 and the smaller of 64 and the item maximum. Example: 300
        // of a 64-maximum item gives 64, and 30 of a 16-maximum item gives 16. Null or empty gives
        // the empty stack.
        if (stack == null || stack.m_41619_()) {
            return ItemStack.f_41583_;
        }

        ItemStack safe = stack.m_41777_();
        safe.m_41764_(Math.max(1, Math.min(safe.m_41613_(), Math.min(64, safe.m_41741_()))));
        return safe;
    }

    private static void flushActiveUtilityState(ServerPlayer player) {
        // Saves a cached utility state into the active backpack only if the stack already carries
        // a utility id. It never creates one, so a backpack without grids is left untouched at
        // logout.
        Optional<BackpackAccess> access = getActiveBackpack(player);
        if (access.isEmpty()) {
            return;
        }

        BackpackAccess backpack = access.get();
        CompoundTag tag = backpack.stack.m_41783_();
        if (tag == null || !tag.m_128403_("BackpackSideGuiUtilityId")) {
            return;
        }

        String key = tag.m_128342_("BackpackSideGuiUtilityId").toString();
        UtilityState state = UTILITY_STATES.get(key);
        if (state != null) {
            saveUtilityState(backpack.stack, state);
            touchBackpack(player, backpack);
        }
    }

    private static void cleanupUtilityStateCache() {
        // Drops states idle for more than 30 minutes of wall-clock time. Nothing is saved here;
        // the entry is simply removed from the cache.
        long now = System.currentTimeMillis();
        UTILITY_STATES.entrySet().removeIf(entry -> (now - entry.getValue().lastAccessMs) > UTILITY_STATE_IDLE_MS);
    }

    private static UtilityState getUtilityState(ItemStack backpackStack) {
        // Returns the cached state for the backpack, loading it from the tag on first use, and
        // marks it as accessed now.
        String key = getUtilityKey(backpackStack);
        UtilityState state = UTILITY_STATES.computeIfAbsent(key, ignored -> loadUtilityState(backpackStack));
        state.lastAccessMs = System.currentTimeMillis();
        return state;
    }

    private static String getUtilityKey(ItemStack backpackStack) {
        // Reads the backpack's utility UUID from its tag, creating and storing a random one on
        // first use. This changes the stack's tag as a side effect, so a new backpack gains the id
        // the first time any utility state is requested for it.
        CompoundTag tag = backpackStack.m_41784_();
        UUID id;

        if (tag.m_128403_("BackpackSideGuiUtilityId")) {
            id = tag.m_128342_("BackpackSideGuiUtilityId");
        } else {
            id = UUID.randomUUID();
            tag.m_128362_("BackpackSideGuiUtilityId", id);
        }

        return id.toString();
    }

    private static UtilityState loadUtilityState(ItemStack backpackStack) {
        // Fills a new state from the saved compound. A missing list leaves that array empty, and
        // the cook total is read only when present, otherwise 200.
        UtilityState state = new UtilityState();

        CompoundTag root = backpackStack.m_41784_().m_128469_("BackpackSideGuiUtility");

        readStackArray(root, "Crafting", state.crafting);
        readStackArray(root, "Furnace", state.furnace);
        readStackArray(root, "Anvil", state.anvil);
        readStackArray(root, "Smithing", state.smithing);

        state.furnaceLitTime = root.m_128451_("FurnaceLitTime");
        state.furnaceLitDuration = root.m_128451_("FurnaceLitDuration");
        state.furnaceCookProgress = root.m_128451_("FurnaceCookProgress");
        state.furnaceCookTotal = root.m_128441_("FurnaceCookTotal") ? root.m_128451_("FurnaceCookTotal") : 200;
        state.anvilName = root.m_128461_("AnvilName");
        state.lastAccessMs = System.currentTimeMillis();

        return state;
    }

    private static void saveUtilityState(
            ItemStack backpackStack,
            UtilityState state
    ) {
        // Replaces the whole saved compound with a fresh one built from the state, so slots
        // emptied since the last save disappear from the tag. A non-positive cook total is stored
        // as 200, and the name is cleaned again.
        CompoundTag root =
                new CompoundTag();

        writeStackArray(
                root,
                "Crafting",
                state.crafting
        );

        writeStackArray(
                root,
                "Furnace",
                state.furnace
        );

        writeStackArray(
                root,
                "Anvil",
                state.anvil
        );

        writeStackArray(
                root,
                "Smithing",
                state.smithing
        );

        root.m_128405_(
                "FurnaceLitTime",
                state.furnaceLitTime
        );

        root.m_128405_(
                "FurnaceLitDuration",
                state.furnaceLitDuration
        );

        root.m_128405_(
                "FurnaceCookProgress",
                state.furnaceCookProgress
        );

        root.m_128405_(
                "FurnaceCookTotal",
                state.furnaceCookTotal <= 0
                        ? 200
                        : state.furnaceCookTotal
        );

        root.m_128359_(
                "AnvilName",
                sanitizeAnvilName(
                        state.anvilName
                )
        );

        backpackStack.m_41784_().m_128365_(
                "BackpackSideGuiUtility",
                root
        );

        state.lastAccessMs = System.currentTimeMillis();
    }

    private static void readStackArray(
            CompoundTag root,
            String key,
            ItemStack[] target
    ) {
        // 10 = compound tag type
        ListTag list =
                root.m_128437_(
                        key,
                        10
                );

        // Puts each decoded stack at its entry's Slot index. Indexes outside the array are
        // skipped, and slots with no entry keep their current value, which is the empty stack in a
        // new state.
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry =
                    list.m_128728_(i);

            int slot =
                    entry.m_128451_("Slot");

            if (slot >= 0 && slot < target.length) {
                target[slot] =
                        ItemStack.m_41712_(entry);
            }
        }
    }

    private static void writeStackArray(
            CompoundTag root,
            String key,
            ItemStack[] source
    ) {
        // Writes only non-empty slots, each with its index under Slot, so reading back restores
        // positions even with gaps.
        ListTag list =
                new ListTag();

        for (int i = 0; i < source.length; i++) {
            ItemStack stack =
                    safe(source[i]);

            if (!stack.m_41619_()) {
                CompoundTag entry =
                        new CompoundTag();

                entry.m_128405_(
                        "Slot",
                        i
                );

                stack.m_41739_(
                        entry
                );

                list.add(
                        entry
                );
            }
        }

        root.m_128365_(
                key,
                list
        );
    }

    private static boolean hasStoredUtilityData(ItemStack backpackStack) {
        // True when the saved compound has any item entry, a burn time or progress above 0, or a
        // non-empty anvil name. It lets handleLostUtilityUpgrades skip backpacks that have no
        // upgrades and nothing saved.
        CompoundTag tag = backpackStack.m_41783_();
        if (tag == null || !tag.m_128425_("BackpackSideGuiUtility", 10)) {
            return false;
        }

        CompoundTag root = tag.m_128469_("BackpackSideGuiUtility");
        return !root.m_128437_("Crafting", 10).isEmpty()
                || !root.m_128437_("Furnace", 10).isEmpty()
                || !root.m_128437_("Anvil", 10).isEmpty()
                || !root.m_128437_("Smithing", 10).isEmpty()
                || root.m_128451_("FurnaceLitTime") > 0
                || root.m_128451_("FurnaceCookProgress") > 0
                || !root.m_128461_("AnvilName").isEmpty();
    }

    private static void handleUpgradeTransitions(ServerPlayer player, BackpackAccess backpack, UpgradeFlags flags) {
        // Runs the lost-upgrade handling only the first time a backpack key is seen, or when its
        // flags differ from the last ones seen for that key.
        BackpackCacheKey key = backpackCacheKey(player, backpack);
        UpgradeFlags previous = LAST_UTILITY_FLAGS.put(key, flags);
        if (previous == null || !previous.equals(flags)) {
            handleLostUtilityUpgrades(player, backpack, flags);
        }
    }

    private static void handleLostUtilityUpgrades(ServerPlayer player, BackpackAccess backpack, UpgradeFlags flags) {
        // The check runs only when some upgrade is present or saved data exists, so a backpack
        // with neither is skipped without loading any state.
        if (flags.any() || hasStoredUtilityData(backpack.stack)) {
            UtilityState state = getUtilityState(backpack.stack);
            boolean changed = false;

            // For every utility whose flag is off, the grid's items go back to the player. The
            // furnace counters are also reset, so a re-added furnace starts cold.
            if (!flags.crafting()) {
                changed |= flushArrayToPlayer(player, state.crafting);
            }

            if (!flags.furnace()) {
                changed |= flushArrayToPlayer(player, state.furnace);
                state.furnaceLitTime = 0;
                state.furnaceLitDuration = 0;
                state.furnaceCookProgress = 0;
                state.furnaceCookTotal = 200;
            }

            if (!flags.anvil()) {
                changed |= flushArrayToPlayer(player, state.anvil);
            }

            if (!flags.smithing()) {
                changed |= flushArrayToPlayer(player, state.smithing);
            }

            // The state is saved and the stack written back only if items moved.
            if (changed) {
                saveUtilityState(backpack.stack, state);
                touchBackpack(player, backpack);
            }
        }
    }

    private static boolean flushArrayToPlayer(ServerPlayer player, ItemStack[] slots) {
        // Moves each non-empty slot into the player inventory, drops what does not fit, and clears
        // the slot. It returns true if any slot held items.
        boolean changed = false;

        for (int i = 0; i < slots.length; i++) {
            ItemStack stack = safe(slots[i]);
            if (stack.m_41619_()) {
                continue;
            }

            ItemStack remainder = insertIntoPlayerInventory(player, stack.m_41777_());
            if (!remainder.m_41619_()) {
                player.m_36176_(remainder, false);
            }

            slots[i] = ItemStack.f_41583_;
            changed = true;
        }

        return changed;
    }

    private static ItemStack safe(ItemStack stack) {
        // Maps null to the empty stack, so array reads need no separate null check.
        return stack == null
                ? ItemStack.f_41583_
                : stack;
    }

    /**
     * Mutable grids and furnace counters for one backpack: 9 crafting inputs, 3 furnace slots
     * (input, fuel, result), 2 anvil inputs and 3 smithing inputs. Apart from the furnace result,
     * no outputs are stored. The arrays are final and are edited in place by the handlers.
     */
    private static final class UtilityState {
        final ItemStack[] crafting =
                emptyArray(9);

        final ItemStack[] furnace =
                emptyArray(3);

        final ItemStack[] anvil =
                emptyArray(2);

        final ItemStack[] smithing =
                emptyArray(3);

        int furnaceLitTime =
                0;

        int furnaceLitDuration =
                0;

        int furnaceCookProgress =
                0;

        /**
         * 200 is the default total, which tickEmbeddedFurnace replaces with the recipe time once
         * cooking starts.
         */
        int furnaceCookTotal =
                200;

        String anvilName =
                "";

        /**
         * Wall-clock time of the last get or save, read by cleanupUtilityStateCache.
         */
        long lastAccessMs =
                System.currentTimeMillis();

        private static ItemStack[] emptyArray(
                int size
        ) {
            // Filled with the empty stack rather than null, so a new state is already valid to
            // read.
            ItemStack[] arr =
                    new ItemStack[size];

            for (int i = 0; i < size; i++) {
                arr[i] =
                        ItemStack.f_41583_;
            }

            return arr;
        }
    }

    private static BackpackCacheKey backpackCacheKey(ServerPlayer player, BackpackAccess backpack) {
        // Keys by player, slot and the identity hash of the stack object, so a replaced stack in
        // the same slot gets a new key.
        return new BackpackCacheKey(
                player.m_20148_(),
                backpack.playerInventorySlot,
                System.identityHashCode(backpack.stack)
        );
    }

    private static UpgradeFlags getUpgradeFlags(ServerPlayer player, BackpackAccess backpack) {
        // Returns cached flags while their expiry has not passed; otherwise it reads the flags
        // again and caches them for 500 ms from now.
        BackpackCacheKey key = backpackCacheKey(player, backpack);
        long now = System.currentTimeMillis();
        CachedUpgradeFlags cached = UPGRADE_FLAG_CACHE.get(key);
        if (cached != null && cached.expiresAtMs() >= now) {
            return cached.flags();
        }

        UpgradeFlags flags = readUpgradeFlags(backpack);
        UPGRADE_FLAG_CACHE.put(key, new CachedUpgradeFlags(flags, now + UPGRADE_FLAG_CACHE_MS));
        return flags;
    }

    private static UpgradeFlags readUpgradeFlags(BackpackAccess backpack) {
        // Derives the four flags from the installed upgrade items by matching substrings in the
        // lower-cased registry id joined with the display name.
        boolean crafting = false;
        boolean furnace = false;
        boolean anvil = false;
        boolean smithing = false;

        for (ItemStack stack : getUpgradeStacks(backpack.stack, backpack.handler)) {
            if (stack == null || stack.m_41619_()) {
                continue;
            }

            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id == null) {
                continue;
            }

            String full = id.toString().toLowerCase(Locale.ROOT);
            String name = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
            String merged = full + " " + name;

            // A keyword flag needs both an upgrade-like word (upgrade, component, module or one of
            // the other listed words) and a word for the utility. Example: an id containing
            // smelting_upgrade sets furnace through both this rule and the id rule below.
            boolean looksLikeUpgrade =
                    merged.contains("upgrade")
                            || merged.contains("component")
                            || merged.contains("module")
                            || merged.contains("升级")
                            || merged.contains("组件");

            if (looksLikeUpgrade
                    && (
                    merged.contains("craft")
                            || merged.contains("工作台")
                            || merged.contains("合成")
            )
            ) {
                crafting = true;
            }

            if (looksLikeUpgrade
                    && (
                    merged.contains("smelt")
                            || merged.contains("furnace")
                            || merged.contains("smoking")
                            || merged.contains("blasting")
                            || merged.contains("熔炉")
                            || merged.contains("烧炼")
            )
            ) {
                furnace = true;
            }

            if (looksLikeUpgrade
                    && (
                    merged.contains("anvil")
                            || merged.contains("铁砧")
            )
            ) {
                anvil = true;
            }

            if (looksLikeUpgrade
                    && (
                    merged.contains("smithing")
                            || merged.contains("smith")
                            || merged.contains("锻造")
            )
            ) {
                smithing = true;
            }

            // These registry-id checks need no upgrade-like word and can only set flags, never
            // clear them.
            if (full.contains("crafting_upgrade")) {
                crafting = true;
            }

            if (full.contains("smelting_upgrade")
                    || full.contains("furnace_upgrade")
            ) {
                furnace = true;
            }

            if (full.contains("anvil_upgrade")) {
                anvil = true;
            }

            if (full.contains("smithing_upgrade")) {
                smithing = true;
            }
        }

        return new UpgradeFlags(
                crafting,
                furnace,
                anvil,
                smithing
        );
    }

    /**
     * Tries to read installed Sophisticated Backpacks upgrades by trying
     * several upgrade handler method names on the backpack wrapper.
     */
    private static List<ItemStack> getUpgradeStacks(
            ItemStack backpackStack,
            IItemHandler inventoryHandler
    ) {
        List<ItemStack> result =
                new ArrayList<>();

        Optional<Object> wrapper =
                getBackpackWrapper(
                        backpackStack
                );

        // The first of the three method names that returns non-null supplies the handler. A
        // missing wrapper, or a null handler, yields an empty list.
        if (wrapper.isPresent()) {
            Object upgradeHandler =
                    tryInvokeNoArg(
                            wrapper.get(),
                            "getUpgradeHandler"
                    );

            if (upgradeHandler == null) {
                upgradeHandler =
                        tryInvokeNoArg(
                                wrapper.get(),
                                "getUpgradeItemsHandler"
                        );
            }

            if (upgradeHandler == null) {
                upgradeHandler =
                        tryInvokeNoArg(
                                wrapper.get(),
                                "getUpgradesHandler"
                        );
            }

            collectStacksFromUnknownHandler(
                    upgradeHandler,
                    result
            );
        }

        return result;
    }

    private static void collectStacksFromUnknownHandler(
            Object handler,
            List<ItemStack> result
    ) {
        // Copies non-empty stacks from a handler that may or may not implement IItemHandler,
        // reading it through getHandlerSlots and getStackFromHandler.
        if (handler == null || result == null) {
            return;
        }

        try {
            int slots =
                    getHandlerSlots(
                            handler
                    );

            for (int i = 0; i < slots; i++) {
                ItemStack stack =
                        getStackFromHandler(
                                handler,
                                i
                        );

                if (stack != null && !stack.m_41619_()) {
                    result.add(
                            stack.m_41777_()
                    );
                }
            }
        } catch (Throwable ignored) {
            // Handler could not be read; stacks collected so far are kept.
        }
    }

    private static Object tryInvokeNoArg(
            Object target,
            String name
    ) {
        // Calls a public no-arg method, found by name through the method cache. Any failure,
        // including one thrown by the invoked method, gives null.
        if (target == null || name == null) {
            return null;
        }

        try {
            Method method =
                    getCachedNoArgMethod(
                            target.getClass(),
                            name
                    );

            if (method == null) {
                return null;
            }

            return method.invoke(
                    target
            );
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Method getCachedNoArgMethod(
            Class<?> owner,
            String name
    ) {
        // Looks up a public method with no parameters on owner, caching hits and misses per class
        // and name. A miss is remembered permanently, so that class and name are not looked up
        // again.
        MethodCacheKey key = new MethodCacheKey(owner, name);
        Method cached = REFLECTION_METHOD_CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        if (MISSING_REFLECTION_METHODS.contains(key)) {
            return null;
        }

        try {
            Method method =
                    owner.getMethod(
                            name
                    );

            // setAccessible lets invoke reach a public method declared in a non-public class.
            method.setAccessible(
                    true
            );
            REFLECTION_METHOD_CACHE.put(key, method);
            return method;
        } catch (Throwable ignored) {
            MISSING_REFLECTION_METHODS.add(key);
            return null;
        }
    }

    private static Optional<Object> getBackpackWrapper(
            ItemStack stack
    ) {
        // Resolves the backpack wrapper capability on the stack. No capability, no wrapper or any
        // throwable gives empty, and failures are logged at debug level.
        Capability<?> capability =
                resolveBackpackCapability();

        if (capability == null) {
            return Optional.empty();
        }

        try {
            LazyOptional<?> optional =
                    stack.getCapability(
                            capability
                    );

            // The identity map turns the wildcard Optional into an Optional<Object>.
            return optional
                    .resolve()
                    .map(value ->
                            value
                    );
        } catch (Throwable e) {
            BackpackSideGuiMod.LOGGER.debug(
                    "Failed to get Sophisticated Backpacks wrapper",
                    e
            );

            return Optional.empty();
        }
    }

    private static Capability<?> resolveBackpackCapability() {
        // Loads the capability once, by class name and a static getCapabilityInstance call, so the
        // code runs even when that class is absent. The flag is set before trying, so a failure is
        // logged once and null is returned from then on.
        if (BACKPACK_CAPABILITY_RESOLVED) {
            return BACKPACK_CAPABILITY;
        }

        BACKPACK_CAPABILITY_RESOLVED = true;

        try {
            Class<?> clazz =
                    Class.forName(
                            "net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper"
                    );

            Object value =
                    clazz
                            .getMethod(
                                    "getCapabilityInstance"
                            )
                            .invoke(
                                    null
                            );

            // A value that is not a Capability leaves the field null, and it is never retried.
            if (value instanceof Capability<?> capability) {
                BACKPACK_CAPABILITY =
                        capability;
            }

        } catch (Throwable e) {
            BackpackSideGuiMod.LOGGER.debug(
                    "Failed to resolve Sophisticated Backpacks capability",
                    e
            );
        }

        return BACKPACK_CAPABILITY;
    }

    private static Optional<BackpackAccess> getActiveBackpack(
            ServerPlayer player
    ) {
        // Uses the remembered slot while it still holds a backpack; otherwise it falls back to the
        // first backpack in the inventory, then the first worn one, and remembers that choice.
        Integer active =
                ACTIVE_BACKPACK_SLOT.get(
                        player.m_20148_()
                );

        if (active != null) {
            Optional<BackpackAccess> selected =
                    getBackpack(
                            player,
                            active
                    );

            if (selected.isPresent()) {
                return selected;
            }
        }

        Optional<BackpackAccess> first =
                findFirstBackpack(
                        player
                );

        // When nothing is found the old mapping stays, so a backpack put back into the remembered
        // slot becomes active again.
        first.ifPresent(access ->
                ACTIVE_BACKPACK_SLOT.put(
                        player.m_20148_(),
                        access.playerInventorySlot
                )
        );

        return first;
    }

    private static Optional<BackpackAccess> getBackpack(
            ServerPlayer player,
            int playerInventorySlot
    ) {
        // Non-negative slots index the player inventory and negative ones are virtual slots for
        // worn backpacks. A slot counts only if its stack is a backpack item whose wrapper exposes
        // an inventory handler.
        if (playerInventorySlot < 0) {
            return getCurioBackpackByVirtualSlot(
                    player,
                    playerInventorySlot
            );
        }

        Inventory inv =
                player.m_150109_();

        // Slots past the inventory size give empty instead of failing.
        if (playerInventorySlot >= inv.m_6643_()) {
            return Optional.empty();
        }

        ItemStack stack =
                inv.m_8020_(
                        playerInventorySlot
                );

        if (!isSophisticatedBackpack(stack)) {
            return Optional.empty();
        }

        return getItemHandler(
                stack
        ).map(handler ->
                new BackpackAccess(
                        playerInventorySlot,
                        stack,
                        handler
                )
        );
    }

    private static Optional<BackpackAccess> findFirstBackpack(
            ServerPlayer player
    ) {
        Inventory inv =
                player.m_150109_();

        // Inventory slots are checked in index order before any worn backpack is considered.
        for (int i = 0; i < inv.m_6643_(); i++) {
            Optional<BackpackAccess> access =
                    getBackpack(
                            player,
                            i
                    );

            if (access.isPresent()) {
                return access;
            }
        }

        return findFirstCurioBackpack(
                player
        );
    }

    private static Optional<BackpackAccess> findFirstCurioBackpack(
            ServerPlayer player
    ) {
        List<BackpackAccess> curios =
                findCurioBackpacks(
                        player
                );

        // The first worn backpack is the one with virtual slot -1.
        return curios.isEmpty()
                ? Optional.empty()
                : Optional.of(
                curios.get(
                        0
                )
        );
    }

    private static Optional<BackpackAccess> getCurioBackpackByVirtualSlot(
            ServerPlayer player,
            int virtualSlot
    ) {
        // Maps virtual slot -1 to index 0, -2 to index 1 and so on, matching the numbering
        // findCurioBackpacks assigns. The list is rebuilt on every call, so the index refers to
        // the backpacks worn at that moment.
        int index =
                -1 - virtualSlot;

        if (index < 0) {
            return Optional.empty();
        }

        List<BackpackAccess> curios =
                findCurioBackpacks(
                        player
                );

        if (index >= curios.size()) {
            return Optional.empty();
        }

        return Optional.of(
                curios.get(
                        index
                )
        );
    }

    /**
     * Finds Sophisticated Backpacks worn in Curios slots.
     *
     * Curios is an optional integration and is accessed through reflection,
     * so the mod loads without Curios present. Worn backpacks get negative
     * virtual slots (-1, -2, ...).
     */
    private static List<BackpackAccess> findCurioBackpacks(
            ServerPlayer player
    ) {
        List<BackpackAccess> result =
                new ArrayList<>();

        if (player == null) {
            return result;
        }

        try {
            Method getCuriosInventory =
                    resolveCuriosInventoryMethod();

            if (getCuriosInventory == null) {
                return result;
            }

            // The static call takes the player as its only argument.
            Object optionalObject =
                    getCuriosInventory.invoke(
                            null,
                            player
                    );

            Optional<?> optional;

            // The result may be a LazyOptional or an Optional; both are accepted, and anything
            // else yields no backpacks.
            if (optionalObject instanceof LazyOptional<?> lazyOptional) {
                optional =
                        lazyOptional.resolve();
            } else if (optionalObject instanceof Optional<?> rawOptional) {
                optional =
                        rawOptional;
            } else {
                return result;
            }

            if (optional.isEmpty()) {
                return result;
            }

            Object curiosHandler =
                    optional.get();

            Method getCurios =
                    getCachedNoArgMethod(
                            curiosHandler.getClass(),
                            "getCurios"
                    );

            if (getCurios == null) {
                return result;
            }

            Object curiosMapObject =
                    getCurios.invoke(
                            curiosHandler
                    );

            if (!(curiosMapObject instanceof Map<?, ?> curiosMap)) {
                return result;
            }

            List<Map.Entry<?, ?>> entries =
                    new ArrayList<>(
                            curiosMap.entrySet()
                    );

            // Slot groups are sorted by the string form of their key, so virtual numbering does
            // not depend on the map's iteration order.
            entries.sort(
                    Comparator.comparing(entry ->
                            String.valueOf(
                                    entry.getKey()
                            )
                    )
            );

            int backpackIndex =
                    0;

            for (Map.Entry<?, ?> entry : entries) {
                Object stacksHandler =
                        entry.getValue();

                if (stacksHandler == null) {
                    continue;
                }

                Method getStacks =
                        getCachedNoArgMethod(
                                stacksHandler.getClass(),
                                "getStacks"
                        );

                if (getStacks == null) {
                    continue;
                }

                Object itemHandlerObject =
                        getStacks.invoke(
                                stacksHandler
                        );

                if (itemHandlerObject == null) {
                    continue;
                }

                int slots =
                        getHandlerSlots(
                                itemHandlerObject
                        );

                for (int slot = 0; slot < slots; slot++) {
                    ItemStack stack =
                            getStackFromHandler(
                                    itemHandlerObject,
                                    slot
                            );

                    if (!isSophisticatedBackpack(
                            stack
                    )) {
                        continue;
                    }

                    Optional<IItemHandler> itemHandler =
                            getItemHandler(
                                    stack
                            );

                    if (itemHandler.isEmpty()) {
                        continue;
                    }

                    // Only backpacks with a usable handler are numbered, so the first one found is
                    // -1 even if it sits in a later slot group.
                    int virtualSlot =
                            -1 - backpackIndex;

                    result.add(
                            new BackpackAccess(
                                    virtualSlot,
                                    stack,
                                    itemHandler.get()
                            )
                    );

                    backpackIndex++;
                }
            }

        } catch (Throwable e) {
            // Any failure while scanning is logged at debug level, and the backpacks found before
            // it are still returned.
            BackpackSideGuiMod.LOGGER.debug(
                    "Failed to scan Curios slots for Sophisticated Backpacks",
                    e
            );
        }

        return result;
    }

    private static Method resolveCuriosInventoryMethod() {
        // Resolves the static getCuriosInventory(LivingEntity) method once by reflection. If it is
        // absent, or the lookup fails, null is kept for good.
        if (CURIOS_API_RESOLVED) {
            return CURIOS_GET_INVENTORY_METHOD;
        }

        CURIOS_API_RESOLVED = true;

        try {
            Class<?> apiClass =
                    Class.forName(
                            "top.theillusivec4.curios.api.CuriosApi"
                    );

            CURIOS_GET_INVENTORY_METHOD =
                    apiClass.getMethod(
                            "getCuriosInventory",
                            LivingEntity.class
                    );

            CURIOS_GET_INVENTORY_METHOD.setAccessible(
                    true
            );

        } catch (Throwable ignored) {
            CURIOS_GET_INVENTORY_METHOD =
                    null;
        }

        return CURIOS_GET_INVENTORY_METHOD;
    }

    private static int getHandlerSlots(
            Object handler
    ) throws Exception {
        // Uses IItemHandler directly when possible, otherwise calls a public getSlots() by
        // reflection; a return value that is not an Integer counts as 0 slots.
        if (handler instanceof IItemHandler itemHandler) {
            return itemHandler.getSlots();
        }

        Object value =
                handler
                        .getClass()
                        .getMethod(
                                "getSlots"
                        )
                        .invoke(
                                handler
                        );

        return value instanceof Integer integer
                ? integer
                : 0;
    }

    private static ItemStack getStackFromHandler(
            Object handler,
            int slot
    ) throws Exception {
        // Same pattern for one slot: IItemHandler directly, otherwise a reflected
        // getStackInSlot(int); a return value that is not an ItemStack gives the empty stack.
        if (handler instanceof IItemHandler itemHandler) {
            return itemHandler.getStackInSlot(
                    slot
            );
        }

        Object value =
                handler
                        .getClass()
                        .getMethod(
                                "getStackInSlot",
                                int.class
                        )
                        .invoke(
                                handler,
                                slot
                        );

        return value instanceof ItemStack stack
                ? stack
                : ItemStack.f_41583_;
    }

    private static Optional<IItemHandler> getItemHandler(
            ItemStack stack
    ) {
        // Gets the backpack's inventory handler through the wrapper's getInventoryHandler. A
        // result that is not an IItemHandler gives empty.
        Optional<Object> resolvedWrapper =
                getBackpackWrapper(
                        stack
                );

        if (resolvedWrapper.isPresent()) {
            try {
                Object wrapper =
                        resolvedWrapper.get();

                Object inventoryHandler =
                        tryInvokeNoArg(
                                wrapper,
                                "getInventoryHandler"
                        );

                if (inventoryHandler instanceof IItemHandler itemHandler) {
                    return Optional.of(
                            itemHandler
                    );
                }

            } catch (Throwable e) {
                BackpackSideGuiMod.LOGGER.debug(
                        "Failed to get Sophisticated Backpacks wrapper inventory handler",
                        e
                );
            }
        }

        return Optional.empty();
    }

    public static boolean isSophisticatedBackpack(
            ItemStack stack
    ) {
        // Identifies backpack items by registry id: the namespace must be sophisticatedbackpacks
        // and the path must end in backpack. Example: iron_backpack qualifies, backpack_upgrade
        // does not.
        if (stack == null || stack.m_41619_()) {
            return false;
        }

        ResourceLocation id =
                ForgeRegistries.ITEMS.getKey(
                        stack.m_41720_()
                );

        return id != null
                && "sophisticatedbackpacks".equals(
                id.m_135827_()
        )
                &&
                id.m_135815_()
                        .endsWith(
                                "backpack"
                        );
    }

    private static Optional<Integer> tryGetBackpackSlotFromMenu(
            AbstractContainerMenu menu
    ) {
        // Accepts a menu whose class has one of the two listed names, or that has any public
        // method named getBackpackContext, and then reads
        // getBackpackContext().getBackpackSlotIndex() by reflection.
        if (menu == null) {
            return Optional.empty();
        }

        String className =
                menu.getClass()
                        .getName();

        if (!className.equals(
                "net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer"
        )
                &&
                !className.equals(
                        "net.p3pp3rf1y.sophisticatedbackpacks.common.gui.IContextAwareContainer"
                )
                &&
                !hasMethod(
                        menu.getClass(),
                        "getBackpackContext"
                )
        ) {
            return Optional.empty();
        }

        try {
            Method getBackpackContext =
                    menu.getClass()
                            .getMethod(
                                    "getBackpackContext"
                            );

            Object context =
                    getBackpackContext.invoke(
                            menu
                    );

            if (context == null) {
                return Optional.empty();
            }

            Method getSlot =
                    context.getClass()
                            .getMethod(
                                    "getBackpackSlotIndex"
                            );

            Object slotObj =
                    getSlot.invoke(
                            context
                    );

            // Only a non-negative Integer counts; a null context or a reflection error gives
            // empty.
            if (slotObj instanceof Integer slot && slot >= 0) {
                return Optional.of(
                        slot
                );
            }

        } catch (Exception e) {
            BackpackSideGuiMod.LOGGER.debug(
                    "Failed to read Sophisticated Backpacks context",
                    e
            );
        }

        return Optional.empty();
    }

    private static boolean hasMethod(
            Class<?> clazz,
            String methodName
    ) {
        // Checks public methods, inherited ones included, by name only and ignoring parameters.
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Class plus method name; record equality makes it usable as a key in both the method cache
     * and the missing set.
     */
    private record MethodCacheKey(Class<?> owner, String name) {
    }

    /**
     * changed means a counter or a slot changed; inventoryChanged means items moved, which
     * onPlayerTick saves at once.
     */
    private record FurnaceTickResult(
            boolean changed,
            boolean inventoryChanged
    ) {
    }

    /**
     * Identifies one backpack for one player. The identity hash separates different stack objects
     * that occupy the same slot.
     */
    private record BackpackCacheKey(
            UUID playerId,
            int backpackSlot,
            int stackIdentity
    ) {
    }

    /**
     * Flags plus the wall-clock time after which getUpgradeFlags reads them again.
     */
    private record CachedUpgradeFlags(UpgradeFlags flags, long expiresAtMs) {
    }

    /**
     * A located backpack: its inventory slot, negative for worn ones, the stack itself and its
     * item handler.
     */
    private record BackpackAccess(
            int playerInventorySlot,
            ItemStack stack,
            IItemHandler handler
    ) {
    }

    /**
     * Record equality lets handleUpgradeTransitions compare whole flag sets, and the record's
     * hashCode feeds the panel signature, so a flag change makes the next unforced sync send.
     */
    private record UpgradeFlags(
            boolean crafting,
            boolean furnace,
            boolean anvil,
            boolean smithing
    ) {
        boolean any() {
            return crafting
                    || furnace
                    || anvil
                    || smithing;
        }

        boolean allows(
                int utilityType
        ) {
            // Unknown utility types are always refused.
            return switch (utilityType) {
                case OpenUtilityPacket.TYPE_CRAFTING -> crafting;
                case OpenUtilityPacket.TYPE_FURNACE -> furnace;
                case OpenUtilityPacket.TYPE_ANVIL -> anvil;
                case OpenUtilityPacket.TYPE_SMITHING -> smithing;
                default -> false;
            };
        }
    }
}
