/*
 * Handles the /selmetix admin command and its tab completion. onCommand checks admin access,
 * lower-cases the first argument (none means help) and dispatches. Subcommands that target a
 * player resolve args[1] through target, which reports its own errors and returns null, so the
 * case just returns. Flag and VL changes go straight to the PlayerData from DataManager, and
 * status gathers lines from several subsystems and sends them colored, with no prefix.
 */
package com.selmetix.command;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.cloud.CloudClient;
import com.selmetix.cloud.LicenseGuard;
import com.selmetix.compat.VersionApi;
import com.selmetix.data.PlayerData;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;
import com.selmetix.util.PluginMeta;
import com.selmetix.util.ServerVersion;
import com.selmetix.util.SoftDependBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /selmetix 管理指令：重载、警报开关、豁免、VL 查看/重置、检测列表、状态、模块原因。
 * 状态与原因行直接 sender.sendMessage：MessageUtil.send 会吞掉「未启用」等文案。
 */
public final class GuardianCommand implements CommandExecutor, TabCompleter {

    /**
     * Offered by tab completion; "info" is accepted by onCommand as an alias but not offered here.
     */
    private static final List<String> SUBS = List.of("reload", "alerts", "exempt", "vl", "reset", "checks", "status", "module", "help");

    private final SelmeTix plugin;

    public GuardianCommand(SelmeTix plugin) {
        this.plugin = plugin;
    }

    /** 控制台等非玩家直接放行；玩家需 selmetix.admin 或服务器管理员。 */
    private boolean admin(CommandSender s) {
        // Any sender that is not a player, such as the console, passes.
        if (s instanceof Player p) return p.hasPermission("selmetix.admin") || AdminAccess.isServerAdmin(p);
        return true;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true, so Bukkit never prints the plugin.yml usage text.
        if (!admin(sender)) { MessageUtil.send(sender, "&c没有权限"); return true; }
        // Example: "/selmetix VL Steve" dispatches as "vl".
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                plugin.reload();
                MessageUtil.send(sender, "&a配置已重载。");
            }
            case "alerts" -> {
                // Toggles the sender's own alerts, so a sender that is not a player is refused.
                if (!(sender instanceof Player p)) { MessageUtil.send(sender, "&c仅玩家可用"); return true; }
                PlayerData d = plugin.getDataManager().get(p.getUniqueId());
                d.setAlertsDisabled(!d.isAlertsDisabled());
                MessageUtil.send(p, d.isAlertsDisabled() ? "&e反作弊警报: 关" : "&a反作弊警报: 开");
            }
            case "exempt" -> {
                Player t = target(sender, args);
                if (t == null) return true;
                PlayerData d = plugin.getDataManager().get(t.getUniqueId());
                // A third argument "on", in any case, enables; any other third argument, "off" or
                // a typo, disables; with none, the current state flips.
                boolean on = args.length >= 3 ? args[2].equalsIgnoreCase("on") : !d.isExempt();
                d.setExempt(on);
                MessageUtil.send(sender, "&7" + t.getName() + " 检测豁免: " + (on ? "&a开" : "&c关"));
            }
            case "vl", "info" -> {
                Player t = target(sender, args);
                if (t == null) return true;
                PlayerData d = plugin.getDataManager().get(t.getUniqueId());
                // Total first, then one line per check; checks at zero are skipped.
                MessageUtil.send(sender, "&e" + t.getName() + " &7总 VL: &c" + d.totalVl() + (d.isExempt() ? " &7(豁免)" : ""));
                for (Map.Entry<String, Integer> e : d.getViolations().entrySet()) {
                    if (e.getValue() > 0) MessageUtil.sendRaw(sender, "  &7" + e.getKey() + ": &c" + e.getValue());
                }
            }
            case "reset" -> {
                Player t = target(sender, args);
                if (t == null) return true;
                // Clears the map returned by getViolations directly; there is no other reset step.
                plugin.getDataManager().get(t.getUniqueId()).getViolations().clear();
                MessageUtil.send(sender, "&a已重置 " + t.getName() + " 的 VL。");
            }
            case "checks" -> {
                for (Check c : plugin.getCheckManager().all()) {
                    // Sent with sender.sendMessage, as the class comment explains, not
                    // MessageUtil.send.
                    sender.sendMessage(MessageUtil.color("&7- &f" + c.getName() + " " + (c.isEnabled() ? "&a开" : "&c关")
                            + " &8(" + c.punishType() + ")"));
                }
            }
            case "status" -> status(sender);
            case "module" -> {
                if (args.length < 2) { MessageUtil.send(sender, "&c用法: /selmetix module <模块>"); return true; }
                String m = args[1];
                // moduleInactiveReason is only asked when the module is not active.
                sender.sendMessage(MessageUtil.color("&7模块 &f" + m + "&7: "
                        + (plugin.moduleActive(m) ? "&a运行中" : "&c" + plugin.moduleInactiveReason(m))));
            }
            // Unknown subcommands, and "help" itself, print the help list.
            default -> help(sender);
        }
        return true;
    }

    /** args[1] 为在线玩家名；缺少或不在线时提示并返回 null。 */
    private Player target(CommandSender sender, String[] args) {
        if (args.length < 2) {
            // args[0] exists here because target is only called from cases matched on args[0].
            MessageUtil.send(sender, "&c用法: /selmetix " + args[0].toLowerCase(Locale.ROOT) + " <玩家>");
            return null;
        }
        Player t = Bukkit.getPlayerExact(args[1]);
        if (t == null) MessageUtil.send(sender, "&c玩家不在线。");
        return t;
    }

    private void status(CommandSender sender) {
        CloudClient cloud = plugin.getCloudClient();
        SoftDependBridge sd = plugin.getSoftDepend();
        List<String> lines = new ArrayList<>();
        lines.add("&6SelmeTix &7v" + PluginMeta.version(plugin));
        lines.add("&7服务端: &f" + ServerVersion.summary());
        lines.add("&7核心: &f" + AdminAccess.serverCore() + " &7| API 模式: &f" + VersionApi.modeLabel());
        // failReason is read only when the check has failed.
        lines.add("&7完整性: " + (LicenseGuard.isOk() ? "&a通过" : "&c未通过（" + LicenseGuard.failReason() + "）"));
        // A null cloud shows as not enabled and AC as not ready.
        lines.add("&7云面板: " + (cloud != null && cloud.enabled() ? "&a已对接" : "&c未启用")
                + " &7| AC: " + (cloud != null && cloud.isAcReady() ? "&a就绪" : "&c未就绪"));
        // The soft-dependency section is skipped when no bridge exists.
        if (sd != null) {
            lines.add("&7Vault: " + sd.hasVault() + " &7| PlaceholderAPI: " + sd.hasPlaceholderApi()
                    + " &7| ProtocolLib: " + sd.hasProtocolLib());
            lines.add("&7已让出模块: &f" + (sd.suppressedModules().isEmpty() ? "无" : String.join(", ", sd.suppressedModules())));
            for (String l : sd.adaptLog()) lines.add("&8- " + l);
        }
        for (String l : lines) sender.sendMessage(MessageUtil.color(l));
    }

    private void help(CommandSender sender) {
        MessageUtil.sendRaw(sender, "&6/selmetix reload &7- 重载配置");
        MessageUtil.sendRaw(sender, "&6/selmetix alerts &7- 切换自己的警报");
        MessageUtil.sendRaw(sender, "&6/selmetix exempt <玩家> [on|off] &7- 检测豁免");
        MessageUtil.sendRaw(sender, "&6/selmetix vl <玩家> &7- 查看 VL");
        MessageUtil.sendRaw(sender, "&6/selmetix reset <玩家> &7- 重置 VL");
        MessageUtil.sendRaw(sender, "&6/selmetix checks &7- 检测列表");
        MessageUtil.sendRaw(sender, "&6/selmetix status &7- 运行状态");
        MessageUtil.sendRaw(sender, "&6/selmetix module <模块> &7- 模块状态与原因");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-admins get no suggestions at all, not even subcommand names.
        if (!admin(sender)) return List.of();
        if (args.length == 1) return filter(args[0], SUBS);
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Includes "info", so the alias also completes player names.
        boolean needsPlayer = List.of("exempt", "vl", "info", "reset").contains(sub);
        if (args.length == 2 && needsPlayer) {
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
            return filter(args[1], names);
        }
        // Only exempt takes a third argument.
        if (args.length == 3 && sub.equals("exempt")) return filter(args[2], List.of("on", "off"));
        return List.of();
    }

    private static List<String> filter(String prefix, List<String> options) {
        // Prefix match ignores case, and a null prefix matches everything; "RE" gives reload and
        // reset.
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
        return out;
    }
}
