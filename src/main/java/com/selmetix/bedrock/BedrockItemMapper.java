/*
 * Turns a Bukkit ItemStack into Cloudburst ItemData by deriving a namespaced identifier from the
 * material name. The item definition always carries numeric id 0 and the flag false; damage is
 * always 0, and the count is capped at 64. Nothing from the item meta is carried over.
 */
package com.selmetix.bedrock;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.cloudburstmc.protocol.bedrock.data.definitions.SimpleItemDefinition;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

/** Java 物品到基岩物品的简化映射（常见方块/物品）。 */
public final class BedrockItemMapper {

    private BedrockItemMapper() {}

    public static ItemData toBedrock(ItemStack stack) {
        // Null stacks, air, and zero or negative amounts all map to the shared AIR constant.
        if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) return ItemData.AIR;
        String id = toIdentifier(stack.getType());
        SimpleItemDefinition def = new SimpleItemDefinition(id, 0, false);
        return ItemData.builder()
                .definition(def)
                .damage(0)
                .count(Math.min(64, stack.getAmount()))
                .build();
    }

    public static String toIdentifier(Material mat) {
        if (mat == null) return "minecraft:air";
        // The enum name is lowercased and used as is; for example, DIAMOND_BLOCK becomes
        // diamond_block.
        String n = mat.name().toLowerCase();
        switch (n) {
            case "grass_block":
            // GRASS is the one listed name rewritten to a different identifier,
            // minecraft:grass_block; every other listed case yields the same string the default
            // branch would.
            case "grass": return "minecraft:grass_block";
            case "cobblestone": return "minecraft:cobblestone";
            case "oak_log": return "minecraft:oak_log";
            case "oak_planks": return "minecraft:oak_planks";
            case "torch": return "minecraft:torch";
            case "crafting_table": return "minecraft:crafting_table";
            case "furnace": return "minecraft:furnace";
            case "chest": return "minecraft:chest";
            case "bread": return "minecraft:bread";
            case "cooked_beef": return "minecraft:cooked_beef";
            case "cooked_porkchop": return "minecraft:cooked_porkchop";
            case "apple": return "minecraft:apple";
            case "golden_apple": return "minecraft:golden_apple";
            case "diamond": return "minecraft:diamond";
            case "iron_ingot": return "minecraft:iron_ingot";
            case "gold_ingot": return "minecraft:gold_ingot";
            case "coal": return "minecraft:coal";
            case "stick": return "minecraft:stick";
            case "bow": return "minecraft:bow";
            case "arrow": return "minecraft:arrow";
            case "diamond_sword": return "minecraft:diamond_sword";
            case "iron_sword": return "minecraft:iron_sword";
            case "wooden_sword": return "minecraft:wooden_sword";
            case "diamond_pickaxe": return "minecraft:diamond_pickaxe";
            case "iron_pickaxe": return "minecraft:iron_pickaxe";
            case "wooden_pickaxe": return "minecraft:wooden_pickaxe";
            case "shield": return "minecraft:shield";
            case "ender_pearl": return "minecraft:ender_pearl";
            case "water_bucket": return "minecraft:water_bucket";
            case "lava_bucket": return "minecraft:lava_bucket";
            case "bucket": return "minecraft:bucket";
            default:
                // Unlisted materials fall back to minecraft: plus the lowercased name, such as
                // minecraft:diamond_block.
                return "minecraft:" + n;
        }
    }
}
