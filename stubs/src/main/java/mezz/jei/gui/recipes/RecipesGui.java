// Stand-in for JEI's recipes screen: shows the crafting recipes of a focus, one transfer button each; records what reached it.
package mezz.jei.gui.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IRecipesGui;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;

public class RecipesGui extends Screen implements IRecipesGui {
    private final Layouts layouts = new Layouts(new ArrayList<>());
    /** The focuses shown, in order. */
    public final List<IFocus<?>> shown = new ArrayList<>();

    public RecipesGui() {
        super(Component.m_237113_("Recipes"));
    }

    @Override
    public <V> void show(IFocus<V> focus) {
        shown.add(focus);
        layouts.recipeLayoutsWithButtons().clear();
        Minecraft minecraft = Minecraft.m_91087_();
        ItemStack focused = (ItemStack) focus.getTypedValue().getIngredient();
        // Only shapeless recipes are listed here, each with its inputs and one output slot, unlike
        // JEI, which shows the recipes of every category that involves the focus.
        for (ShapelessRecipe recipe : minecraft.f_91074_.m_9236_().m_7465_().m_44051_().stream()
                .filter(ShapelessRecipe.class::isInstance).map(ShapelessRecipe.class::cast).toList()) {
            ItemStack result = recipe.m_8043_(minecraft.f_91074_.m_9236_().m_9598_());
            boolean matches = focus.getRole() == RecipeIngredientRole.OUTPUT ? result.m_41720_() == focused.m_41720_()
                    : recipe.m_7527_().stream().anyMatch(ingredient -> ingredient.test(focused));
            if (matches) {
                List<SlotView> slots = new ArrayList<>();
                recipe.m_7527_().forEach(ingredient -> slots.add(new SlotView(RecipeIngredientRole.INPUT, ingredient)));
                slots.add(new SlotView(RecipeIngredientRole.OUTPUT, Ingredient.m_43929_(result.m_41720_())));
                int y = 30 + layouts.recipeLayoutsWithButtons().size() * 40;
                layouts.recipeLayoutsWithButtons().add(new LayoutWithButtons(new RecipeLayout(slots), new TransferButton(160, y)));
            }
        }
        minecraft.m_91152_(this);
    }

    public record Layouts(List<LayoutWithButtons> recipeLayoutsWithButtons) {
    }

    public record LayoutWithButtons(RecipeLayout recipeLayout, TransferButton transferButton) {
    }

    public record TransferButton(int x, int y) {
        public boolean isMouseOver(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + 10 && mouseY >= y && mouseY < y + 10;
        }
    }

    public record RecipeLayout(List<SlotView> getSlotViews) {
        public RecipeLayout getRecipeSlotsView() {
            return this;
        }
    }

    public record SlotView(RecipeIngredientRole getRole, Ingredient ingredient) {
        public boolean isEmpty() {
            return ingredient.m_43908_().length == 0;
        }

        public Stream<ItemStack> getItemStacks() {
            return Stream.of(ingredient.m_43908_()).map(ItemStack::m_41777_);
        }
    }
}
