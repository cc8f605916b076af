/*
 * Stand-in for Bukkit's BukkitScheduler: runTask queues a task onto the server's main thread.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);
}
