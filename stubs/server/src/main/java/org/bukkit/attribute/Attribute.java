// Stand-in for the Bukkit API (stubs/, not the real library): only the members the plug-in calls.
package org.bukkit.attribute;

/** Stand-in for the Bukkit API type of the same name (modern names), with each attribute's default base value. */
public enum Attribute {
    MAX_HEALTH(20), MOVEMENT_SPEED(0.7), ATTACK_DAMAGE(2);

    /**
     * Stub-only field; Bukkit's Attribute has none and gives defaults through
     * AttributeInstance.getDefaultValue.
     */
    public final double defaultValue;

    Attribute(double def) { defaultValue = def; }
}
