/*
 * Stand-in for Bukkit's JavaPluginLoader: creates a plugin's main class in a class loader of its own
 * and enables or disables it. Its log lines go to the server's output under the plugin's name.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

public final class JavaPluginLoader {

    private JavaPluginLoader() {}

    /** Loads the plugin in jar, whose plugin.yml reads as description. */
    public static JavaPlugin loadPlugin(File jar, Map<?, ?> description, Server server, PrintStream out)
            throws Exception {
        URLClassLoader classLoader = new URLClassLoader(new URL[]{jar.toURI().toURL()},
                JavaPluginLoader.class.getClassLoader());
        JavaPlugin plugin = classLoader.loadClass(String.valueOf(description.get("main")))
                .asSubclass(JavaPlugin.class).getConstructor().newInstance();
        String name = String.valueOf(description.get("name"));
        String version = String.valueOf(description.get("version"));
        plugin.server = server;
        plugin.meta = () -> version;
        plugin.dataFolder = new File(jar.getParentFile(), name);
        plugin.classLoader = classLoader;
        plugin.logger = Logger.getAnonymousLogger();
        plugin.logger.setUseParentHandlers(false);
        plugin.logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        if (description.get("commands") instanceof Map<?, ?> commands) {
            for (Object command : commands.keySet()) {
                plugin.commands.put(String.valueOf(command), new PluginCommand());
            }
        }
        return plugin;
    }

    /** As in Bukkit, the plugin counts as enabled from the moment onEnable starts. */
    public static void enablePlugin(JavaPlugin plugin) {
        if (!plugin.enabled) {
            plugin.enabled = true;
            plugin.onEnable();
        }
    }

    public static void disablePlugin(JavaPlugin plugin) {
        if (plugin.enabled) {
            plugin.enabled = false;
            plugin.onDisable();
        }
    }
}
