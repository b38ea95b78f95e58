/*
 * Limits block breaking in two ways: a count of breaks within a one-second window, and a minimum
 * time gap between breaks of hard blocks. Creative players are skipped. The last-break time and
 * the window are stored in PlayerData and updated on every break that passes shouldCheck,
 * including breaks that are then cancelled.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public final class FastBreakCheck extends Check {

    public FastBreakCheck(SelmeTix plugin) {
        super(plugin, "FastBreak", "fastbreak");
    }

    public void handle(Player p, PlayerData data, BlockBreakEvent e) {
        if (!shouldCheck(p, data) || p.getGameMode() == GameMode.CREATIVE) return;
        long now = System.currentTimeMillis();
        long last = data.getLastBreakTime();
        // last is read before it is overwritten, so the gap test below compares against the
        // previous break.
        data.setLastBreakTime(now);
        // This is a fixed window. The first break more than 1000 ms after the window start resets
        // the count and starts a new window. Example: breaks at 0, 400 and 1200 ms after a window
        // start give counts 1, 2, then 1.
        if (now - data.getBreakWindowStart() > 1000L) {
            data.setBreakCount(0);
            data.setBreakWindowStart(now);
        }
        data.setBreakCount(data.getBreakCount() + 1);
        int maxPerSec = cfgInt("max-per-second", 8);
        // With the default of 8, the ninth break inside one window flags. This path returns before
        // the gap test, so a rate flag and a gap flag never both fire.
        if (data.getBreakCount() > maxPerSec) {
            flag(p, data, "nuker rate=" + data.getBreakCount());
            e.setCancelled(true);
            return;
        }

        Block block = e.getBlock();
        Material type = block.getType();
        if (type.isAir() || isInstant(type)) return;

        long minGap = cfgInt("min-gap-ms", 120);
        ItemStack tool = p.getInventory().getItemInMainHand();
        boolean haste = p.hasPotionEffect(PotionEffectType.HASTE);
        // Haste halves the gap but not below 40 ms: 120 becomes 60, and 60 would become 40 rather
        // than 30.
        if (haste) minGap = Math.max(40, minGap / 2);

        // A stored last-break time of zero skips the gap test. Only blocks that isHard accepts are
        // checked.
        if (last > 0 && now - last < minGap && isHard(type)) {
            // Any main-hand item whose material name contains PICKAXE exempts the break from the
            // gap rule, so only fast hard-block breaks made with other items flag.
            if (tool != null && tool.getType().name().contains("PICKAXE"))
                return;
            flag(p, data, "fast-break gap=" + (now - last) + "ms " + type.name());
            e.setCancelled(true);
        }
    }

    /**
     * Matching is by substring of the material name, so any material containing one of these
     * fragments counts, e.g. REDSTONE_TORCH through TORCH.
     */
    private static boolean isInstant(Material m) {
        String n = m.name();
        return n.contains("TORCH") || n.contains("FLOWER") || n.contains("SAPLING")
                || n.contains("CARPET") || n.contains("BUTTON") || n.contains("LEVER")
                || n.contains("REDSTONE_WIRE") || n.contains("TRIPWIRE") || m == Material.FIRE
                || m == Material.TALL_GRASS || m == Material.SHORT_GRASS;
    }

    /**
     * Matching is by substring, so STONE alone already covers COBBLESTONE, DEEPSLATE-free names
     * such as STONE_BRICKS, and also REDSTONE_BLOCK.
     */
    private static boolean isHard(Material m) {
        String n = m.name();
        return n.contains("OBSIDIAN") || n.contains("ANCIENT_DEBRIS")
                || n.contains("ENDER_CHEST") || n.contains("IRON_BLOCK")
                || n.contains("DIAMOND_BLOCK") || n.contains("NETHERITE")
                || n.contains("DEEPSLATE") || n.contains("COBBLESTONE") || n.contains("STONE");
    }
}
