// Stand-in of the Paper API: org.bukkit.inventory.RecipeChoice with its material and exact choices.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.Tag;

public interface RecipeChoice extends Predicate<ItemStack>, Cloneable {
    ItemStack getItemStack();

    RecipeChoice clone();

    @Override
    boolean test(ItemStack itemStack);

    /** Any item of one of the materials. */
    class MaterialChoice implements RecipeChoice {
        private List<Material> choices;

        public MaterialChoice(Material choice) {
            this(List.of(choice));
        }

        public MaterialChoice(Material... choices) {
            this(Arrays.asList(choices));
        }

        public MaterialChoice(Tag<Material> choices) {
            this(new ArrayList<>(choices.getValues()));
        }

        public MaterialChoice(List<Material> choices) {
            if (choices == null || choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            for (Material choice : choices) {
                if (choice == null) throw new IllegalArgumentException("Cannot have null choice");
                if (choice.isAir()) throw new IllegalArgumentException("Cannot have empty/air choice");
                if (!choice.isItem()) throw new IllegalArgumentException("Non-item type " + choice);
            }
            this.choices = new ArrayList<>(choices);
        }

        @Override
        public boolean test(ItemStack t) {
            // A null stack gives false here; Bukkit calls getType on it and so fails with a
            // NullPointerException.
            return t != null && choices.contains(t.getType());
        }

        @Override
        public ItemStack getItemStack() {
            // A plain stack of the first material; Bukkit also sets its durability to
            // Short.MAX_VALUE when there is more than one choice.
            return new ItemStack(choices.getFirst());
        }

        public List<Material> getChoices() {
            return List.copyOf(choices);
        }

        @Override
        public MaterialChoice clone() {
            return new MaterialChoice(choices);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof MaterialChoice other && choices.equals(other.choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }
    }

    /** An item similar to one of the given stacks. */
    class ExactChoice implements RecipeChoice {
        private List<ItemStack> choices;

        public ExactChoice(ItemStack stack) {
            this(List.of(stack));
        }

        public ExactChoice(ItemStack... stacks) {
            this(Arrays.asList(stacks));
        }

        public ExactChoice(List<ItemStack> choices) {
            if (choices == null || choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = new ArrayList<>();
            for (ItemStack choice : choices) {
                if (choice == null || choice.getType().isAir()) throw new IllegalArgumentException("Cannot have empty/air choice");
                this.choices.add(choice.clone());
            }
        }

        @Override
        public boolean test(ItemStack t) {
            for (ItemStack match : choices) {
                if (match.isSimilar(t)) return true;
            }
            return false;
        }

        @Override
        public ItemStack getItemStack() {
            return choices.getFirst().clone();
        }

        public List<ItemStack> getChoices() {
            return choices.stream().map(ItemStack::clone).toList();
        }

        @Override
        public ExactChoice clone() {
            return new ExactChoice(choices);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ExactChoice other && choices.equals(other.choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }
    }
}
