package org.bukkit.command;

/** Stand-in for the Bukkit API type of the same name. */
public abstract class Command {
}
