// Stand-in for JEI's mod class: starting it makes the runtime (helpers, focus factory, recipes screen).
package mezz.jei.forge;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.common.Internal;
import mezz.jei.gui.recipes.RecipesGui;
import net.minecraftforge.fml.common.Mod;

@Mod("jei")
public class JustEnoughItems {
    public JustEnoughItems() {
        // JEI makes its runtime later, not at construction.
        Internal.setRuntime(new Runtime(new RecipesGui()));
    }

    public record Runtime(IRecipesGui getRecipesGui) implements IJeiRuntime, IJeiHelpers, IFocusFactory {
        @Override
        public IJeiHelpers getJeiHelpers() {
            return this;
        }

        @Override
        public IFocusFactory getFocusFactory() {
            return this;
        }

        @Override
        public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient) {
            // Ignores ingredientType, unlike JEI, which checks the ingredient against the type.
            return new Focus<>(role, () -> ingredient);
        }
    }

    public record Focus<V>(RecipeIngredientRole getRole, ITypedIngredient<V> getTypedValue) implements IFocus<V> {
    }
}
