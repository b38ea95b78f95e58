package org.bukkit.block.data.type;

/** Stand-in for the Bukkit API type of the same name. */
public interface Switch extends org.bukkit.block.data.Directional, org.bukkit.block.data.Powerable {
}
