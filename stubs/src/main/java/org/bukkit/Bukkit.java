/*
 * Stand-in for Bukkit's static access to the running server; every call goes to the Server that the
 * stand-in server registers with setServer.
 */
package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {}

    /** Unlike Bukkit's, a later server replaces the earlier one, so that tests can start several. */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static int getPort() {
        return server.getPort();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static int getMaxPlayers() {
        return server.getMaxPlayers();
    }

    public static String getName() {
        return server.getName();
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static Component motd() {
        return server.motd();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }
}
