/*
 * Detects walking on water or lava across consecutive moves, using a per-player buffer in
 * PlayerData. handle resets the buffer to 0 on any move that cannot be liquid walking: exempt, in
 * liquid, wearing frost walker boots, with solid support or a client on-ground claim, not on a
 * liquid surface, dropping more than 0.04, or with no liquid under the feet. A nearly level move
 * raises the buffer by 1, and any other move lowers it by 2. Reaching the threshold flags, halves
 * the buffer and sets the player back.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;
import com.selmetix.util.PlayerUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;

public final class JesusCheck extends Check {

    public JesusCheck(SelmeTix plugin) {
        super(plugin, "Jesus", "jesus");
    }

    public void handle(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!shouldCheck(player, data) || PlayerUtil.isExemptMovement(player)) {
            data.setJesusBuffer(0);
            return;
        }
        if (player.isSwimming() || player.isInWater() || player.isInLava() || hasFrostWalker(player)) {
            data.setJesusBuffer(0);
            return;
        }
        if (PlayerUtil.hasSolidSupport(player) || player.isOnGround()) {
            data.setJesusBuffer(0);
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        if (!PlayerUtil.standingOnWaterSurface(player)) {
            data.setJesusBuffer(0);
            return;
        }
        double dy = to.getY() - from.getY();
        double horizontal = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        // A drop of more than 0.04 in one move is treated as sinking or falling rather than
        // walking on the surface.
        if (dy < -0.04) {
            data.setJesusBuffer(0);
            return;
        }
        // The block 0.2 below the target position must be water or lava; its name also goes into
        // the flag text.
        Material feet = to.clone().subtract(0, 0.2, 0).getBlock().getType();
        if (feet != Material.WATER && feet != Material.LAVA) {
            data.setJesusBuffer(0);
            return;
        }
        // A move is level when |dy| ≤ 0.03 and it either moves more than 0.02 sideways or hardly
        // moves vertically. For example, dy 0.01 with a 0.1 step adds 1, while dy 0.02 with a 0.01
        // step subtracts 2.
        boolean floatingOnSurface =
            Math.abs(dy) <= 0.03 && (horizontal > 0.02 || Math.abs(dy) < 0.001);
        if (floatingOnSurface) {
            data.setJesusBuffer(data.getJesusBuffer() + 1);
        } else {
            data.setJesusBuffer(Math.max(0, data.getJesusBuffer() - 2));
        }
        // The threshold is never below 8 and defaults to 14. After a flag the buffer drops to
        // threshold/2, 7 by default, so 7 more level moves flag again.
        int threshold = Math.max(8, cfgInt("buffer", 14));
        if (data.getJesusBuffer() < threshold) {
            return;
        }
        flag(player, data, "liquid-walk " + feet.name() + " buf=" + data.getJesusBuffer());
        data.setJesusBuffer(threshold / 2);
        // Moving the player back to the previous position, then applying the punishment setback.
        event.setTo(from);
        plugin.getPunishmentManager().setback(player, data);
    }

    private static boolean hasFrostWalker(Player player) {
        ItemStack boots = player.getInventory().getBoots();
        // Without boots there is no enchantment to test.
        if (boots == null) {
            return false;
        }
        return boots.containsEnchantment(Enchantment.FROST_WALKER);
    }
}
