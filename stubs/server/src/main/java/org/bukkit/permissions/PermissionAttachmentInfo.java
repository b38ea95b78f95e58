package org.bukkit.permissions;

/** Stand-in for the Bukkit API type of the same name. */
public class PermissionAttachmentInfo {
}
