/*
 * Maps block coordinates in configured worlds onto a grid of square plots separated by roads, and
 * keeps the claimed plots in memory keyed by world and grid cell. Claims and abandonment check
 * ownership, a per-player limit and optional economy charges or refunds, then rewrite the whole
 * plot set to the cloud data store. All sizing and economy values are re-read from the plugin
 * config on every call, so config changes take effect without rebuilding the map. The constructor
 * loads stored plots immediately, so the data store must be ready before this is created.
 */
package com.selmetix.plot;

import com.selmetix.SelmeTix;
import com.selmetix.economy.EconomyService;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class PlotManager {
    private final SelmeTix plugin;
    /**
     * Claimed plots indexed by key(world, px, pz); only plots that exist are stored, so an absent
     * key means unclaimed.
     */
    private final Map<String, Plot> plots = new HashMap<>();

    public PlotManager(SelmeTix plugin) {
        this.plugin = plugin;
        load();
    }

    public boolean enabled() {
        return plugin.moduleActive("plots");
    }

    public int plotSize() {
        // Floored at 8, and roadWidth is floored at 0, so cell() is always at least 8 and the grid
        // division below never divides by zero.
        return Math.max(8, plugin.getConfig().getInt("modules.plots.plot-size", 42));
    }

    public int roadWidth() {
        return Math.max(0, plugin.getConfig().getInt("modules.plots.road-width", 7));
    }

    public int maxPlots() {
        return Math.max(1, plugin.getConfig().getInt("modules.plots.max-plots", 3));
    }

    public Set<String> worlds() {
        String raw = plugin.getConfig().getString("modules.plots.worlds", "world");
        Set<String> set = new HashSet<>();
        // Splits on commas, semicolons or whitespace, so "world, world_nether" yields two names.
        for (String p : raw.split("[,;\\s]+")) {
            if (!p.isBlank()) {
                set.add(p.trim());
            }
        }
        return set;
    }

    public boolean worldEnabled(String world) {
        if (world == null || world.isBlank()) {
            return false;
        }
        Set<String> w = worlds();
        return w.contains(world);
    }

    /** 单小区边长（地皮 + 道路）。 */
    public int cell() {
        return plotSize() + roadWidth();
    }

    /** 返回坐标所属地皮的 (px,pz)；若坐标在道路上或世界未启用则返回 null。 */
    public int[] plotCoords(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return null;
        }
        if (!worldEnabled(loc.getWorld().getName())) {
            return null;
        }
        int cell = cell();
        int bx = loc.getBlockX();
        int bz = loc.getBlockZ();
        // floorDiv and floorMod keep negative coordinates on the same grid. With size 42 and road
        // 7 (cell 49), x = 100 gives plot 2 at offset 2, while x = -1 gives plot -1 at offset 48,
        // which is road.
        int px = Math.floorDiv(bx, cell);
        int pz = Math.floorDiv(bz, cell);
        int lx = Math.floorMod(bx, cell);
        int lz = Math.floorMod(bz, cell);
        // Both offsets must fall inside the plot square; the last roadWidth blocks of each cell,
        // on either axis, are road.
        if (lx < plotSize() && lz < plotSize()) {
            return new int[] {px, pz};
        }
        return null;
    }

    public boolean isRoad(Location loc) {
        // Road only counts in enabled worlds, so a null result from plotCoords for a disabled
        // world or missing location is not treated as road.
        return plotCoords(loc) == null && loc != null && loc.getWorld() != null && worldEnabled(loc.getWorld().getName());
    }

    public Plot getPlotAt(Location loc) {
        int[] c = plotCoords(loc);
        if (c == null || loc.getWorld() == null) {
            return null;
        }
        return plots.get(key(loc.getWorld().getName(), c[0], c[1]));
    }

    public static String key(String world, int x, int z) {
        return world + ";" + x + ";" + z;
    }

    /**
     * Scans every stored plot, so the cost grows with the total number of claims.
     */
    public List<Plot> plotsOf(UUID owner) {
        List<Plot> list = new ArrayList<>();
        for (Plot p : plots.values()) {
            if (p.getOwner().equals(owner)) {
                list.add(p);
            }
        }
        return list;
    }

    /** 在当前位置认领地皮。返回失败原因；成功返回 null。启用经济模式则扣款。 */
    public String claim(Player player, Location loc) {
        if (!enabled()) {
            return "";
        }
        int[] c = plotCoords(loc);
        if (c == null) {
            return "你站在道路上，请站到地皮格子里";
        }
        String world = loc.getWorld().getName();
        String k = key(world, c[0], c[1]);
        if (plots.containsKey(k)) {
            return "此地皮已被 " + plots.get(k).ownerName() + " 认领";
        }
        // Server admins bypass the per-player plot limit and are never charged.
        boolean admin = AdminAccess.isServerAdmin(player);
        if (plotsOf(player.getUniqueId()).size() >= maxPlots() && !admin) {
            return "已达最多地皮数 " + maxPlots();
        }
        boolean payMode = plugin.getConfig().getBoolean("modules.plots.economy-enabled", false);
        double price = plugin.getConfig().getDouble("modules.plots.price", 0.0);
        price = Math.max(0.0, price);
        // A charge applies only in pay mode for non-admins; a negative configured price is clamped
        // to 0 above.
        double cost = (!payMode || admin) ? 0.0 : price;
        EconomyService eco = plugin.getEconomyService();
        // If no economy service is available, the claim proceeds free even in pay mode; the
        // balance check runs before the withdrawal so a failure leaves the plot unclaimed.
        if (cost > 0 && eco != null) {
            if (!eco.has(player, cost)) {
                return "余额不足：认领地皮需 " + eco.format(cost) + "（当前 " + eco.format(eco.getBalance(player)) + "）";
            }
            if (!eco.withdraw(player, cost)) {
                return "扣款失败，请稍后再试";
            }
        }
        Plot plot = new Plot(world, c[0], c[1], player.getUniqueId());
        // The amount actually paid is stored so abandon can refund from it rather than from the
        // current price.
        plot.setPaidCost(cost);
        plots.put(k, plot);
        save();
        if (cost > 0 && eco != null) {
            MessageUtil.send(player, "&a已扣费 &f" + eco.format(cost) + " &a认领地皮");
        }
        return null;
    }

    public boolean abandon(Player player, Plot plot) {
        if (plot == null) {
            return false;
        }
        // Only the owner or a server admin may abandon.
        if (!plot.getOwner().equals(player.getUniqueId()) && !AdminAccess.isServerAdmin(player)) {
            return false;
        }
        double paid = plot.getPaidCost();
        plots.remove(plot.key());
        save();
        // The plot is removed and saved before any refund, so a failed deposit still leaves the
        // plot released.
        if (paid > 0 && plugin.getConfig().getBoolean("modules.plots.economy-enabled", false)
                && plugin.getConfig().getBoolean("modules.plots.refund-on-abandon", true)) {
            // Percent is clamped to 0–100; paying 100 with refund-percent 50 gives back 50. The
            // refund goes to the recorded owner, even when an admin abandoned it.
            int pct = Math.max(0, Math.min(100, plugin.getConfig().getInt("modules.plots.refund-percent", 100)));
            double back = paid * pct / 100.0;
            EconomyService eco = plugin.getEconomyService();
            if (back > 0 && eco != null && eco.deposit(Bukkit.getOfflinePlayer(plot.getOwner()), back)) {
                MessageUtil.send(player, "&a放弃地皮已退还 &f" + eco.format(back));
            }
        }
        return true;
    }

    public void load() {
        plots.clear();
        YamlConfiguration yaml = plugin.getCloudDataStore() != null
                ? plugin.getCloudDataStore().getYaml("plots")
                : new YamlConfiguration();
        ConfigurationSection sec = yaml.getConfigurationSection("plots");
        if (sec == null) {
            return;
        }
        for (String k : sec.getKeys(false)) {
            ConfigurationSection s = sec.getConfigurationSection(k);
            if (s == null) {
                continue;
            }
            try {
                // The key is rebuilt from the stored fields, so the section name does not affect
                // lookups; an entry with a bad owner or trusted UUID is skipped entirely.
                Plot p = new Plot(s.getString("world"), s.getInt("x"), s.getInt("z"),
                        UUID.fromString(s.getString("owner")));
                p.setPaidCost(s.getDouble("paid-cost", 0));
                for (String t : s.getStringList("trusted")) {
                    p.addTrust(UUID.fromString(t));
                }
                plots.put(p.key(), p);
            } catch (Exception ignored) {
            }
        }
    }

    public void save() {
        // A fresh document is built from the full map each time, so removed plots disappear from
        // storage.
        YamlConfiguration yaml = new YamlConfiguration();
        for (Plot p : plots.values()) {
            String base = "plots." + p.key().replace(';', '_');
            yaml.set(base + ".world", p.getWorld());
            yaml.set(base + ".x", p.getX());
            yaml.set(base + ".z", p.getZ());
            yaml.set(base + ".owner", p.getOwner().toString());
            yaml.set(base + ".paid-cost", p.getPaidCost());
            List<String> t = new ArrayList<>();
            for (UUID u : p.getTrusted()) {
                t.add(u.toString());
            }
            yaml.set(base + ".trusted", t);
        }
        // Without a cloud data store nothing is persisted.
        if (plugin.getCloudDataStore() != null) {
            plugin.getCloudDataStore().putYaml("plots", yaml);
        }
    }

    /** 地皮中心（地表方块顶部）传送点。 */
    public Location plotHome(Plot plot) {
        if (plot == null) {
            return null;
        }
        World world = plugin.getServer().getWorld(plot.getWorld());
        if (world == null) {
            return null;
        }
        int cell = cell();
        // Centre of the plot square: with size 42 and cell 49, plot 2 gives block 2 × 49 + 21 =
        // 119.
        int cx = plot.getX() * cell + plotSize() / 2;
        int cz = plot.getZ() * cell + plotSize() / 2;
        // One above the highest block so the player lands on the surface; the 0.5 offsets centre
        // them on the block.
        int y = world.getHighestBlockYAt(cx, cz) + 1;
        return new Location(world, cx + 0.5, y, cz + 0.5);
    }
}
