/*
 * Every 40 ticks on the main thread, fills each online player's tab-list header and footer from
 * config templates with per-player placeholders. The task starts in the constructor, and
 * shutdown() is what stops it. The module check runs on each tick, so turning the module on or off
 * takes effect without rescheduling.
 */
package com.selmetix.addon;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Tab 列表头尾 */
public final class TabListService {

    private final SelmeTix plugin;
    /**
     * -1 marks "no task", so shutdown() cancels only an id the scheduler actually returned.
     */
    private int task = -1;

    public TabListService(SelmeTix plugin) {
        this.plugin = plugin;
        task = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::tick, 40L, 40L);
    }

    public void shutdown() {
        if (task >= 0) Bukkit.getScheduler().cancelTask(task);
    }

    public boolean enabled() {
        return plugin.moduleActive("tablist");
    }

    @SuppressWarnings("deprecation")
    private void tick() {
        if (!enabled()) return;
        String headerTpl = plugin.getConfig().getString("modules.tablist.header",
                "&6&l欢迎来到服务器\n&7在线 &f{online}");
        String footerTpl = plugin.getConfig().getString("modules.tablist.footer",
                "&7延迟 &f{ping}ms &8| &7金币 &e{money}\n&8/rpg menu · /quest · /dungeon");
        // The online count is taken once per tick and shared by every player's templates.
        int online = Bukkit.getOnlinePlayers().size();
        for (Player p : Bukkit.getOnlinePlayers()) {
            String header = apply(headerTpl, p, online);
            String footer = apply(footerTpl, p, online);
            try {
                // Any failure for one player is swallowed so the loop still updates the remaining
                // players.
                p.setPlayerListHeaderFooter(MessageUtil.color(header), MessageUtil.color(footer));
            } catch (Throwable ignored) {}
        }
    }

    public String apply(String tpl, Player p, int online) {
        String money = "-";
        if (plugin.getEconomyService() != null) {
            // Locale.ROOT with %.0f gives a whole number without grouping, for example 1234.6
            // becomes "1235".
            money = String.format(Locale.ROOT, "%.0f", plugin.getEconomyService().getBalance(p));
        }
        // Falls back to "1" when the RPG service is absent or its module is inactive.
        String level = "1";
        if (plugin.getRpgService() != null && plugin.moduleActive("rpg")) {
            level = String.valueOf(plugin.getRpgService().profile(p).level);
        }
        return tpl.replace("{online}", String.valueOf(online))
                .replace("{player}", p.getName())
                .replace("{ping}", String.valueOf(p.getPing()))
                .replace("{money}", money)
                .replace("{level}", level);
    }
}
