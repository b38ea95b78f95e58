package org.bukkit.metadata;

/** Stand-in for the Bukkit API type of the same name. */
public interface MetadataValue {
}
