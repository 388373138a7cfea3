// Stand-in for Curios' CuriosApi: each living entity gets one "back" curio slot.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        // Every entity gets the same fixed layout of one "back" slot, unlike Curios, where slot
        // types and counts come from data and can differ per entity.
        ICuriosItemHandler handler = INVENTORIES.computeIfAbsent(entity, e -> new CuriosItemHandler(Map.of("back", new CurioStacksHandler())));
        return LazyOptional.of(() -> handler);
    }

    public record CuriosItemHandler(Map<String, ICurioStacksHandler> getCurios) implements ICuriosItemHandler {
    }

    public static class CurioStacksHandler implements ICurioStacksHandler {
        private final DynamicStackHandler stacks = new DynamicStackHandler();

        @Override
        public IDynamicStackHandler getStacks() {
            return stacks;
        }
    }

    public static class DynamicStackHandler extends ItemStackHandler implements IDynamicStackHandler {
        public DynamicStackHandler() {
            super(1);
        }
    }
}
