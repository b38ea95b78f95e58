/*
 * Counts items that move into a hopper facing a dyed wool block, tallying them per wool colour and
 * per item type, and replaces the moved item with air. Counters for every DyeColor are created up
 * front, so lookups by colour always find a counter. show, showAll and the reset methods read or
 * zero them, and startedAt anchors the per-hour rate that show prints. Counting and display are
 * gated by the module flag plus hopper-counters.
 */
package com.selmetix.shengdian;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.Directional;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Hopper counter: items moving into a hopper that points at a dyed wool block
 * are counted per color and disappear (nothing enters the hopper). Feature-gated by shengdian.
 */
public final class HopperCounterService implements Listener {
    private final SelmeTix plugin;
    /**
     * One running total per colour, filled in for every colour by the constructor.
     */
    private final Map<DyeColor, AtomicLong> counts = new ConcurrentHashMap<>();
    /**
     * Per-colour totals keyed by Material name, e.g. RED → "COBBLESTONE" → 64.
     */
    private final Map<DyeColor, Map<String, AtomicLong>> byItem = new ConcurrentHashMap<>();
    /**
     * Start of the window for the per-hour rate; resetAll rewrites it, reset of a single colour
     * does not.
     */
    private volatile long startedAt = System.currentTimeMillis();

    public HopperCounterService(SelmeTix plugin) {
        this.plugin = plugin;
        for (DyeColor c : DyeColor.values()) {
            counts.put(c, new AtomicLong(0));
            byItem.put(c, new ConcurrentHashMap<>());
        }
    }

    private boolean on() {
        return plugin.moduleActive("shengdian")
                && plugin.getConfig().getBoolean("modules.shengdian.hopper-counters", true);
    }

    /**
     * Moves cancelled by earlier listeners are not counted.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(InventoryMoveItemEvent event) {
        if (!on()) return;
        Inventory dest = event.getDestination();
        InventoryHolder holder = dest.getHolder();
        // Only moves whose destination inventory belongs to a hopper block are considered.
        if (!(holder instanceof Hopper hopper)) return;
        Block block = hopper.getBlock();
        // A hopper without Directional data is treated as facing down.
        BlockFace face = BlockFace.DOWN;
        if (block.getBlockData() instanceof Directional dir) face = dir.getFacing();
        Block pointing = block.getRelative(face);
        // e.g. a hopper facing east into RED_WOOL counts under RED.
        DyeColor color = woolColor(pointing.getType());
        if (color == null) return; // not a counter wool pad — ignore silently
        ItemStack stack = event.getItem();
        if (stack == null || stack.getType().isAir()) return;
        // A stack reporting 0 or fewer items still counts as 1.
        int amount = Math.max(1, stack.getAmount());
        // The move goes ahead with nothing in it: the item leaves the source and never enters the
        // counting hopper, so it is counted once.
        event.setItem(new ItemStack(Material.AIR));
        counts.get(color).addAndGet(amount);
        // An item type gets its entry on first arrival; the same amount goes into both maps.
        byItem.get(color).computeIfAbsent(stack.getType().name(), k -> new AtomicLong(0)).addAndGet(amount);
    }

    /**
     * Rate = total / hours since startedAt, with the elapsed time floored at 0.0001 h; e.g. 1200
     * items after 30 minutes shows 2400.0 per hour. Resetting one colour keeps startedAt, so its
     * rate still spans the whole window.
     */
    public void show(CommandSender sender, DyeColor color) {
        if (!on()) return;
        long total = counts.get(color).get();
        double hours = Math.max(0.0001, (System.currentTimeMillis() - startedAt) / 3_600_000.0d);
        double perHour = total / hours;
        MessageUtil.send(sender, "&6===== 漏斗计数 &e" + color.name().toLowerCase(Locale.ROOT) + " &6=====");
        MessageUtil.send(sender, "&7总数: &f" + total + " &7| 约 &f" + String.format(Locale.US, "%.1f", perHour) + "/时");
        Map<String, AtomicLong> items = byItem.get(color);
        // Lists item types with a positive count in map iteration order, not sorted by amount, and
        // stops after the twelfth.
        int shown = 0;
        for (Map.Entry<String, AtomicLong> e : items.entrySet()) {
            if (e.getValue().get() <= 0L) continue;
            MessageUtil.send(sender, "&8- &f" + e.getKey() + " &7x &e" + e.getValue().get());
            if (++shown >= 12) {
                MessageUtil.send(sender, "&8... 仅显示前 12 种物品");
                break;
            }
        }
        // Also shown when the colour has entries but none of them is positive.
        if (shown == 0) MessageUtil.send(sender, "&7暂无数据。把漏斗对准该颜色羊毛即可开始计数。");
    }

    /**
     * Lists only colours with a positive total, in DyeColor declaration order.
     */
    public void showAll(CommandSender sender) {
        if (!on()) return;
        MessageUtil.send(sender, "&6===== 全部漏斗计数 =====");
        boolean any = false;
        for (DyeColor c : DyeColor.values()) {
            long n = counts.get(c).get();
            if (n <= 0L) continue;
            any = true;
            MessageUtil.send(sender, "&e" + c.name().toLowerCase(Locale.ROOT) + "&7: &f" + n);
        }
        if (!any) MessageUtil.send(sender, "&7暂无数据。");
    }

    /**
     * Not gated by on(), so counters can be cleared while the feature is off; a null colour
     * throws, because the concurrent maps reject null keys.
     */
    public void reset(DyeColor color) {
        counts.get(color).set(0);
        byItem.get(color).clear();
    }

    public void resetAll() {
        for (DyeColor c : DyeColor.values()) reset(c);
        startedAt = System.currentTimeMillis();
    }

    /**
     * Trims and upper-cases, so " light_blue " parses; blank or unknown names give null.
     */
    public static DyeColor parseColor(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try { return DyeColor.valueOf(raw.trim().toUpperCase(Locale.ROOT)); } catch (Exception ignored) { return null; }
    }

    /**
     * Takes the prefix before "_WOOL" as a DyeColor name, e.g. LIGHT_BLUE_WOOL gives LIGHT_BLUE;
     * non-wool materials and unknown prefixes give null.
     */
    private static DyeColor woolColor(Material mat) {
        if (mat == null) return null;
        String n = mat.name();
        if (!n.endsWith("_WOOL")) return null;
        String prefix = n.substring(0, n.length() - "_WOOL".length());
        try { return DyeColor.valueOf(prefix); } catch (Exception ignored) { return null; }
    }

    public void help(Player p) {
        MessageUtil.send(p, "&e漏斗计数用法:");
        MessageUtil.send(p, "&7/counter &f- 查看全部");
        MessageUtil.send(p, "&7/counter <颜色> &f- 查看该色");
        MessageUtil.send(p, "&7/counter <颜色> reset &f- 重置");
        MessageUtil.send(p, "&7/counter reset &f- 全部重置");
        MessageUtil.send(p, "&8把漏斗对准染色羊毛，物品会被计数并消失（不进箱子）。");
    }
}
