/*
 * Stand-in for Bukkit's BukkitTask: a queued task; the plugin keeps none.
 */
package org.bukkit.scheduler;

public interface BukkitTask {
}
