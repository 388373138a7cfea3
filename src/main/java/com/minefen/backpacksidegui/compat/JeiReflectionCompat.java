/*
 * Reaches JEI only through reflection and class names, so no JEI type is referenced at compile
 * time, and the public entry points first check that the mod with id jei is loaded.
 * showItemRecipes and showItemUses share showItem, which builds a JEI focus from an ItemStack and
 * asks JEI to show it. getRecipeTransferIngredientsAt reads per-slot ingredient options from a JEI
 * screen, trying a direct field path first, then a hover-gated deep search, then any recipe layout
 * found. The deep searches walk fields, iterables and map values, bounded by depth and an
 * identity-based visited set. Failures are swallowed and reported as false or an empty list.
 */
package com.minefen.backpacksidegui.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

public final class JeiReflectionCompat {
    /**
     * Private so the class is used only through its static methods.
     */
    private JeiReflectionCompat() {
    }

    /**
     * Asks showItem for the OUTPUT role, so JEI lists recipes that produce the stack; false means
     * JEI could not be reached or the focus could not be built.
     */
    public static boolean showItemRecipes(ItemStack stack) {
        return showItem(stack, false);
    }

    /**
     * Asks showItem for the INPUT role, so JEI lists recipes that take the stack as an ingredient.
     */
    public static boolean showItemUses(ItemStack stack) {
        return showItem(stack, true);
    }

    public static boolean isJeiRecipesScreen(Screen screen) {
        if (screen == null || !ModList.get().isLoaded("jei")) {
            return false;
        }
        String className = screen.getClass().getName().toLowerCase(Locale.ROOT);
        // The contains check already covers the prefix check, so any screen whose lowercased fully
        // qualified class name includes jei anywhere is accepted.
        return className.startsWith("mezz.jei") || className.contains("jei");
    }

    private static boolean showItem(ItemStack stack, boolean uses) {
        // A null stack, a stack for which m_41619_ is true, or a missing JEI all return false
        // before any reflection runs.
        if (stack == null || stack.m_41619_() || !ModList.get().isLoaded("jei")) {
            return false;
        }
        try {
            Class<?> internalClass = Class.forName("mezz.jei.common.Internal");
            Method getRuntimeMethod = internalClass.getMethod("getJeiRuntime");
            // getJeiRuntime is static, hence the null target; a null runtime means there is
            // nothing to show the focus on, so the call reports false.
            Object runtime = getRuntimeMethod.invoke(null);
            if (runtime == null) {
                return false;
            }

            // Methods are looked up on the runtime's concrete class with getMethod, which finds
            // only public methods, inherited ones included.
            Object helpers = runtime.getClass().getMethod("getJeiHelpers").invoke(runtime);
            Object focusFactory = helpers.getClass().getMethod("getFocusFactory").invoke(helpers);
            Object recipesGui = runtime.getClass().getMethod("getRecipesGui").invoke(runtime);

            Class<?> vanillaTypesClass = Class.forName("mezz.jei.api.constants.VanillaTypes");
            Field itemStackTypeField = vanillaTypesClass.getField("ITEM_STACK");
            // ITEM_STACK is a static field, read with a null target, and is passed to createFocus
            // as the ingredient type.
            Object itemStackType = itemStackTypeField.get(null);

            @SuppressWarnings({"unchecked", "rawtypes"})
            Class<? extends Enum> recipeRoleEnum = (Class<? extends Enum>) Class.forName("mezz.jei.api.recipe.RecipeIngredientRole");
            // uses selects INPUT, otherwise OUTPUT; Enum.valueOf throws if JEI lacks that
            // constant, which the catch below turns into false.
            @SuppressWarnings({"unchecked", "rawtypes"})
            Enum role = Enum.valueOf((Class) recipeRoleEnum, uses ? "INPUT" : "OUTPUT");

            Object focus = null;
            // The focus factory may have several createFocus overloads, so the first public one
            // with three parameters is taken and called with role, type and m_41777_() of the
            // stack; if that overload expects other types, invoke throws and the method returns
            // false.
            for (Method createFocus : focusFactory.getClass().getMethods()) {
                if (!"createFocus".equals(createFocus.getName()) || createFocus.getParameterCount() != 3) {
                    continue;
                }
                focus = createFocus.invoke(focusFactory, role, itemStackType, stack.m_41777_());
                break;
            }

            // Null here means no three-parameter createFocus was found.
            if (focus == null) {
                return false;
            }

            Class<?> recipesGuiIface = Class.forName("mezz.jei.api.runtime.IRecipesGui");
            Class<?> focusIface = Class.forName("mezz.jei.api.recipe.IFocus");
            // show is resolved on the public IRecipesGui interface rather than the runtime class
            // of recipesGui, so the call goes through the interface's declared method.
            recipesGuiIface.getMethod("show", focusIface).invoke(recipesGui, focus);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns one inner list per non-empty input slot, each holding up to 32 alternative stacks;
     * an empty list means nothing was found.
     */
    public static List<List<ItemStack>> getRecipeTransferIngredientsAt(Screen screen, double mouseX, double mouseY) {
        List<List<ItemStack>> result = new ArrayList<>();
        if (!isJeiRecipesScreen(screen)) {
            return result;
        }

        try {
            // The layouts field is matched by name or by its declared type, so either one alone is
            // enough to find it.
            Object layouts = getFieldValueByNameOrType(screen, "layouts", "mezz.jei.gui.recipes.RecipeGuiLayouts");
            if (layouts == null) {
                return result;
            }

            // Passing java.util.List as the type means the first field declared as List matches
            // even if its name differs.
            Object layoutListObject = getFieldValueByNameOrType(layouts, "recipeLayoutsWithButtons", List.class.getName());
            if (!(layoutListObject instanceof List<?>)) {
                return result;
            }

            for (Object layoutWithButtons : (List<?>) layoutListObject) {
                if (layoutWithButtons == null) {
                    continue;
                }
                // transferButton and recipeLayout are called as public no-argument accessors on
                // each list entry.
                Object transferButton = invokeNoArg(layoutWithButtons, "transferButton");
                if (transferButton == null) {
                    continue;
                }
                Object isOver = transferButton.getClass().getMethod("isMouseOver", double.class, double.class)
                        .invoke(transferButton, mouseX, mouseY);
                // Anything other than a Boolean true, including null, counts as not hovered.
                if (!(isOver instanceof Boolean) || !((Boolean) isOver)) {
                    continue;
                }

                Object recipeLayout = invokeNoArg(layoutWithButtons, "recipeLayout");
                if (recipeLayout == null) {
                    continue;
                }
                Object recipeSlotsView = recipeLayout.getClass().getMethod("getRecipeSlotsView").invoke(recipeLayout);
                Object slotViewsObject = recipeSlotsView.getClass().getMethod("getSlotViews").invoke(recipeSlotsView);
                if (!(slotViewsObject instanceof List<?>)) {
                    return result;
                }

                for (Object slotView : (List<?>) slotViewsObject) {
                    if (slotView == null) {
                        continue;
                    }
                    Object role = slotView.getClass().getMethod("getRole").invoke(slotView);
                    if (role == null || !"INPUT".equals(role.toString())) {
                        continue;
                    }
                    Object empty = slotView.getClass().getMethod("isEmpty").invoke(slotView);
                    // Slots reporting isEmpty as true are skipped; a non-Boolean result lets the
                    // slot through.
                    if (empty instanceof Boolean && ((Boolean) empty)) {
                        continue;
                    }
                    Object streamObject = slotView.getClass().getMethod("getItemStacks").invoke(slotView);
                    if (!(streamObject instanceof Stream<?>)) {
                        continue;
                    }
                    // Each slot keeps at most 32 options; non-ItemStack values and stacks with
                    // m_41619_ true are dropped, and a copy whose m_41613_ count is zero or less
                    // gets m_41764_(1), so a 0 becomes 1.
                    List<ItemStack> options = new ArrayList<>();
                    ((Stream<?>) streamObject).limit(32).forEach(value -> {
                        if (value instanceof ItemStack) {
                            ItemStack stack = (ItemStack) value;
                            if (!stack.m_41619_()) {
                                ItemStack copy = stack.m_41777_();
                                if (copy.m_41613_() <= 0) {
                                    copy.m_41764_(1);
                                }
                                options.add(copy);
                            }
                        }
                    });
                    if (!options.isEmpty()) {
                        result.add(options);
                    }
                }
                // The first layout whose transfer button is hovered decides the answer, and its
                // list is returned as is without trying the generic strategies.
                return result;
            }
        } catch (Throwable ignored) {
            // Fall through to generic strategy.
        }

        // Reached when no transfer button was hovered, the field path was not found, or reflection
        // threw.
        if (result.isEmpty()) {
            result.addAll(getRecipeTransferIngredientsGeneric(screen, mouseX, mouseY));
        }
        if (result.isEmpty()) {
            result.addAll(getVisibleRecipeIngredientsGeneric(screen));
        }

        return result;
    }

    /**
     * Looks for a hovered button anywhere in the screen's object graph and, if one exists, returns
     * the input slots of the first recipe layout that has any.
     */
    private static List<List<ItemStack>> getRecipeTransferIngredientsGeneric(Screen screen, double mouseX, double mouseY) {
        List<List<ItemStack>> result = new ArrayList<>();
        try {
            // Only run hover-specific behavior when JEI appears to report a hovered button.
            if (!hasHoveredJeiButton(screen, mouseX, mouseY, 0, Collections.newSetFromMap(new IdentityHashMap<>()))) {
                return result;
            }

            List<Object> recipeLayouts = new ArrayList<>();
            // Collects objects exposing a public getRecipeSlotsView, in traversal order, capped by
            // collectObjectsWithMethod.
            collectObjectsWithMethod(screen, "getRecipeSlotsView", recipeLayouts, 0, Collections.newSetFromMap(new IdentityHashMap<>()));

            for (Object recipeLayout : recipeLayouts) {
                Object recipeSlotsView = recipeLayout.getClass().getMethod("getRecipeSlotsView").invoke(recipeLayout);
                Object slotViewsObject = recipeSlotsView.getClass().getMethod("getSlotViews").invoke(recipeSlotsView);
                if (!(slotViewsObject instanceof List<?>)) {
                    continue;
                }
                for (Object slotView : (List<?>) slotViewsObject) {
                    if (slotView == null) {
                        continue;
                    }
                    Object role = slotView.getClass().getMethod("getRole").invoke(slotView);
                    if (role == null || !"INPUT".equals(role.toString())) {
                        continue;
                    }
                    Object streamObject = slotView.getClass().getMethod("getItemStacks").invoke(slotView);
                    if (!(streamObject instanceof Stream<?>)) {
                        continue;
                    }
                    List<ItemStack> options = new ArrayList<>();
                    ((Stream<?>) streamObject).limit(32).forEach(value -> {
                        if (value instanceof ItemStack) {
                            ItemStack stack = (ItemStack) value;
                            if (!stack.m_41619_()) {
                                ItemStack copy = stack.m_41777_();
                                if (copy.m_41613_() <= 0) {
                                    copy.m_41764_(1);
                                }
                                options.add(copy);
                            }
                        }
                    });
                    if (!options.isEmpty()) {
                        result.add(options);
                    }
                }
                // Stops at the first layout yielding at least one slot, so later layouts are not
                // read.
                if (!result.isEmpty()) {
                    return result;
                }
            }
        } catch (Throwable ignored) {
            // Reflection may fail with JEI version changes.
        }
        return result;
    }

    /**
     * Same extraction as the hover-gated search but with no hover requirement, used as the last
     * resort so some recipe's inputs are still returned.
     */
    private static List<List<ItemStack>> getVisibleRecipeIngredientsGeneric(Screen screen) {
        List<List<ItemStack>> result = new ArrayList<>();
        try {
            List<Object> recipeLayouts = new ArrayList<>();
            collectObjectsWithMethod(screen, "getRecipeSlotsView", recipeLayouts, 0, Collections.newSetFromMap(new IdentityHashMap<>()));

            for (Object recipeLayout : recipeLayouts) {
                Object recipeSlotsView = recipeLayout.getClass().getMethod("getRecipeSlotsView").invoke(recipeLayout);
                Object slotViewsObject = recipeSlotsView.getClass().getMethod("getSlotViews").invoke(recipeSlotsView);
                if (!(slotViewsObject instanceof List<?>)) {
                    continue;
                }
                for (Object slotView : (List<?>) slotViewsObject) {
                    if (slotView == null) {
                        continue;
                    }
                    Object role = slotView.getClass().getMethod("getRole").invoke(slotView);
                    if (role == null || !"INPUT".equals(role.toString())) {
                        continue;
                    }
                    Object empty = slotView.getClass().getMethod("isEmpty").invoke(slotView);
                    if (empty instanceof Boolean && ((Boolean) empty)) {
                        continue;
                    }
                    Object streamObject = slotView.getClass().getMethod("getItemStacks").invoke(slotView);
                    if (!(streamObject instanceof Stream<?>)) {
                        continue;
                    }
                    List<ItemStack> options = new ArrayList<>();
                    ((Stream<?>) streamObject).limit(32).forEach(value -> {
                        if (value instanceof ItemStack) {
                            ItemStack stack = (ItemStack) value;
                            if (!stack.m_41619_()) {
                                ItemStack copy = stack.m_41777_();
                                if (copy.m_41613_() <= 0) {
                                    copy.m_41764_(1);
                                }
                                options.add(copy);
                            }
                        }
                    });
                    if (!options.isEmpty()) {
                        result.add(options);
                    }
                }
                if (!result.isEmpty()) {
                    return result;
                }
            }
        } catch (Throwable ignored) {
            // Reflection may fail with JEI version changes.
        }
        return result;
    }

    /**
     * Depth-first search for an object whose public isMouseOver(double, double) returns true and
     * whose class name contains button or transfer.
     */
    private static boolean hasHoveredJeiButton(Object value, double mouseX, double mouseY, int depth, Set<Object> visited) {
        // The visited set compares by identity, so cycles end and equal but distinct objects are
        // still each examined; depth runs 0 through 8, nine levels.
        if (value == null || depth > 8 || !visited.add(value)) {
            return false;
        }

        try {
            Method isMouseOver = value.getClass().getMethod("isMouseOver", double.class, double.class);
            Object over = isMouseOver.invoke(value, mouseX, mouseY);
            String name = value.getClass().getName().toLowerCase(Locale.ROOT);
            // The class-name filter keeps hovered panels or slots from counting as buttons; each
            // object has its own try, so lacking isMouseOver only skips this test.
            if (over instanceof Boolean && ((Boolean) over) && (name.contains("button") || name.contains("transfer"))) {
                return true;
            }
        } catch (Throwable ignored) {
            // Not a hover-compatible object.
        }

        // Strings, numbers, booleans, enums and ItemStacks are leaves and their fields are not
        // walked.
        if (isPrimitiveLike(value)) {
            return false;
        }

        // getDeclaredFields covers only the runtime class itself, so fields declared in
        // superclasses are not searched.
        for (Field field : value.getClass().getDeclaredFields()) {
            try {
                // Each field has its own try, so a field that cannot be made accessible or read is
                // skipped without ending the loop.
                field.setAccessible(true);
                Object child = field.get(value);
                // The elements of an iterable and the values of a map, not its keys, are searched
                // one level deeper; the container itself is not tested.
                if (child instanceof Iterable<?>) {
                    for (Object item : (Iterable<?>) child) {
                        if (hasHoveredJeiButton(item, mouseX, mouseY, depth + 1, visited)) {
                            return true;
                        }
                    }
                } else if (child instanceof Map<?, ?>) {
                    for (Object item : ((Map<?, ?>) child).values()) {
                        if (hasHoveredJeiButton(item, mouseX, mouseY, depth + 1, visited)) {
                            return true;
                        }
                    }
                } else if (hasHoveredJeiButton(child, mouseX, mouseY, depth + 1, visited)) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    private static void collectObjectsWithMethod(Object value, String methodName, List<Object> out, int depth, Set<Object> visited) {
        // The size check runs on entry, so the list can reach 33: with 32 collected, one more call
        // passes and adds, and every later call returns.
        if (value == null || depth > 8 || out.size() > 32 || !visited.add(value)) {
            return;
        }

        if (isPrimitiveLike(value)) {
            return;
        }

        try {
            // getMethod only finds public methods, inherited ones included; finding one adds the
            // object and the walk still continues into its fields.
            value.getClass().getMethod(methodName);
            out.add(value);
            // Keep traversing because there can be multiple layout objects in one screen.
        } catch (Throwable ignored) {
        }

        for (Field field : value.getClass().getDeclaredFields()) {
            try {
                field.setAccessible(true);
                Object child = field.get(value);
                if (child instanceof Iterable<?>) {
                    for (Object item : (Iterable<?>) child) {
                        collectObjectsWithMethod(item, methodName, out, depth + 1, visited);
                    }
                } else if (child instanceof Map<?, ?>) {
                    for (Object item : ((Map<?, ?>) child).values()) {
                        collectObjectsWithMethod(item, methodName, out, depth + 1, visited);
                    }
                } else {
                    collectObjectsWithMethod(child, methodName, out, depth + 1, visited);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * ItemStack is counted as a leaf so the searches never descend into item internals.
     */
    private static boolean isPrimitiveLike(Object value) {
        return value instanceof String
                || value instanceof Number
                || value instanceof Boolean
                || value instanceof Enum
                || value instanceof ItemStack;
    }

    private static Object invokeNoArg(Object target, String methodName) throws Exception {
        Method method = target.getClass().getMethod(methodName);
        // setAccessible lets the call succeed when the method is public but declared in a
        // non-public class.
        method.setAccessible(true);
        return method.invoke(target);
    }

    /**
     * Walks from the runtime class up through superclasses and returns the first field matching by
     * name or by type name; null means no match, and a matched field holding null also yields
     * null.
     */
    private static Object getFieldValueByNameOrType(Object target, String fieldName, String typeName) throws Exception {
        Class<?> current = target.getClass();
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().equals(fieldName) || field.getType().getName().equals(typeName)) {
                    field.setAccessible(true);
                    return field.get(target);
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }
}
