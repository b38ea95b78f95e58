// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.entity;

/** Stand-in for the Bukkit API type of the same name; each constant knows its stand-in class and size. */
public enum EntityType {
    PLAYER(Player.class, 0.6, 1.8), ZOMBIE(Monster.class, 0.6, 1.95), SKELETON(Monster.class, 0.6, 1.99),
    STRAY(Monster.class, 0.6, 1.99), WITHER_SKELETON(Monster.class, 0.7, 2.4), SPIDER(Monster.class, 1.4, 0.9),
    BLAZE(Monster.class, 0.6, 1.8), CHICKEN(Mob.class, 0.4, 0.7), WOLF(Wolf.class, 0.6, 0.85), HORSE(Horse.class, 1.4, 1.6),
    ARMOR_STAND(ArmorStand.class, 0.5, 1.975), ITEM(Item.class, 0.25, 0.25), SNOWBALL(Snowball.class, 0.25, 0.25),
    SMALL_FIREBALL(SmallFireball.class, 0.3125, 0.3125), BOAT(Boat.class, 1.375, 0.5625),
    CREEPER(Creeper.class, 0.6, 1.7), WITHER(Wither.class, 0.9, 3.5), WITHER_SKULL(WitherSkull.class, 0.3125, 0.3125), TNT(TNTPrimed.class, 0.98, 0.98);

    private final Class<? extends Entity> entityClass;
    final double width, height;

    EntityType(Class<? extends Entity> cls, double width, double height) {
        this.entityClass = cls;
        this.width = width;
        this.height = height;
    }

    /** The stand-in class; every one has a public (EntityType, Location) constructor, except Player. */
    public Class<? extends Entity> getEntityClass() { return entityClass; }
}
