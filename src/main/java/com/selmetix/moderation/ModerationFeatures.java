/*
 * Handles the jail, mute and restart commands, their tab completion, and the in-game limits on
 * jailed players. onCommand picks a branch by the resolved command name. Each branch checks that
 * the module is active (except restart), then checks permission and arguments, and then hands off
 * to JailManager, ChatFilter or AutoRestartService. The listeners ask blockJailed whether a player
 * is restricted, so turning the jail module off lifts every restriction at once. Config values are
 * read through plugin.getConfig() on every call rather than cached here.
 */
package com.selmetix.moderation;

import com.selmetix.SelmeTix;
import com.selmetix.util.AdminAccess;
import com.selmetix.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Module commands + event listeners for jail, chat mute, auto-restart.
 */
public final class ModerationFeatures implements CommandExecutor, TabCompleter, Listener {

	private final SelmeTix plugin;
	private final JailManager jail;
	private final ChatFilter chat;
	private final AutoRestartService restart;

	public ModerationFeatures(
			SelmeTix plugin, JailManager jail, ChatFilter chat, AutoRestartService restart) {
		this.plugin = plugin;
		this.jail = jail;
		this.chat = chat;
		this.restart = restart;
	}

	/**
	 * Console and other non-player senders can only pass through the permission; AdminAccess is
	 * consulted only for players.
	 */
	private boolean admin(CommandSender sender) {
		return sender.hasPermission("selmetix.admin")
				|| (sender instanceof Player p && AdminAccess.isServerAdmin(p));
	}

	/**
	 * When a module is off, its commands return true without any message, so the sender sees
	 * nothing happen.
	 */
	private boolean on(String mod) {
		return plugin.moduleActive(mod);
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// resolve prefers the registered command name over the typed label, so any alias reaches
		// the branch of its command.
		String name = resolve(command, label);
		switch (name) {
			case "setjail" -> {
				// The player check comes before the module check, because a jail location must
				// come from the sender's own position.
				if (!(sender instanceof Player player)) {
					sender.sendMessage("仅玩家");
					return true;
				}
				if (!on("jail")) {
					return true;
				}
				if (!admin(player) && !player.hasPermission("selmetix.jail")) {
					MessageUtil.send(player, "&c没有权限。");
					return true;
				}
				jail.setJailLocation(player.getLocation());
				MessageUtil.send(player, "&a已设置监狱位置。");
			}
			case "jail", "关押" -> {
				if (!on("jail")) {
					return true;
				}
				if (!admin(sender) && !sender.hasPermission("selmetix.jail")) {
					MessageUtil.send(sender, "&c没有权限。");
					return true;
				}
				if (args.length < 1) {
					MessageUtil.send(
							sender,
							"&c用法：/jail <玩家> [秒数] [原因]");
					return true;
				}
				// Jailing needs an online target because jail.jail takes a Player, not a UUID.
				Player t = Bukkit.getPlayerExact(args[0]);
				if (t == null) {
					MessageUtil.send(sender, "&c玩家不在线。");
					return true;
				}
				long sec = plugin.getConfig().getLong("modules.jail.default-seconds", 300);
				// If args[1] parses as a number it is the duration and the reason starts at index
				// 2; otherwise args[1] becomes the first word of the reason. For example, "/jail
				// Bob 60 grief spawn" gives 60s and "grief spawn", while "/jail Bob grief" gives
				// the default duration and "grief".
				int reasonStart = 1;
				if (args.length >= 2) {
					try {
						sec = Long.parseLong(args[1]);
						reasonStart = 2;
					} catch (NumberFormatException ignored) {
						reasonStart = 1;
					}
				}
				// Only the upper bound is clamped, so 100000 becomes 86400 with the default max,
				// while zero or negative values pass through and are reported as permanent.
				long max = plugin.getConfig().getLong("modules.jail.max-seconds", 86400);
				if (sec > max) {
					sec = max;
				}
				String reason =
						args.length > reasonStart
								? String.join(" ", Arrays.copyOfRange(args, reasonStart, args.length))
								: "违规";
				// A null return means success; any other value is shown to the sender, and the
				// public broadcast is skipped.
				String err = jail.jail(t, sec, reason);
				if (err != null) {
					MessageUtil.send(sender, "&c" + err);
					return true;
				}
				MessageUtil.send(
						sender,
						"&a已关押 &f"
								+ t.getName()
								+ " &a（"
								+ (sec <= 0 ? "永久" : sec + "秒")
								+ "）");
				Bukkit.broadcastMessage(MessageUtil.color("&c[监狱] &f" + t.getName() + " 被关押：" + reason));
			}
			case "unjail", "释放" -> {
				if (!on("jail")) {
					return true;
				}
				if (!admin(sender) && !sender.hasPermission("selmetix.jail")) {
					MessageUtil.send(sender, "&c没有权限。");
					return true;
				}
				if (args.length < 1) {
					MessageUtil.send(sender, "&c用法：/unjail <玩家>");
					return true;
				}
				Player t = Bukkit.getPlayerExact(args[0]);
				// Falls back to the offline-player lookup by name, so players who have left can
				// still be released.
				UUID id = t != null ? t.getUniqueId() : null;
				if (id == null) {
					OfflinePlayer off = Bukkit.getOfflinePlayer(args[0]);
					id = off.getUniqueId();
				}
				if (!jail.unjail(id, true)) {
					MessageUtil.send(sender, "&c该玩家不在监狱。");
					return true;
				}
				MessageUtil.send(sender, "&a已释放 &f" + args[0]);
			}
			case "mute", "禁言" -> {
				if (!on("chatfilter")) {
					return true;
				}
				if (!admin(sender) && !sender.hasPermission("selmetix.mute")) {
					MessageUtil.send(sender, "&c没有权限。");
					return true;
				}
				if (args.length < 1) {
					MessageUtil.send(sender, "&c用法：/mute <玩家> [秒数]");
					return true;
				}
				Player t = Bukkit.getPlayerExact(args[0]);
				if (t == null) {
					MessageUtil.send(sender, "&c玩家不在线。");
					return true;
				}
				// Unlike jail, the mute duration has no maximum, and a non-numeric second argument
				// silently keeps the default.
				long sec = plugin.getConfig().getLong("modules.chatfilter.default-mute-seconds", 600);
				if (args.length >= 2) {
					try {
						sec = Long.parseLong(args[1]);
					} catch (NumberFormatException ignored) {
					}
				}
				chat.mute(t.getUniqueId(), sec);
				// Fills {time} in the target's template, for example " 600 秒" for a timed mute or
				// "（永久）" when sec is zero or less.
				String time = sec <= 0 ? "（永久）" : " " + sec + " 秒";
				MessageUtil.send(
						sender,
						"&a已禁言 &f" + t.getName() + " &a（" + (sec <= 0 ? "永久" : sec + "秒") + "）");
				String muteTpl =
						plugin.getConfig()
								.getString("modules.chatfilter.mute-message", "&c你已被禁言{time}。");
				MessageUtil.send(t, muteTpl.replace("{time}", time));
			}
			case "unmute", "解禁" -> {
				if (!on("chatfilter")) {
					return true;
				}
				if (!admin(sender) && !sender.hasPermission("selmetix.mute")) {
					MessageUtil.send(sender, "&c没有权限。");
					return true;
				}
				if (args.length < 1) {
					MessageUtil.send(sender, "&c用法：/unmute <玩家>");
					return true;
				}
				Player t = Bukkit.getPlayerExact(args[0]);
				// Offline players are resolved by name so a mute can be lifted while they are
				// away; only online targets are told.
				UUID id =
						t != null
								? t.getUniqueId()
								: Bukkit.getOfflinePlayer(args[0]).getUniqueId();
				if (!chat.unmute(id)) {
					MessageUtil.send(sender, "&c该玩家未被禁言。");
					return true;
				}
				MessageUtil.send(sender, "&a已解除禁言 &f" + args[0]);
				if (t != null) {
					MessageUtil.send(t, "&a你的禁言已解除。");
				}
			}
			case "restart", "autorestart", "重启" -> {
				// Restart has no module check, so it works whether or not the autorestart module
				// is enabled.
				if (!admin(sender) && !sender.hasPermission("selmetix.restart")) {
					MessageUtil.send(sender, "&c没有权限。");
					return true;
				}
				// The cancel keyword is tested before the numeric parse, so "cancel" never ends up
				// as an ignored number.
				if (args.length >= 1 && (args[0].equalsIgnoreCase("cancel") || args[0].equals("取消"))) {
					restart.cancelCountdown();
					MessageUtil.send(sender, "&a已取消重启。");
					return true;
				}
				// A non-numeric argument keeps the configured warning time, which defaults to 60
				// seconds.
				int sec = plugin.getConfig().getInt("modules.autorestart.warn-seconds", 60);
				if (args.length >= 1) {
					try {
						sec = Integer.parseInt(args[0]);
					} catch (NumberFormatException ignored) {
					}
				}
				restart.startCountdown(sec);
				MessageUtil.send(sender, "&a已启动重启倒计时 &e" + sec + " &a秒。");
			}
			default ->
					MessageUtil.send(
							sender,
							"&e管理：/jail /unjail /setjail /mute /unmute /restart");
		}
		return true;
	}

	private String resolve(Command command, String label) {
		// Returns the label only when the command name is blank, lowercased in both cases so the
		// switch labels match.
		String n = command.getName().toLowerCase(Locale.ROOT);
		return n.isBlank() ? label.toLowerCase(Locale.ROOT) : n;
	}

	// ─── listeners ───

	private boolean blockJailed(Player p) {
		// The module check comes first, so a disabled jail module frees players that JailManager
		// still records as jailed.
		return on("jail") && jail.isJailed(p.getUniqueId());
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		jail.onJoin(e.getPlayer());
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		// Lets ChatFilter drop per-player state on quit; mute state is not touched here.
		chat.cleanup(e.getPlayer().getUniqueId());
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onMove(PlayerMoveEvent e) {
		if (!blockJailed(e.getPlayer()))
			return;
		// Guards against a missing destination before the block coordinates are compared.
		if (e.getTo() == null)
			return;
		// Only a change of block is blocked, so turning the head or moving within a block still
		// works; a move from (10.2,64,5.1) to (10.8,64,5.3) passes.
		if (e.getFrom().getBlockX() == e.getTo().getBlockX()
				&& e.getFrom().getBlockY() == e.getTo().getBlockY()
				&& e.getFrom().getBlockZ() == e.getTo().getBlockZ())
			return;
		if (!plugin.getConfig().getBoolean("modules.jail.freeze", true))
			return;
		// Moves the destination back to the origin instead of cancelling the event, which pins the
		// player in place.
		e.setTo(e.getFrom());
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onBreak(BlockBreakEvent e) {
		if (blockJailed(e.getPlayer())
				&& plugin.getConfig().getBoolean("modules.jail.deny-build", true)) {
			e.setCancelled(true);
			MessageUtil.send(e.getPlayer(), "&c监狱内禁止破坏。");
		}
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onPlace(BlockPlaceEvent e) {
		if (blockJailed(e.getPlayer())
				&& plugin.getConfig().getBoolean("modules.jail.deny-build", true)) {
			e.setCancelled(true);
			MessageUtil.send(e.getPlayer(), "&c监狱内禁止放置。");
		}
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onHit(EntityDamageByEntityEvent e) {
		// Applies only when the damager itself is a Player entity.
		if (!(e.getDamager() instanceof Player p))
			return;
		if (!blockJailed(p))
			return;
		if (plugin.getConfig().getBoolean("modules.jail.deny-pvp", true))
			e.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onTp(PlayerTeleportEvent e) {
		if (!blockJailed(e.getPlayer()))
			return;
		// plugin-issued and unknown-cause teleports are let through
		if (e.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN) return;
		if (e.getCause() == PlayerTeleportEvent.TeleportCause.UNKNOWN) return;
		// Only causes other than plugin and unknown reach this point, for example command or ender
		// pearl teleports.
		if (plugin.getConfig().getBoolean("modules.jail.deny-teleport", true)) {
			e.setCancelled(true);
			MessageUtil.send(e.getPlayer(), "&c监狱内禁止传送。");
		}
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onCmd(PlayerCommandPreprocessEvent e) {
		if (!blockJailed(e.getPlayer()))
			return;
		// Server admins skip only this command filter; the other jail listeners still apply to
		// them.
		if (AdminAccess.isServerAdmin(e.getPlayer()))
			return;
		// Lowercases the message and matches either the bare command or the command followed by a
		// space, so "/HOME x" is blocked but "/homes" is not.
		String msg = e.getMessage().toLowerCase(Locale.ROOT);
		String[] deny = {
			"/home", "/tpa", "/tpahere", "/rtp", "/warp", "/spawn", "/back", "/plot", "/market"
		};
		for (String d : deny) {
			if (msg.equals(d) || msg.startsWith(d + " ")) {
				e.setCancelled(true);
				MessageUtil.send(e.getPlayer(), "&c监狱内禁止使用该指令。");
				return;
			}
		}
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		String name = resolve(command, alias);
		// Suggests online player names whose lowercase form starts with the typed prefix, for the
		// first argument only.
		if (args.length == 1
				&& List.of("jail", "unjail", "mute", "unmute", "关押", "释放", "禁言", "解禁").contains(name)) {
			List<String> out = new ArrayList<>();
			String p = args[0].toLowerCase(Locale.ROOT);
			for (Player o : Bukkit.getOnlinePlayers()) {
				if (o.getName().toLowerCase(Locale.ROOT).startsWith(p))
					out.add(o.getName());
			}
			return out;
		}
		if (args.length == 1 && List.of("restart", "autorestart", "重启").contains(name)) {
			return List.of("60", "120", "300", "cancel", "取消");
		}
		// Returns an empty list so Bukkit does not fall back to its default player-name
		// suggestions.
		return List.of();
	}
}
