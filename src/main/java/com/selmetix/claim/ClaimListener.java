/*
 * Enforces land-claim protection on Bukkit events and runs the claim tool's two-click corner
 * selection. Each handler first returns when claims.enabled() is false. It then asks ClaimManager
 * for the claim at a location, where null means unprotected ground. ClaimManager keeps each
 * player's corner 1 between the left click and the right click. Switches under modules.landclaim
 * turn off single protections (PvP, explosion, fire, mob grief), and each defaults to on.
 */
package com.selmetix.claim;

import com.selmetix.SelmeTix;
import com.selmetix.util.MessageUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class ClaimListener implements Listener {

    private final SelmeTix plugin;
    private final ClaimManager claims;

    public ClaimListener(SelmeTix plugin, ClaimManager claims) {
        this.plugin = plugin;
        this.claims = claims;
    }

    // ---- 工具：左键角1 / 右键角2 ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (!claims.enabled()) return;
        // A null hand passes through, but off-hand events return here so a click is not handled a
        // second time for the other hand.
        if (event.getHand() != null && event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();
        // An empty hand skips all tool logic and only gets the permission check.
        if (item == null || item.getType() == Material.AIR) {
            protectInteract(event);
            return;
        }

        Block block = event.getClickedBlock();
        // Clicking air gives no block, so there is nothing to select, inspect or protect.
        if (block == null) return;
        Material claimTool = claims.claimTool();

        if (item.getType() == claimTool) {
            // 潜行右键：查看领地信息
            if (player.isSneaking() && event.getAction().isRightClick()) {
                // Cancelling stops the tool's normal use of the clicked block while it acts as a
                // selector.
                event.setCancelled(true);
                Claim c = claims.getClaimAt(block.getLocation());
                if (c == null) {
                    MessageUtil.send(player, "&7这里没有领地。");
                } else {
                    MessageUtil.send(player, "&a领地 #" + c.getId()
                            + " &7主人 &f" + c.ownerName()
                            + " &7面积 &f" + c.area()
                            + " &7(" + c.getMinX() + "," + c.getMinZ() + ")~("
                            + c.getMaxX() + "," + c.getMaxZ() + ")");
                    if (plugin.getConfig().getBoolean("modules.landclaim.show-boundaries", true)) {
                        claims.showBoundary(player, c);
                    }
                }
                return;
            }

            // 左键：设置角1
            if (event.getAction().isLeftClick()) {
                event.setCancelled(true);
                Location loc = block.getLocation();
                claims.setCorner1(player, loc);
                double pricePer = plugin.getConfig().getDouble("modules.landclaim.price-per-block", 10.0);
                // The price is shown only when pricePer > 0; for example, the default 10.0 appends
                // "，10.0/格", while 0 appends nothing.
                MessageUtil.send(player, "&a已设置角点1 &7(" + loc.getBlockX() + ", " + loc.getBlockZ()
                        + ")&a，请再 &e右键 &a另一角完成圈地（按格收费" + (pricePer > 0 ? "，" + pricePer + "/格" : "") + "）。");
                return;
            }

            // 右键：设置角2 并尝试圈地
            if (event.getAction().isRightClick()) {
                event.setCancelled(true);
                Location loc = block.getLocation();
                // setCorner2 returns null on success, "NO_POS1" when the player has no stored
                // corner 1, and otherwise an error text that is shown as is.
                String result = claims.setCorner2(player, loc);
                if ("NO_POS1".equals(result)) {
                    MessageUtil.send(player, "&c请先 &e左键 &c点选角点1，再 &e右键 &c点选角点2。");
                } else if (result == null) {
                    // The new claim is looked up at corner 2; "?" is printed if that lookup
                    // returns null.
                    Claim created = claims.getClaimAt(loc);
                    MessageUtil.send(player, "&a圈地成功！领地 #"
                            + (created == null ? "?" : created.getId())
                            + " · 面积 "
                            + (created == null ? "?" : created.area()) + " 格");
                } else {
                    MessageUtil.send(player, "&c圈地失败：" + result + " &7（角点1仍保留，可换位置再右键）");
                }
                return;
            }
        }

        // 持查看工具（若与工具不同）：查看领地
        if (item.getType() == claims.inspectTool() && item.getType() != claimTool) {
            event.setCancelled(true);
            Claim c = claims.getClaimAt(block.getLocation());
            if (c == null) MessageUtil.send(player, "&7这里没有领地。");
            else {
                MessageUtil.send(player, "&a领地 #" + c.getId() + " &7主人 &f" + c.ownerName() + " &7面积 &f" + c.area());
                if (plugin.getConfig().getBoolean("modules.landclaim.show-boundaries", true))
                    claims.showBoundary(player, c);
            }
            return;
        }

        // 持其它物品：对容器/交互做权限校验
        protectInteract(event);
    }

    private void protectInteract(PlayerInteractEvent event) {
        if (!claims.enabled()) return;
        if (event.getClickedBlock() == null) return;
        Claim c = claims.getClaimAt(event.getClickedBlock().getLocation());
        if (c == null) return;
        Player p = event.getPlayer();
        Material type = event.getClickedBlock().getType();
        // The required trust is picked in order. Containers need CONTAINER even on a left click,
        // because that test comes first. A left click or a door-like block needs BUILD, and
        // anything else needs ACCESS. For example, right-clicking a lever needs BUILD, and
        // right-clicking a chest needs CONTAINER.
        TrustLevel need = TrustLevel.ACCESS;
        if (isContainer(type)) need = TrustLevel.CONTAINER;
        else if (event.getAction().isLeftClick() || isBuildInteract(type)) need = TrustLevel.BUILD;
        if (!c.can(p, need)) {
            event.setCancelled(true);
            MessageUtil.send(p, "&c这是 &f" + c.ownerName() + " &c的领地，没有权限。");
        }
    }

    /**
     * Substring matching covers block variants: TRAPPED_CHEST and ENDER_CHEST match CHEST, and
     * BLAST_FURNACE matches both BLAST and FURNACE. DISPENSER and DROPPER must match exactly.
     */
    private boolean isContainer(Material m) {
        String n = m.name();
        return n.contains("CHEST") || n.contains("BARREL") || n.contains("SHULKER")
                || n.contains("HOPPER") || n.contains("FURNACE") || n.contains("SMOKER")
                || n.contains("BLAST") || n.equals("DISPENSER") || n.equals("DROPPER")
                || n.contains("BREWING");
    }

    /**
     * Substrings also catch variants, so TRAPDOOR matches DOOR and every fence gate matches GATE.
     */
    private boolean isBuildInteract(Material m) {
        String n = m.name();
        return n.contains("DOOR") || n.contains("GATE") || n.contains("BUTTON")
                || n.contains("LEVER") || n.contains("PRESSURE") || n.contains("BED");
    }

    // ---- 防破坏 ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!claims.enabled()) return;
        Player player = event.getPlayer();
        // 持领地工具时不破坏方块
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Holding the claim tool cancels breaking everywhere, so a left click that sets corner 1
        // never destroys the clicked block.
        if (hand != null && hand.getType() == claims.claimTool()) {
            event.setCancelled(true);
            return;
        }
        Claim c = claims.getClaimAt(event.getBlock().getLocation());
        if (c != null && !c.can(player, TrustLevel.BUILD)) {
            event.setCancelled(true);
            MessageUtil.send(player, "&c无法在 &f" + c.ownerName() + " &c的领地破坏。");
        }
    }

    // ---- 防放置 + 自动领地（首次放箱子） ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!claims.enabled()) return;
        Player player = event.getPlayer();
        Location loc = event.getBlock().getLocation();
        Claim c = claims.getClaimAt(loc);

        // Inside an existing claim, only BUILD trust decides the placement, and no automatic claim
        // is attempted.
        if (c != null) {
            if (!c.can(player, TrustLevel.BUILD)) {
                event.setCancelled(true);
                MessageUtil.send(player, "&c无法在 &f" + c.ownerName() + " &c的领地放置。");
            }
            return;
        }

        // 不在任何领地内：放箱子 → 自动给新手领地
        Material type = event.getBlock().getType();
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST) {
            // autoChestClaim returns null on success and "skip" when it declines without a
            // message. Any other value is an error shown to the player.
            String err = claims.autoChestClaim(player, loc);
            if (err == null) {
                MessageUtil.send(player, "&a已为你自动创建新手保护领地（首次箱子）。");
            } else if (!"skip".equals(err)) {
                MessageUtil.send(player, "&c自动圈地失败：" + err);
            }
        }
    }

    // ---- PVP 保护 ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent event) {
        if (!claims.enabled()) return;
        if (!plugin.getConfig().getBoolean("modules.landclaim.protect-pvp", true)) return;
        if (!(event.getEntity() instanceof Player victim)) return;
        // Projectiles are traced back to their shooter, so arrows fired by a player count as
        // player attacks.
        Player attacker = resolvePlayer(event.getDamager());
        if (attacker == null) return;

        Claim at = claims.getClaimAt(victim.getLocation());
        Claim from = claims.getClaimAt(attacker.getLocation());
        // Damage is blocked if either the victim or the attacker stands in any claim, whoever owns
        // it and whatever trust they hold.
        if (at != null || from != null) {
            event.setCancelled(true);
            MessageUtil.send(attacker, "&c领地内禁止 PvP。");
        }
    }

    /**
     * Returns null for other damagers, such as mobs or projectiles not shot by a player, and the
     * PvP check then ignores the hit.
     */
    private Player resolvePlayer(Entity e) {
        if (e instanceof Player p) return p;
        if (e instanceof Projectile proj && proj.getShooter() instanceof Player p) return p;
        return null;
    }

    // ---- 防爆 ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        if (!claims.enabled()) return;
        if (!plugin.getConfig().getBoolean("modules.landclaim.protect-explosion", true)) return;
        // Removing blocks from blockList lets the explosion happen but spares claimed blocks;
        // unclaimed blocks in the same blast still break.
        event.blockList().removeIf(b -> claims.getClaimAt(b.getLocation()) != null);
    }

    // ---- 防火/蔓延 ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        if (!claims.enabled()) return;
        if (!plugin.getConfig().getBoolean("modules.landclaim.protect-fire", true)) return;
        if (claims.getClaimAt(event.getBlock().getLocation()) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        if (!claims.enabled()) return;
        if (!plugin.getConfig().getBoolean("modules.landclaim.protect-fire", true)) return;
        // Ignition inside a claim is cancelled whatever its cause, including a player lighting it.
        if (claims.getClaimAt(event.getBlock().getLocation()) != null) event.setCancelled(true);
    }

    // ---- 防怪物破坏（苦力怕爆）已由 EntityExplodeEvent 覆盖；此处拦截怪物改变地形 ----
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMobGrief(EntityChangeBlockEvent event) {
        if (!claims.enabled()) return;
        if (!plugin.getConfig().getBoolean("modules.landclaim.protect-mob-grief", true)) return;
        // Only Monster entities are stopped, and only at claimed blocks; other entities changing
        // blocks are left alone.
        if (!(event.getEntity() instanceof Monster)) return;
        if (claims.getClaimAt(event.getBlock().getLocation()) != null) event.setCancelled(true);
    }
}
