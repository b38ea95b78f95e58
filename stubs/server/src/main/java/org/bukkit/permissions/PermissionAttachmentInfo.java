package org.bukkit.permissions;

/** Stand-in for the Bukkit API type of the same name: one effective permission node and its value. */
public class PermissionAttachmentInfo {
    private final String permission;
    private final PermissionAttachment attachment;
    private final boolean value;

    public PermissionAttachmentInfo(String permission, PermissionAttachment attachment, boolean value) {
        this.permission = permission;
        this.attachment = attachment;
        this.value = value;
    }

    public String getPermission() { return permission; }
    public PermissionAttachment getAttachment() { return attachment; }
    public boolean getValue() { return value; }
}
