// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/** Stand-in for the Bukkit API type of the same name: health, attributes, potion effects, equipment, damage and death. */
public class LivingEntity extends Entity implements ProjectileSource {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final EntityEquipment equipment = new EntityEquipment();
    private double health;
    boolean dead;
    private boolean collidable = true, removeWhenFarAway = true;
    private Player killer;

    public LivingEntity(EntityType type, Location loc) {
        this(type, loc, UUID.randomUUID());
    }

    LivingEntity(EntityType type, Location loc, UUID id) {
        super(type, loc, id);
        for (Attribute a : Attribute.values()) attributes.put(a, new AttributeInstance(a.defaultValue));
        health = getMaxHealth();
    }

    public AttributeInstance getAttribute(Attribute a) { return attributes.get(a); }

    public double getMaxHealth() { return attributes.get(Attribute.MAX_HEALTH).getValue(); }
    public double getHealth() { return Math.min(health, getMaxHealth()); }

    public void setHealth(double h) {
        if (h < 0 || h > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", but was " + h);
        health = h;
        if (h <= 0 && !dead) die();
    }

    public void damage(double amount) {
        damage(amount, new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount), null);
    }

    /** Stand-in runtime: the damage of a fall, as the server deals it on landing. */
    public void fallDamage(double amount) {
        damage(amount, new EntityDamageEvent(this, EntityDamageEvent.DamageCause.FALL, amount), null);
    }

    public void damage(double amount, Entity source) {
        if (source == null) { damage(amount); return; }
        damage(amount, source, false);
    }

    /** Stand-in runtime: a melee hit by source, with the damage event's critical flag as given. */
    public void damage(double amount, Entity source, boolean critical) {
        damage(amount, new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount, critical), source);
    }

    private void damage(double amount, EntityDamageEvent event, Entity source) {
        if (dead || !isValid() || isInvulnerable() || !canTakeDamage()) return;
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        setLastDamageCause(event);
        if (source instanceof Player p) killer = p;
        else if (source instanceof Projectile pr && pr.getShooter() instanceof Player p) killer = p;
        // The event's damage is taken from health in full in this stub. Bukkit first reduces it by
        // armour, resistance and absorption, and ignores repeated hits during the no-damage ticks.
        health = Math.max(0, getHealth() - event.getDamage());
        if (health <= 0) die();
    }

    boolean canTakeDamage() { return true; }

    /** Dies: fires the death event, drops what it lists and leaves the world. */
    void die() {
        dead = true;
        List<ItemStack> drops = equipment.dropsOnDeath();
        EntityDeathEvent e = new EntityDeathEvent(this, drops, 0);
        Bukkit.getPluginManager().callEvent(e);
        for (ItemStack it : e.getDrops()) if (it != null && getWorld() != null) getWorld().dropItemNaturally(getLocation(), it);
        remove();
    }

    void revive() {
        dead = false;
        killer = null;
        health = getMaxHealth();
        effects.clear();
        setFireTicks(0);
        setFallDistance(0);
    }

    @Override public boolean isDead() { return dead || super.isDead(); }
    @Override public boolean isValid() { return !dead && super.isValid(); }
    public Player getKiller() { return killer; }

    public Location getEyeLocation() {
        Location l = getLocation();
        l.setY(l.getY() + getEyeHeight());
        return l;
    }

    public double getEyeHeight() { return getHeight() * 0.85; }

    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        double yaw = Math.toRadians(eye.getYaw()), pitch = Math.toRadians(eye.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block b = getWorld().getBlockAt((int) Math.floor(eye.getX() + dx * d), (int) Math.floor(eye.getY() + dy * d), (int) Math.floor(eye.getZ() + dz * d));
            // Any block that is not air stops the walk here, water and lava included; Bukkit's
            // getTargetBlockExact(int) passes through fluids.
            if (!b.getType().isAir()) return b;
        }
        return null;
    }

    public boolean isInWater() { return blockHere() == Material.WATER; }
    public boolean isInLava() { return blockHere() == Material.LAVA; }

    private Material blockHere() {
        Location l = getLocation();
        return getWorld().getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()).getType();
    }

    /**
     * All three always give false in this stub, whatever the entity does; on a server they follow
     * the entity's movement state.
     */
    public boolean isSwimming() { return false; }
    public boolean isGliding() { return false; }
    public boolean isRiptiding() { return false; }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    public EntityEquipment getEquipment() { return equipment; }
    public void setCollidable(boolean b) { collidable = b; }
    public void setRemoveWhenFarAway(boolean b) { removeWhenFarAway = b; }
}
