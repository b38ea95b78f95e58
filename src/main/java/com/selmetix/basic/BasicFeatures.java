/*
 * Handles everyday player commands (teleport requests, return to the death point, random teleport,
 * daily sign-in with streak rewards, kits, private messages with reply, selling items, flight,
 * hats) plus a broadcast command and a timed broadcast. onCommand turns the typed label into a
 * logical name through resolve and dispatches on it, and each feature first asks on() whether its
 * module is enabled. Runtime state sits in three maps: onDeath fills lastDeath for back, rtp
 * stamps rtpCd, and msg and reply fill msgReply, which onQuit trims. Sign-in streaks and kit
 * cooldowns share the "signin" YAML from the cloud data store, while kit definitions live in
 * "kits". The constructor seeds the default kit and starts the broadcast timer, so the plugin
 * config and data store must be ready before it runs.
 */
package com.selmetix.basic;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * One instance acts as command executor, tab completer and event listener, so the state in its
 * maps is shared by all three roles.
 */
public final class BasicFeatures implements CommandExecutor, TabCompleter, Listener {

    private final SelmeTix plugin;
    private final TpaManager tpa;
    /**
     * Death location per player UUID, stored as a clone so later changes to the player's location
     * do not move it. Each new death overwrites the previous point.
     */
    private final Map<UUID, Location> lastDeath = new ConcurrentHashMap<>();
    /**
     * Time in epoch milliseconds of each player's last successful random teleport.
     */
    private final Map<UUID, Long> rtpCd = new ConcurrentHashMap<>();
    /**
     * For each player, the UUID that /r sends to. msg fills both directions and reply fills only
     * the receiver's entry.
     */
    private final Map<UUID, UUID> msgReply = new ConcurrentHashMap<>();
    private final Random random = new Random();

    /**
     * The order matters: ensureDefaultKits reads the kit store and startBroadcast schedules a
     * repeating task, so both need plugin config and services already in place.
     */
    public BasicFeatures(SelmeTix plugin, TpaManager tpa) {
        this.plugin = plugin;
        this.tpa = tpa;
        ensureDefaultKits();
        startBroadcast();
    }

    /**
     * Without a cloud data store this returns a new empty YAML on every call and saveSignYaml does
     * nothing, so streaks and kit cooldowns are not kept between calls.
     */
    private org.bukkit.configuration.file.YamlConfiguration signYaml() {
        return plugin.getCloudDataStore() != null ? plugin.getCloudDataStore().getYaml("signin") : new org.bukkit.configuration.file.YamlConfiguration();
    }

    private void saveSignYaml(org.bukkit.configuration.file.YamlConfiguration yaml) {
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("signin", yaml);
    }

    private org.bukkit.configuration.file.YamlConfiguration kitYaml() {
        return plugin.getCloudDataStore() != null ? plugin.getCloudDataStore().getYaml("kits") : new org.bukkit.configuration.file.YamlConfiguration();
    }

    /**
     * Module switch lookup. Every feature and the broadcast timer check it on each use, so
     * toggling a module takes effect without re-registering.
     */
    private boolean on(String m) { return plugin.moduleActive(m); }
    /**
     * Empty handler: a disabled module ends the command without any message to the sender.
     */
    private void off(CommandSender s) { /* 模块关闭时忽略 */ }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Aliases and custom labels are first mapped to one logical name, so the switch below only
        // has to list the built-in names.
        String name = resolve(command, label);
        // Broadcast is handled before the player-only check so the console can also use it.
        if (name.equals("broadcast") || name.equals("bc")) {
            // Either the selmetix.admin permission or, for a player, AdminAccess server-admin
            // status is enough.
            if (!sender.hasPermission("selmetix.admin") && !(sender instanceof Player p && com.selmetix.util.AdminAccess.isServerAdmin(p))) { MessageUtil.send(sender, "&c没有权限。"); return true; }
            if (args.length < 1) { MessageUtil.send(sender, "&c用法：/broadcast <内容>"); return true; }
            String text = String.join(" ", args);
            Bukkit.broadcastMessage(MessageUtil.color("&6[公告] &f" + text));
            return true;
        }
        if (!(sender instanceof Player player)) { sender.sendMessage("仅玩家可用"); return true; }

        switch (name) {
            // The target must be online with an exact name match; the request itself, including
            // expiry and duplicates, is left to TpaManager.
            case "tpa" -> { if (!on("tpa")) { off(player); return true; } if (args.length < 1) { MessageUtil.send(player, "&c用法：/tpa <玩家>"); return true; } Player t = Bukkit.getPlayerExact(args[0]); if (t == null) { MessageUtil.send(player, "&c玩家不在线。"); return true; } tpa.request(player, t, TpaManager.Type.TO); }
            case "tpahere" -> { if (!on("tpa")) { off(player); return true; } if (args.length < 1) { MessageUtil.send(player, "&c用法：/tpahere <玩家>"); return true; } Player t = Bukkit.getPlayerExact(args[0]); if (t == null) { MessageUtil.send(player, "&c玩家不在线。"); return true; } tpa.request(player, t, TpaManager.Type.HERE); }
            // Accept and deny take no arguments; TpaManager decides which pending request of this
            // player they apply to.
            case "tpaccept", "tpyes" -> { if (!on("tpa")) { off(player); return true; } tpa.accept(player); }
            case "tpdeny", "tpno" -> { if (!on("tpa")) { off(player); return true; } tpa.deny(player); }
            case "back" -> back(player);
            case "rtp", "tpr", "wild" -> rtp(player);
            case "signin", "sign", "qd", "签到" -> signin(player);
            case "kit" -> kit(player, args);
            case "msg", "tell", "m", "whisper" -> msg(player, args);
            case "r", "reply" -> reply(player, args);
            case "sell", "recycle", "回收" -> sell(player, args);
            // Setting health to zero kills the player through the normal death path, so onDeath
            // also records the spot for /back.
            case "suicide" -> { if (!on("suicide")) { off(player); return true; } player.setHealth(0.0); }
            case "fly" -> fly(player);
            case "hat" -> hat(player);
            default -> MessageUtil.send(player, "&e基础指令：tpa/back/rtp/signin/kit/msg/sell");
        }
        return true;
    }

    private void back(Player player) {
        if (!on("back")) { off(player); return; }
        Location loc = lastDeath.get(player.getUniqueId());
        // A death point whose world is no longer loaded is treated the same as having none.
        if (loc == null || loc.getWorld() == null) { MessageUtil.send(player, "&c没有可返回的死亡点。"); return; }
        player.teleport(loc);
        MessageUtil.send(player, "&a已返回死亡点。");
    }

    private void rtp(Player player) {
        if (!on("rtp")) { off(player); return; }
        // Negative config values are clamped to zero, which turns the cooldown off.
        int cd = Math.max(0, plugin.getConfig().getInt("modules.rtp.cooldown-seconds", 60));
        long now = System.currentTimeMillis();
        Long last = rtpCd.get(player.getUniqueId());
        if (last != null && now - last < cd * 1000L) {
            // Remaining time is rounded up to whole seconds. With a cooldown of 60 and 59,200 ms
            // elapsed, (60,000 − 59,200 + 999) / 1000 = 1, so the player sees 1 second and never
            // 0.
            long left = (cd * 1000L - (now - last) + 999) / 1000;
            MessageUtil.send(player, "&c冷却中，还需 " + left + " 秒。");
            return;
        }
        double cost = plugin.getConfig().getDouble("modules.rtp.cost", 0);
        // The fee is taken before the search. With no economy service the teleport is free, and
        // the refund below also skips.
        if (cost > 0 && plugin.getEconomyService() != null && !plugin.getEconomyService().withdraw(player, cost)) {
            MessageUtil.send(player, "&c余额不足。");
            return;
        }
        // Radius is at least 100. Coordinates are drawn around world 0,0, not around the player:
        // for 3000, nextInt(6000) − 3000 gives −3000 to 2999.
        int radius = Math.max(100, plugin.getConfig().getInt("modules.rtp.radius", 3000));
        World world = player.getWorld();
        MessageUtil.send(player, "&e正在寻找安全位置…");
        // The surface search, the teleport, the cooldown and the messages run on the main thread in
        // a later tick, because world and chunk access is only safe there.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Location dest = null;
            // Up to 40 random columns are tried, and the first acceptable one wins.
            for (int i = 0; i < 40; i++) {
                int x = random.nextInt(radius * 2) - radius;
                int z = random.nextInt(radius * 2) - radius;
                // The highest block in the column is the ground; the player is placed one block
                // above it, at the block centre.
                int y = world.getHighestBlockYAt(x, z);
                Location cand = new Location(world, x + 0.5, y + 1, z + 0.5);
                Block under = world.getBlockAt(x, y, z);
                if (under.getType().isAir() || under.isLiquid()) continue;
                String n = under.getType().name();
                // Hazards are rejected by material name, so any type whose name contains LAVA,
                // FIRE or MAGMA counts as unsafe.
                if (n.contains("LAVA") || n.contains("FIRE") || n.contains("MAGMA")) continue;
                dest = cand;
                break;
            }
            if (dest == null) {
                // A failed search gives the fee back.
                if (cost > 0 && plugin.getEconomyService() != null) plugin.getEconomyService().deposit(player, cost);
                MessageUtil.send(player, "&c未找到安全位置，请重试。");
                return;
            }
            // The cooldown is stamped only after a spot is found, so a failed search does not
            // start it.
            rtpCd.put(player.getUniqueId(), System.currentTimeMillis());
            player.teleport(dest);
            MessageUtil.send(player, "&a随机传送完成。");
        });
    }

    public void signin(Player player) {
        if (!on("signin")) { off(player); return; }
        org.bukkit.configuration.file.YamlConfiguration yaml = signYaml();
        String key = player.getUniqueId().toString();
        long last = yaml.getLong(key + ".last", 0L);
        int streak = yaml.getInt(key + ".streak", 0);
        // Day index since the epoch in UTC. Two sign-ins count as the same day when their
        // millisecond times divide by 86,400,000 to the same number.
        long day = System.currentTimeMillis() / 86400000L;
        long lastDay = last / 86400000L;
        if (day == lastDay) {
            MessageUtil.send(player, "&c你今天已经签到过了。");
            return;
        }
        // Signing in on the next day extends the streak; any gap, or a first sign-in with last =
        // 0, restarts it at 1.
        if (day == lastDay + 1L) streak++;
        else streak = 1;
        double base = plugin.getConfig().getDouble("modules.signin.reward", 100);
        double bonus = plugin.getConfig().getDouble("modules.signin.streak-bonus", 10);
        int maxDays = Math.max(1, plugin.getConfig().getInt("modules.signin.max-streak-days", 30));
        int streakForPay = Math.min(streak, maxDays);
        // With base 100, bonus 10 and streak 5 the pay is 100 + 4 × 10 = 140. A streak of 40 with
        // max-streak-days 30 is capped, giving 100 + 29 × 10 = 390.
        double pay = base + Math.max(0, streakForPay - 1) * bonus;
        double milestonePay = 0;
        List<String> milestoneItems = new ArrayList<>();
        // Milestone lines: "<streak days>|<money>|<item,item,...>"
        for (String line : plugin.getConfig().getStringList("modules.signin.milestones")) {
            if (line == null || line.isBlank()) continue;
            // Full-width colons are turned into ASCII ones so item parts such as material:amount
            // written with the other colon still parse. Fields are split on the pipe.
            String[] p = line.replace('：', ':').split("\\|");
            if (p.length < 1) continue;
            int need;
            try { need = Integer.parseInt(p[0].trim()); } catch (Exception ex) { continue; }
            // Only an exact match fires, so a milestone at 7 pays on the seventh consecutive day
            // and not on later days of the same streak.
            if (need != streak) continue;
            // A bad money field is ignored, while items on the same line can still be given.
            if (p.length > 1) try { milestonePay += Double.parseDouble(p[1].trim()); } catch (Exception ignored) {}
            if (p.length > 2 && p[2] != null && !p[2].isBlank()) {
                // Items may be separated by ASCII or full-width commas; blank entries are dropped.
                for (String it : p[2].split("[,，]")) {
                    String t = it.trim();
                    if (!t.isEmpty()) milestoneItems.add(t);
                }
            }
        }
        pay += milestonePay;
        // The new date and streak are written before rewards go out, so a second call on the same
        // day is already refused.
        yaml.set(key + ".last", System.currentTimeMillis());
        yaml.set(key + ".streak", streak);
        saveSignYaml(yaml);
        com.selmetix.extra.RewardExtras.giveConfiguredItems(player, plugin.getConfig().getStringList("modules.signin.items"));
        if (!milestoneItems.isEmpty()) com.selmetix.extra.RewardExtras.giveConfiguredItems(player, milestoneItems);
        String moneyStr = "0";
        // Without an economy service no money is paid and the message shows 0.
        if (plugin.getEconomyService() != null) {
            plugin.getEconomyService().deposit(player, pay);
            moneyStr = plugin.getEconomyService().format(pay);
        }
        String tpl = plugin.getConfig().getString("modules.signin.message",
                "&a签到成功！连续 &f{streak} &a天，获得 &e{money} &a金币");
        // A configured message that is present but blank falls back to the built-in template.
        if (tpl == null || tpl.isBlank()) tpl = "&a签到成功！连续 &f{streak} &a天，获得 &e{money} &a金币";
        String msg = tpl.replace("{player}", player.getName())
                .replace("{streak}", String.valueOf(streak))
                .replace("{money}", moneyStr);
        MessageUtil.send(player, msg);
        if (milestonePay > 0 || !milestoneItems.isEmpty()) {
            MessageUtil.send(player, "&6连续 &e" + streak + " &6天里程碑奖励已发放！");
        }
    }

    private void kit(Player player, String[] args) {
        if (!on("kit")) { off(player); return; }
        var yaml = kitYaml();
        if (args.length < 1) {
            var keys = yaml.getKeys(false);
            MessageUtil.send(player, "&a可用礼包：&f" + (keys.isEmpty() ? "无" : String.join(", ", keys)));
            MessageUtil.send(player, "&7用法：/kit <名称>");
            return;
        }
        // The name is lowercased before lookup, so kits stored under keys with capitals cannot be
        // found from here.
        String name = args[0].toLowerCase(Locale.ROOT);
        if (!yaml.contains(name)) { MessageUtil.send(player, "&c礼包不存在。"); return; }
        // The cooldown key holds the player UUID and the kit name, so each kit has its own
        // cooldown per player.
        String cdKey = "kit." + player.getUniqueId() + "." + name;
        int cd = yaml.getInt(name + ".cooldown", 0);
        long now = System.currentTimeMillis();
        // Kit cooldowns are kept in the sign-in store
        var cds = signYaml();
        long last = cds.getLong(cdKey, 0);
        // The cooldown is in seconds. With a cooldown of 0 or less, or a first claim where last =
        // 0, the kit can always be claimed.
        if (cd > 0 && now - last < cd * 1000L) { MessageUtil.send(player, "&c礼包冷却中。"); return; }
        List<?> list = yaml.getList(name + ".items");
        if (list == null || list.isEmpty()) { MessageUtil.send(player, "&c礼包为空。"); return; }
        // Three item formats are accepted: serialized ItemStacks, "MATERIAL:amount" strings, and
        // maps with material and amount keys. Unknown materials are skipped.
        for (Object o : list) {
            if (o instanceof ItemStack is) {
                player.getInventory().addItem(is.clone());
            } else if (o instanceof String s) {
                String norm = com.selmetix.util.MaterialNames.normalizeLootLine(s);
                String[] p = norm.split(":");
                Material mat = com.selmetix.util.MaterialNames.resolve(p[0]);
                if (mat == null) continue;
                int amt = 1;
                try { if (p.length > 1) amt = Integer.parseInt(p[1].trim()); } catch (Exception ignored) {}
                // Amounts are clamped to 1–64, and a missing or unreadable amount gives 1.
                player.getInventory().addItem(new ItemStack(mat, Math.max(1, Math.min(64, amt))));
            } else if (o instanceof Map<?, ?> map) {
                Object mat = map.get("material");
                Object amt = map.get("amount");
                if (mat != null) {
                    Material m = com.selmetix.util.MaterialNames.resolve(mat.toString());
                    if (m == null) continue;
                    int a = 1;
                    try { if (amt != null) a = Integer.parseInt(amt.toString()); } catch (Exception ignored) {}
                    player.getInventory().addItem(new ItemStack(m, Math.max(1, Math.min(64, a))));
                }
            }
        }
        // The cooldown is stamped after the items are handed out.
        cds.set(cdKey, now);
        saveSignYaml(cds);
        MessageUtil.send(player, "&a已领取礼包 &f" + name);
    }

    private void msg(Player player, String[] args) {
        if (!on("msg")) { off(player); return; }
        if (args.length < 2) { MessageUtil.send(player, "&c用法：/msg <玩家> <内容>"); return; }
        Player t = Bukkit.getPlayerExact(args[0]);
        if (t == null) { MessageUtil.send(player, "&c玩家不在线。"); return; }
        // Everything after the target name is joined back into one message with single spaces.
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        MessageUtil.sendRaw(player, "&7我 → " + t.getName() + "&f: " + text);
        MessageUtil.sendRaw(t, "&7" + player.getName() + " → 我&f: " + text);
        // Both players get each other as their reply target, so either side can answer with /r.
        msgReply.put(t.getUniqueId(), player.getUniqueId());
        msgReply.put(player.getUniqueId(), t.getUniqueId());
    }

    private void reply(Player player, String[] args) {
        if (!on("msg")) { off(player); return; }
        UUID id = msgReply.get(player.getUniqueId());
        if (id == null) { MessageUtil.send(player, "&c没有可回复的对象。"); return; }
        // The stored UUID is looked up again because the partner may have left since the last
        // message.
        Player t = Bukkit.getPlayer(id);
        if (t == null) { MessageUtil.send(player, "&c对方已离线。"); return; }
        if (args.length < 1) { MessageUtil.send(player, "&c用法：/r <内容>"); return; }
        String text = String.join(" ", args);
        MessageUtil.sendRaw(player, "&7我 → " + t.getName() + "&f: " + text);
        MessageUtil.sendRaw(t, "&7" + player.getName() + " → 我&f: " + text);
        // Only the receiver's reply target is updated; the sender's stays on the same partner.
        msgReply.put(t.getUniqueId(), player.getUniqueId());
    }

    private void sell(Player player, String[] args) {
        if (!on("sell")) { off(player); return; }
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Both modes need an item in the main hand, because its material decides what is sold and
        // at what price.
        if (hand == null || hand.getType().isAir()) { MessageUtil.send(player, "&c请手持要回收的物品。用法：/sell hand 或 /sell all"); return; }
        boolean all = args.length > 0 && args[0].equalsIgnoreCase("all");
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("modules.sell.prices");
        double unit = 0.0;
        // The price is looked up by the upper-case material name, then by the lower-case one. A
        // missing or non-positive price falls back to default-price.
        if (section != null) unit = section.getDouble(hand.getType().name(), section.getDouble(hand.getType().name().toLowerCase(Locale.ROOT), 0.0));
        if (unit <= 0) unit = plugin.getConfig().getDouble("modules.sell.default-price", 1.0);
        int count = 0;
        double total = 0.0;
        // In all mode every stack of the held material anywhere in the inventory is removed,
        // including the one in hand, and the changed array is written back in a single setContents
        // call.
        if (all) {
            ItemStack[] contents = player.getInventory().getContents();
            Material mat = hand.getType();
            for (int i = 0; i < contents.length; i++) {
                ItemStack it = contents[i];
                if (it != null && it.getType() == mat) {
                    count += it.getAmount();
                    // Each unit earns the same price. For example, 3 stacks of 64 at 0.5 give 192
                    // items and 96.0.
                    total += it.getAmount() * unit;
                    contents[i] = null;
                }
            }
            player.getInventory().setContents(contents);
        } else {
            count = hand.getAmount();
            total = count * unit;
            // Hand mode sells the whole held stack at once.
            player.getInventory().setItemInMainHand(null);
        }
        // Items are removed before payment. Without an economy service they are taken and nothing
        // is paid.
        if (count <= 0) { MessageUtil.send(player, "&c没有可回收的物品。"); return; }
        if (plugin.getEconomyService() != null) {
            plugin.getEconomyService().deposit(player, total);
            MessageUtil.send(player, "&a回收 &f" + count + " &a个，获得 &f" + plugin.getEconomyService().format(total));
        } else {
            MessageUtil.send(player, "&a已回收 &f" + count + " &a个物品。");
        }
    }

    private void fly(Player player) {
        if (!on("fly")) { off(player); return; }
        if (!player.hasPermission("selmetix.fly") && !com.selmetix.util.AdminAccess.isServerAdmin(player)) {
            MessageUtil.send(player, "&c没有飞行权限。");
            return;
        }
        // Flight is a toggle of allowFlight. Turning it off also ends active flight so the player
        // does not stay in the air.
        boolean next = !player.getAllowFlight();
        player.setAllowFlight(next);
        if (!next) player.setFlying(false);
        MessageUtil.send(player, next ? "&a飞行已开启。" : "&c飞行已关闭。");
    }

    private void hat(Player player) {
        if (!on("hat")) { off(player); return; }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir()) { MessageUtil.send(player, "&c请手持要当作帽子的物品。"); return; }
        // The held item and the helmet swap places: an empty helmet slot leaves the hand empty,
        // and the whole held stack goes onto the head.
        ItemStack helm = player.getInventory().getHelmet();
        player.getInventory().setHelmet(hand.clone());
        player.getInventory().setItemInMainHand(helm);
        MessageUtil.send(player, "&a已戴上帽子。");
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        // Deaths are only recorded while the back module is on, so /back has nothing to return to
        // for deaths that happened while it was off.
        if (!on("back")) return;
        lastDeath.put(e.getEntity().getUniqueId(), e.getEntity().getLocation().clone());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Only the leaving player's own entry is removed. Others who point at them keep that
        // entry, and reply then reports the target as offline.
        msgReply.remove(e.getPlayer().getUniqueId());
    }

    private void startBroadcast() {
        // Interval is at least 30 seconds and is converted to server ticks at 20 per second; the
        // first broadcast comes one interval after startup.
        int interval = Math.max(30, plugin.getConfig().getInt("modules.broadcast.interval-seconds", 300));
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!on("broadcast")) return;
            java.util.List<String> list = plugin.getConfig().getStringList("modules.broadcast.messages");
            if (list == null || list.isEmpty()) return;
            // One configured message is chosen at random each time. Escaped slashes written as
            // backslash-slash are turned back into plain slashes.
            String msg = list.get(random.nextInt(list.size())).replace("\\/", "/");
            Bukkit.broadcastMessage(MessageUtil.color("&6[公告] &f" + msg));
        }, interval * 20L, interval * 20L);
    }

    /**
     * Seeding happens only when the kit store has no top-level keys, so existing kits are never
     * overwritten. It gives a starter kit with a 24-hour cooldown.
     */
    private void ensureDefaultKits() {
        var yaml = kitYaml();
        if (!yaml.getKeys(false).isEmpty()) return;
        yaml.set("starter.cooldown", 86400);
        yaml.set("starter.items", java.util.List.of("BREAD:16", "WOODEN_SWORD:1", "WOODEN_PICKAXE:1"));
        if (plugin.getCloudDataStore() != null) plugin.getCloudDataStore().putYaml("kits", yaml);
    }

    private String resolve(Command command, String label) {
        // The lowercased label is tried first, then the command's own name. Only then are custom
        // labels from modules.commands checked, whose keys are logical names and whose values are
        // the labels mapped to them.
        String raw = label == null ? command.getName() : label;
        String low = raw.toLowerCase(Locale.ROOT);
        if (isLogical(low)) return low;
        String cmdName = command.getName().toLowerCase(Locale.ROOT);
        if (isLogical(cmdName)) return cmdName;
        var sec = plugin.getConfig().getConfigurationSection("modules.commands");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                String custom = sec.getString(key, key);
                // Custom labels match without regard to case, and the first matching key wins.
                if (custom != null && (custom.equalsIgnoreCase(raw) || custom.equalsIgnoreCase(cmdName))) return key.toLowerCase(Locale.ROOT);
            }
        }
        // An unknown name falls through to the command name, which onCommand answers with the help
        // line.
        return cmdName;
    }

    /**
     * The names onCommand's switch knows, including every alias, so resolve can stop early on
     * them.
     */
    private static boolean isLogical(String n) {
        return switch (n) {
            case "tpa", "tpahere", "tpaccept", "tpdeny", "tpyes", "tpno", "back", "rtp", "tpr", "wild", "signin", "sign", "qd", "签到", "kit", "msg", "tell", "m", "r", "reply", "sell", "recycle", "回收", "suicide", "fly", "hat", "broadcast", "bc" -> true;
            default -> false;
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = resolve(command, alias);
        // Player names are offered for the first argument of tpa, tpahere and the msg aliases,
        // matched by case-insensitive prefix.
        if (args.length == 1 && (name.equals("tpa") || name.equals("tpahere") || name.equals("msg") || name.equals("tell") || name.equals("m"))) {
            String p = args[0].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (Player pl : Bukkit.getOnlinePlayers()) if (pl.getName().toLowerCase(Locale.ROOT).startsWith(p)) out.add(pl.getName());
            return out;
        }
        if (args.length == 1 && name.equals("kit")) {
            var yaml = kitYaml();
            String p = args[0].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            // The typed prefix is lowercased but kit keys are compared as stored, so keys with
            // capitals are not suggested for any input.
            for (String k : yaml.getKeys(false)) if (k.startsWith(p)) out.add(k);
            return out;
        }
        if (args.length == 1 && (name.equals("sell") || name.equals("recycle"))) return List.of("hand", "all");
        return List.of();
    }
}
