package org.bukkit.attribute;

/** Stand-in for the Bukkit API type of the same name. */
public class AttributeInstance {
}
