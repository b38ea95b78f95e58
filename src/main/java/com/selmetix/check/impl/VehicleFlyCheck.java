/*
 * Checks a riding player's moves against limits for the vehicle kind: boats have their own rise
 * and horizontal limits and every other vehicle shares the entity limits. A rise flags only while
 * the vehicle is off the ground and returns after its setback, a horizontal excess flags and sets
 * back without returning, and horses get an extra flag-only jump check.
 */
package com.selmetix.check.impl;

import com.selmetix.SelmeTix;
import com.selmetix.check.Check;
import com.selmetix.data.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

public final class VehicleFlyCheck extends Check {

    public VehicleFlyCheck(SelmeTix plugin) {
        super(plugin, "VehicleFly", "vehiclefly");
    }

    public void handle(Player player, PlayerData data, PlayerMoveEvent event) {
        if (!shouldCheck(player, data) || !player.isInsideVehicle()) return;
        Entity vehicle = player.getVehicle();
        if (vehicle == null) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        double dy = to.getY() - from.getY();
        double h = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        boolean boat = vehicle instanceof Boat;
        boolean horse = vehicle instanceof Horse;

        double maxH = boat ? cfg("max-boat-horizontal", 0.9) : cfg("max-entity-horizontal", 0.7);
        double maxUp = boat ? cfg("max-boat-up", 0.35) : cfg("max-entity-up", 0.55);

        if (dy > maxUp && !vehicle.isOnGround()) {
            flag(player, data, (boat ? "boat" : "entity") + "-fly dy=" + String.format("%.3f", dy));
            setBack(player, vehicle, event, from, to);
            return;
        }
        if (h > maxH) {
            flag(player, data, (boat ? "boat" : "entity") + "-speed h=" + String.format("%.3f", h));
            setBack(player, vehicle, event, from, to);
        }
        // A rise above maxUp with the vehicle off the ground has already returned, so this fires
        // only while the vehicle is on the ground; with the default 0.55 the threshold is 0.75.
        if (horse && dy > maxUp + 0.2) {
            flag(player, data, "horse-jump dy=" + String.format("%.3f", dy));
        }
    }

    /**
     * Moves the player and the vehicle back by this move. A vehicle that carries passengers is not
     * teleported, so the rider gets off for the teleport and back on after it.
     */
    private static void setBack(Player player, Entity vehicle, PlayerMoveEvent event, Location from, Location to) {
        event.setTo(from);
        // The vehicle is moved back by the rider's displacement, so a move of +0.5 in x puts the
        // vehicle 0.5 behind where it now stands.
        Location back = vehicle.getLocation().subtract(to.toVector().subtract(from.toVector()));
        vehicle.eject();
        vehicle.teleport(back);
        vehicle.addPassenger(player);
    }
}
