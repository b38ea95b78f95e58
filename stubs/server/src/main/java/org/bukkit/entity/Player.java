// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/** Stand-in for the Bukkit API type of the same name: a connected player kept in memory; what it is sent is recorded and printed. */
public class Player extends HumanEntity implements org.bukkit.command.CommandSender, org.bukkit.OfflinePlayer, org.bukkit.inventory.InventoryHolder, AnimalTamer {
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<Object[]> pluginMessages = Collections.synchronizedList(new ArrayList<>());
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private Map<String, PermissionAttachmentInfo> effective = new LinkedHashMap<>();
    private final Set<UUID> hidden = new HashSet<>();
    private boolean op, allowFlight, flying, sneaking, sprinting;
    private int foodLevel = 20, level, ping;
    private float saturation = 5;
    private org.bukkit.scoreboard.Scoreboard scoreboard;
    private String listHeader = "", listFooter = "", displayName, shownSidebar, shownTab;

    public Player(String name, UUID id, Location spawn) {
        super(name, id, spawn);
        getAttribute(org.bukkit.attribute.Attribute.MOVEMENT_SPEED).setBaseValue(0.1);
        getAttribute(org.bukkit.attribute.Attribute.ATTACK_DAMAGE).setBaseValue(1);
    }

    /** Runtime: every text sent to this player by sendMessage/sendTitle/sendActionBar, colour codes kept. */
    public List<String> received() { return received; }
    /** Runtime: every plugin message sent to this player, as {channel, bytes}. */
    public List<Object[]> pluginMessages() { return pluginMessages; }

    public void sendMessage(String msg) {
        if (msg == null) return;
        received.add(msg);
        System.out.println("[" + getName() + "] " + strip(msg));
    }

    public void sendMessage(String... msgs) { for (String m : msgs) sendMessage(m); }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        for (String t : new String[] {title, subtitle}) {
            if (t == null || t.isEmpty()) continue;
            received.add(t);
            System.out.println("[" + getName() + "] " + strip(t));
        }
    }

    public void sendActionBar(String msg) {
        if (msg == null) return;
        received.add(msg);
        System.out.println("[" + getName() + "] " + strip(msg));
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!Bukkit.getMessenger().isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel `" + channel + "'.");
        pluginMessages.add(new Object[] {channel, message.clone()});
    }

    static String strip(String s) { return s.replaceAll("(?i)[§&][0-9a-fk-orx]", ""); }

    /** Runtime: prints the sidebar and the tab list's header and footer, each when it differs from what was last printed. */
    public void printHud() {
        List<String> board = getScoreboard().sidebar();
        String sidebar = board == null ? null : "[sidebar] " + String.join(" | ", board);
        String tab = listHeader.isEmpty() && listFooter.isEmpty() ? null : "[tab] " + listHeader + " | " + listFooter;
        if (sidebar != null && !sidebar.equals(shownSidebar)) System.out.println("[" + getName() + "] " + strip(sidebar).replace("\n", " / "));
        if (tab != null && !tab.equals(shownTab)) System.out.println("[" + getName() + "] " + strip(tab).replace("\n", " / "));
        shownSidebar = sidebar;
        shownTab = tab;
    }

    public String getPlayerListHeader() { return listHeader; }

    public void setPlayerListHeaderFooter(String header, String footer) {
        listHeader = header;
        listFooter = footer;
    }

    public String getDisplayName() { return displayName == null ? getName() : displayName; }
    public void setDisplayName(String name) { displayName = name; }

    public org.bukkit.scoreboard.Scoreboard getScoreboard() {
        return scoreboard != null ? scoreboard : Bukkit.getScoreboardManager().getMainScoreboard();
    }

    public void setScoreboard(org.bukkit.scoreboard.Scoreboard board) { scoreboard = board; }

    public boolean isOnline() { return Bukkit.getServer() != null && Bukkit.getPlayer(getUniqueId()) == this; }
    public Player getPlayer() { return isOnline() ? this : null; }
    /**
     * Always true in this stub; Bukkit gives false on a player's first join.
     */
    public boolean hasPlayedBefore() { return true; }
    @Override public boolean isValid() { return isOnline() && !isDead(); }
    /**
     * The ping is never assigned in this class, so it stays 0; on a server it reports the
     * connection's latency.
     */
    public int getPing() { return ping; }

    public void kickPlayer(String reason) {
        received.add(reason == null ? "" : reason);
        System.out.println("[" + getName() + "] kicked: " + strip(String.valueOf(reason)));
        if (isOnline()) Bukkit.getServer().quit(this);
    }

    public void kick(Component reason) {
        kickPlayer(reason == null ? "" : LegacyComponentSerializer.legacySection().serialize(reason));
    }

    public void chat(String msg) { Bukkit.getServer().chat(this, msg); }
    public boolean performCommand(String cmd) { return Bukkit.dispatchCommand(this, cmd); }
    /**
     * Empty in this stub; Bukkit resends the whole inventory to the client.
     */
    public void updateInventory() { }

    public boolean isOp() { return op; }

    public void setOp(boolean value) {
        op = value;
        recalculatePermissions();
    }

    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment a = new PermissionAttachment(plugin, this);
        attachments.add(a);
        recalculatePermissions();
        return a;
    }

    public boolean removeAttachment(PermissionAttachment a) {
        boolean had = attachments.remove(a);
        recalculatePermissions();
        return had;
    }

    /** Merges the attachments in order (later ones win) into the effective permission set. */
    public void recalculatePermissions() {
        Map<String, PermissionAttachmentInfo> m = new LinkedHashMap<>();
        // Only the nodes set on attachments are merged in this stub, and their child permissions
        // are not expanded. Bukkit also grants or denies the children of a set node.
        for (PermissionAttachment a : attachments)
            a.getPermissions().forEach((k, v) -> m.put(k, new PermissionAttachmentInfo(k, v)));
        effective = m;
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() { return new HashSet<>(effective.values()); }

    /** An explicitly set node wins; otherwise the node's declared default, and operators have undeclared nodes. */
    public boolean hasPermission(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        PermissionAttachmentInfo i = effective.get(node);
        return i != null ? i.getValue() : Bukkit.getPluginManager().permissionDefault(node, op);
    }

    @Override
    public void setGameMode(GameMode mode) {
        super.setGameMode(mode);
        boolean fly = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        allowFlight = fly;
        flying = mode == GameMode.SPECTATOR || (fly && flying);
    }

    @Override boolean canTakeDamage() { return getGameMode() != GameMode.CREATIVE && getGameMode() != GameMode.SPECTATOR; }

    public boolean getAllowFlight() { return allowFlight; }

    public void setAllowFlight(boolean b) {
        allowFlight = b;
        if (!b) flying = false;
    }

    public boolean isFlying() { return flying; }

    public void setFlying(boolean b) {
        if (b && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = b;
    }

    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean b) { sneaking = b; }
    /**
     * There is no setter in this stub, so this always gives false; on a server it follows the
     * client's sprint state.
     */
    public boolean isSprinting() { return sprinting; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int f) { foodLevel = f; }
    public void setSaturation(float s) { saturation = s; }
    public int getLevel() { return level; }
    public void setLevel(int l) { level = l; }

    /**
     * The plugin argument is ignored in this stub, so one show from any plugin undoes every hide.
     * Bukkit keeps a player hidden until every plugin that hid them has shown them again.
     */
    public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }
    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }
    /** Particles are only drawn by a client; nothing is kept. */
    public <T> void spawnParticle(org.bukkit.Particle particle, double x, double y, double z, int count, T data) { }

    public void hidePlayer(Player other) { hidden.add(other.getUniqueId()); }
    public void showPlayer(Player other) { hidden.remove(other.getUniqueId()); }
    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    @Override
    public boolean teleport(Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /** Fires PlayerTeleportEvent (cancel and a changed destination are honoured), then PlayerChangedWorldEvent on a world change. */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (to == null || isDead()) return false;
        Location from = getLocation();
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, from, to.clone(), cause);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled() || e.getTo() == null) return false;
        World old = from.getWorld();
        setLocation(e.getTo());
        setFallDistance(0);
        if (old != getWorld()) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, old));
        return true;
    }

    @Override
    public void setVelocity(Vector v) {
        PlayerVelocityEvent e = new PlayerVelocityEvent(this, v.clone());
        Bukkit.getPluginManager().callEvent(e);
        if (!e.isCancelled()) super.setVelocity(e.getVelocity());
    }

    /** Dies: fires PlayerDeathEvent, drops the inventory unless kept, broadcasts the death message; stays dead until respawn. */
    @Override
    void die() {
        dead = true;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack it : getInventory().getContents()) if (it != null) drops.add(it);
        PlayerDeathEvent e = new PlayerDeathEvent(this, drops, 0, getName() + " died");
        Bukkit.getPluginManager().callEvent(e);
        if (!e.getKeepInventory()) {
            getInventory().clear();
            for (ItemStack it : e.getDrops()) if (it != null && getWorld() != null) getWorld().dropItemNaturally(getLocation(), it);
        }
        if (e.getDeathMessage() != null && !e.getDeathMessage().isEmpty())
            for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(e.getDeathMessage());
    }

    public Spigot spigot() { return new Spigot(); }

    /** Stand-in for Player.Spigot: respawn. */
    public class Spigot {
        /** Respawns a dead player at the first world's spawn, firing PlayerRespawnEvent. */
        public void respawn() {
            if (!isDead()) return;
            // The respawn point is always the first world's spawn in this stub; a server uses the
            // player's bed or respawn anchor when one is set.
            PlayerRespawnEvent e = new PlayerRespawnEvent(Player.this, Bukkit.getWorlds().get(0).getSpawnLocation());
            Bukkit.getPluginManager().callEvent(e);
            revive();
            foodLevel = 20;
            setLocation(e.getRespawnLocation());
        }
    }
}
