/*
 * Stand-in for Bukkit's Server: the members that Bukkit's static calls and the plugin reach.
 */
package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    int getPort();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    String getName();

    String getVersion();

    Component motd();

    boolean isPrimaryThread();

    PluginManager getPluginManager();
}
