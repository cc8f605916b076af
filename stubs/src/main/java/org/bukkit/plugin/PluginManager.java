/*
 * Stand-in for Bukkit's PluginManager: disabling a plugin.
 */
package org.bukkit.plugin;

public interface PluginManager {

    void disablePlugin(Plugin plugin);
}
