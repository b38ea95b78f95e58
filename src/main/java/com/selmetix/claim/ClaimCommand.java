/*
 * Handles the player commands for land claiming and trust, and their tab completion. onCommand
 * turns away non-players and does nothing while the claim module is off. It then maps the typed
 * label to a logical action through resolveAction and hands off to a private handler. Handlers
 * read settings from the plugin config and leave claim creation, lookup, quota and abandoning to
 * ClaimManager. Trust changes are written onto the Claim directly and then persisted with
 * claims.save(). Tab completion resolves the alias the same way, so renamed commands get the same
 * suggestions.
 */
package com.selmetix.claim;

import com.selmetix.SelmeTix;
import com.selmetix.economy.EconomyService;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 圈地与信任指令，领地操作委托给 {@link ClaimManager}。支持配置中自定义的命令名路由。
 */
public final class ClaimCommand implements CommandExecutor, TabCompleter {

    /**
     * Source of the live config (prices, default radius, command renames) and of the optional
     * economy service.
     */
    private final SelmeTix plugin;
    private final ClaimManager claims;

    public ClaimCommand(SelmeTix plugin, ClaimManager claims) {
        this.plugin = plugin;
        this.claims = claims;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true even on rejection keeps Bukkit from printing the command's usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("仅玩家可用");
            return true;
        }
        // While the module is disabled every claim command is accepted silently, with no message.
        if (!claims.enabled()) {
            return true;
        }
        // Any action that is not matched below, including unmapped custom names, falls through to
        // help.
        String action = resolveAction(command, label);
        switch (action) {
            case "claim" -> claimCmd(player, args);
            case "abandonclaim" -> abandon(player);
            case "claims", "claimslist" -> list(player);
            case "claimblocks" -> blocks(player);
            case "trust" -> trust(player, args, TrustLevel.BUILD);
            case "containertrust" -> trust(player, args, TrustLevel.CONTAINER);
            case "accesstrust" -> trust(player, args, TrustLevel.ACCESS);
            case "untrust" -> untrust(player, args);
            default -> help(player);
        }
        return true;
    }

    private void help(Player player) {
        // Defaults to 10.0 when unset; the per-block price is only shown when it is above zero.
        double pricePer = plugin.getConfig().getDouble("modules.landclaim.price-per-block", 10.0);
        MessageUtil.send(player, "&6===== 圈地说明 =====");
        MessageUtil.send(player, "&e1. &a/claim &7领取木棍");
        MessageUtil.send(player, "&e2. &f左键 &7点一个角 · &f右键 &7再点对角 → 完成圈地");
        MessageUtil.send(player, "&e3. &7按方块格数收费" + (pricePer > 0 ? "（&c" + pricePer + "/格&7）" : ""));
        MessageUtil.send(player, "&7潜行+右键：查看领地 · &a/claims &7列表 · &a/abandonclaim &7放弃");
        MessageUtil.send(player, "&7可选：&a/claim radius <半径> &7脚下正方形圈地");
    }

    /**
     * Checks run in order: no arguments gives the tool plus help, then keyword subcommands, and
     * anything else must be a radius, either after "radius"/"r" or as the bare first argument.
     */
    private void claimCmd(Player player, String[] args) {
        if (args.length == 0) {
            giveClaimStick(player);
            help(player);
            return;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("help") || sub.equals("?")) {
            help(player);
            return;
        }
        if (sub.equals("tool") || sub.equals("stick") || sub.equals("木棍")) {
            giveClaimStick(player);
            return;
        }
        if (sub.equals("cancel") || sub.equals("clear")) {
            claims.clearCorner(player.getUniqueId());
            MessageUtil.send(player, "&a已取消未完成的角点选区。");
            return;
        }
        if (sub.equals("cost")) {
            // With no second argument the radius falls back to the configured default, so "/claim
            // cost" alone can still work.
            int r = parseRadius(player, args.length >= 2 ? args[1] : null, true);
            if (r < 0) {
                return;
            }
            MessageUtil.send(player, "&e" + claims.previewCost(player, r));
            return;
        }
        String radiusRaw = null;
        if (sub.equals("radius") || sub.equals("r")) {
            radiusRaw = args.length >= 2 ? args[1] : null;
        } else {
            // 允许直接写 /claim <半径>
            try {
                // Parsed only to test that it is numeric; a value such as "-3" passes here and is
                // rejected by parseRadius.
                Integer.parseInt(sub);
                radiusRaw = sub;
            } catch (NumberFormatException ignored) {
                MessageUtil.send(player, "&c未知子命令。输入 &a/claim &c查看用法。");
                return;
            }
        }
        int radius = parseRadius(player, radiusRaw, false);
        if (radius < 0) {
            return;
        }
        // A square centred on the player: radius 10 gives side 21 and area 441, so at 10.0 per
        // block the estimate is 4410.
        int side = radius * 2 + 1;
        int area = side * side;
        double pricePer = plugin.getConfig().getDouble("modules.landclaim.price-per-block", 10.0);
        boolean pay = plugin.getConfig().getBoolean("modules.landclaim.economy-enabled", true);
        EconomyService eco = plugin.getEconomyService();
        // The estimate is only announced when payment is enabled, an economy service exists and
        // the price is positive; the real charge happens inside claimAround.
        if (pay && eco != null && pricePer > 0) {
            MessageUtil.send(player, "&7正在圈地 &f" + side + "×" + side + " &7（" + area + " 格），预计扣费 &e"
                    + eco.format(area * pricePer) + "&7…");
        }
        // A null result means success; any other value is an error text shown to the player as is.
        String err = claims.claimAround(player, radius);
        if (err != null) {
            MessageUtil.send(player, "&c" + err);
            return;
        }
        // The new claim is found by looking under the player's feet; if none is found there, a
        // generic success message is sent instead.
        Claim created = claims.getClaimAt(player.getLocation());
        if (created != null) {
            MessageUtil.send(player, "&a圈地成功 &f#" + created.getId() + " &a· " + created.area()
                    + " 格 · 使用 &e/claims &a查看");
        } else {
            MessageUtil.send(player, "&a圈地成功。");
        }
    }

    private void giveClaimStick(Player player) {
        // A null or AIR configured tool falls back to a plain stick.
        Material tool = claims.claimTool();
        if (tool == null || tool == Material.AIR) {
            tool = Material.STICK;
        }
        // Any item of that material counts as already owning the tool, even one without the custom
        // name or lore.
        for (ItemStack it : player.getInventory().getContents()) {
            if (it != null && it.getType() == tool) {
                MessageUtil.send(player, "&a你已有圈地工具（&f" + tool.name() + "&a）。&7左键角1，右键角2。");
                return;
            }
        }
        ItemStack stick = new ItemStack(tool, 1);
        ItemMeta meta = stick.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(MessageUtil.color("&6圈地木棍"));
            meta.setLore(List.of(
                    MessageUtil.color("&7左键：设置角点1"),
                    MessageUtil.color("&7右键：设置角点2并扣费圈地"),
                    MessageUtil.color("&7潜行+右键：查看领地")
            ));
            stick.setItemMeta(meta);
        }
        player.getInventory().addItem(stick);
        MessageUtil.send(player, "&a已发放圈地工具。&e左键 &a一点、&e右键 &a一点即可圈地。");
    }

    /**
     * Returns the radius, or -1 after messaging the player; callers treat any negative value as
     * "stop". Blank input uses command-default-radius (default 10), and a default below 1 makes
     * the radius mandatory. For example "abc" gives a usage message, and "0" gives the
     * minimum-radius message.
     */
    private int parseRadius(Player player, String raw, boolean costOnly) {
        int def = plugin.getConfig().getInt("modules.landclaim.command-default-radius", 10);
        if (raw == null || raw.isBlank()) {
            if (def < 1) {
                MessageUtil.send(player, costOnly ? "&c用法：/claim cost <半径>" : "&c用法：/claim radius <半径> &7例：&a/claim radius 10");
                return -1;
            }
            return def;
        }
        try {
            int r = Integer.parseInt(raw);
            if (r < 1) {
                MessageUtil.send(player, "&c半径至少为 1");
                return -1;
            }
            return r;
        } catch (NumberFormatException ex) {
            MessageUtil.send(player, costOnly ? "&c用法：/claim cost <半径>" : "&c用法：/claim radius <半径> &7例：&a/claim radius 10");
            return -1;
        }
    }

    /**
     * Resolution order: the typed label if it is already a logical name, then the registered
     * command name, then the modules.commands section. In that section each key is a logical name
     * and its value is a custom command name, matched case-insensitively against the label or the
     * command name. If nothing matches, the raw command name is returned.
     */
    private String resolveAction(Command command, String label) {
        String raw = label == null ? command.getName() : label;
        String low = raw.toLowerCase(Locale.ROOT);
        if (isLogical(low)) {
            return low;
        }
        String cmdName = command.getName().toLowerCase(Locale.ROOT);
        if (isLogical(cmdName)) {
            return cmdName;
        }
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("modules.commands");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                // A key with no string value defaults to the key itself, so the section may also
                // simply list logical names.
                String custom = sec.getString(key, key);
                if (custom != null && (custom.equalsIgnoreCase(raw) || custom.equalsIgnoreCase(cmdName))) {
                    return key.toLowerCase(Locale.ROOT);
                }
            }
        }
        return cmdName;
    }

    /**
     * The fixed set of nine action names onCommand can dispatch; "claimslist" is accepted as an
     * alias of "claims".
     */
    private static boolean isLogical(String name) {
        return switch (name) {
            case "claim", "abandonclaim", "claims", "claimslist", "claimblocks",
                 "trust", "untrust", "accesstrust", "containertrust" -> true;
            default -> false;
        };
    }

    private void abandon(Player player) {
        Claim c = claims.getClaimAt(player.getLocation());
        if (c == null) {
            MessageUtil.send(player, "&c你脚下没有领地。");
            return;
        }
        // ClaimManager decides ownership; false is reported as trying to abandon someone else's
        // claim.
        if (!claims.abandon(player, c)) {
            MessageUtil.send(player, "&c只能放弃自己的领地。");
            return;
        }
        MessageUtil.send(player, "&a已放弃领地 #" + c.getId() + "，退回 " + c.area() + " 格额度。");
    }

    private void list(Player player) {
        List<Claim> mine = claims.claimsOf(player.getUniqueId());
        if (mine.isEmpty()) {
            MessageUtil.send(player, "&7你还没有领地。手持木棍：&a左键 &7角1 · &a右键 &7角2（按格扣费）。");
            return;
        }
        MessageUtil.send(player, "&a你的领地（" + mine.size() + "）：");
        for (Claim c : mine) {
            MessageUtil.sendRaw(player, "&7#" + c.getId() + " " + c.getWorldName()
                    + " (" + c.getMinX() + "," + c.getMinZ() + ")-(" + c.getMaxX() + "," + c.getMaxZ() + ")"
                    + " 面积" + c.area());
        }
        // Listing ends with the same quota summary as /claimblocks.
        blocks(player);
    }

    private void blocks(Player player) {
        // Shows used, accrued and remaining blocks, each read separately from ClaimManager for the
        // player's UUID.
        MessageUtil.send(player, "&a圈地额度：已用 &f" + claims.usedBlocks(player.getUniqueId())
                + " &a/ 总计 &f" + claims.accruedBlocks(player.getUniqueId())
                + " &a· 剩余 &f" + claims.remainingBlocks(player.getUniqueId()));
    }

    private void trust(Player player, String[] args, TrustLevel level) {
        if (args.length < 1) {
            // Usage is built from the level name: BUILD becomes "/trust", CONTAINER
            // "/containertrust" and ACCESS "/accesstrust".
            MessageUtil.send(player, "&c用法：/" + level.name().toLowerCase(Locale.ROOT).replace("build", "")
                    + "trust <玩家>");
            return;
        }
        Claim c = claims.getClaimAt(player.getLocation());
        // Trust is edited on the claim under the player's feet and needs MANAGE rights on it.
        if (c == null || !c.can(player, TrustLevel.MANAGE)) {
            MessageUtil.send(player, "&c请站在自己的领地内操作。");
            return;
        }
        // An exact online-name match is tried first. Otherwise an offline lookup is used, rejected
        // when it yields no UUID or names someone who has never joined and is not online.
        Player target = Bukkit.getPlayerExact(args[0]);
        UUID uuid;
        String shown;
        if (target != null) {
            uuid = target.getUniqueId();
            shown = target.getName();
        } else {
            OfflinePlayer off = Bukkit.getOfflinePlayer(args[0]);
            if (off.getUniqueId() == null || (!off.hasPlayedBefore() && !off.isOnline())) {
                MessageUtil.send(player, "&c找不到玩家。");
                return;
            }
            uuid = off.getUniqueId();
            // Falls back to the typed name when the offline record has no name.
            shown = off.getName() == null ? args[0] : off.getName();
        }
        // The owner already holds full rights, so granting a level to them is refused.
        if (uuid.equals(c.getOwner())) {
            MessageUtil.send(player, "&c不能信任领地主人自己。");
            return;
        }
        // Setting a level replaces any earlier level for that UUID; saving straight away persists
        // the change.
        c.setTrust(uuid, level);
        claims.save();
        MessageUtil.send(player, "&a已给予 &f" + shown + " &a权限：" + level.name());
    }

    private void untrust(Player player, String[] args) {
        if (args.length < 1) {
            MessageUtil.send(player, "&c用法：/untrust <玩家>");
            return;
        }
        Claim c = claims.getClaimAt(player.getLocation());
        if (c == null || !c.can(player, TrustLevel.MANAGE)) {
            MessageUtil.send(player, "&c请站在自己的领地内操作。");
            return;
        }
        // Unlike trust, no has-played check is made here; the looked-up UUID is simply set to
        // NONE.
        OfflinePlayer off = Bukkit.getOfflinePlayer(args[0]);
        c.setTrust(off.getUniqueId(), TrustLevel.NONE);
        claims.save();
        MessageUtil.send(player, "&a已取消 &f" + args[0] + " &a的信任。");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The alias is resolved exactly as in onCommand, so custom command names complete like the
        // built-in ones.
        String cmd = resolveAction(command, alias);
        if ("claim".equals(cmd)) {
            if (args.length == 1) {
                List<String> out = new ArrayList<>();
                String p = args[0].toLowerCase(Locale.ROOT);
                // Options are filtered by a lower-cased prefix; the numbers are sample radii
                // usable as a bare "/claim <radius>".
                for (String s : List.of("tool", "help", "cancel", "cost", "radius", "5", "10", "16", "32")) {
                    if (s.startsWith(p)) {
                        out.add(s);
                    }
                }
                return out;
            }
            // The second argument after cost, radius or r offers fixed radii without prefix
            // filtering.
            if (args.length == 2 && (args[0].equalsIgnoreCase("cost") || args[0].equalsIgnoreCase("radius")
                    || args[0].equalsIgnoreCase("r"))) {
                return List.of("5", "10", "16", "32");
            }
        }
        // Only the first argument of the trust commands completes, using online player names
        // matched case-insensitively.
        if (args.length == 1 && Arrays.asList("trust", "untrust", "accesstrust", "containertrust")
                .contains(cmd)) {
            List<String> out = new ArrayList<>();
            String prefix = args[0].toLowerCase(Locale.ROOT);
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    out.add(p.getName());
                }
            }
            return out;
        }
        // An empty list is returned for every other case, so no suggestions are offered.
        return List.of();
    }
}
