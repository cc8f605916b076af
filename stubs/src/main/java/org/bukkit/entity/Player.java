/*
 * Stand-in for Bukkit's Player: a command sender in the world. Dialogs reach it through Audience's
 * showDialog.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    UUID getUniqueId();

    Location getLocation();

    boolean isOnline();
}
