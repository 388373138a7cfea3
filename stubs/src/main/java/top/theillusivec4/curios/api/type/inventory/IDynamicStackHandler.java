// Stand-in for Curios' IDynamicStackHandler: the stacks of one curio slot type.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraftforge.items.IItemHandlerModifiable;

public interface IDynamicStackHandler extends IItemHandlerModifiable {
}
