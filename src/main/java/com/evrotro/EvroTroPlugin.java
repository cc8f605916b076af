/*
 * Plugin entry point that wires one shared HttpClient into the address resolver and the support
 * service, loads settings from config.yml and registers the command. onEnable must build the
 * resolver before the first reloadSettings, because a reload may start public-IP detection through
 * it. Each reload replaces the PluginSettings snapshot as a whole, and the other classes read it
 * through settings().
 */
package com.evrotro;

import java.net.http.HttpClient;
import java.time.Duration;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/** Lightweight Paper plugin that opens a native dialog and sends support requests. */
public final class EvroTroPlugin extends JavaPlugin {

    /**
     * Checked by EvroTroCommand: use for the request dialog, admin for setup, info and reload.
     */
    public static final String PERMISSION_USE = "evrotro.use";
    public static final String PERMISSION_ADMIN = "evrotro.admin";

    private HttpClient httpClient;
    private ServerAddressResolver addressResolver;
    private SupportService supportService;
    /**
     * Volatile, so a snapshot swapped in by a reload is seen at once by any thread that reads it.
     */
    private volatile PluginSettings settings;

    @Override
    public void onEnable() {
        // Checked first, so a server without native dialogs stops here before any client or
        // command is created.
        if (!isDialogApiAvailable()) {
            getLogger().severe("Help Me Mundo requires Paper 1.21.11 (native dialog support). Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Redirects are never followed, so a 3xx answer from the relay or the public-IP service is
        // reported as that status instead of being chased.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        this.addressResolver = new ServerAddressResolver(this, httpClient);
        this.supportService = new SupportService(
                this,
                new DiscordWebhook(httpClient, userAgent()),
                addressResolver
        );

        // Writes the bundled config.yml only when none exists, so the load below has a file to
        // read.
        saveDefaultConfig();
        reloadSettings();

        if (!DiscordWebhook.isEndpointConfigured()) {
            getLogger().severe(
                    "This build of Help Me Mundo has no support relay configured, so support requests cannot be delivered. "
                            + "Please install an official release."
            );
        }

        PluginCommand command = getCommand("evrotro");
        // Null means plugin.yml declares no such command.
        if (command == null) {
            getLogger().severe("The /evrotro command is missing from plugin.yml. Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        EvroTroCommand executor = new EvroTroCommand(this, supportService, addressResolver);
        command.setExecutor(executor);
        command.setTabCompleter(executor);

        getLogger().info("Help Me Mundo v" + getPluginMeta().getVersion() + " enabled. Use /evrotro to request support.");
    }

    @Override
    public void onDisable() {
        if (httpClient != null) {
            // Null when enabling stopped early; shutdownNow also abandons requests still in
            // flight.
            httpClient.shutdownNow();
        }
    }

    public void reloadSettings() {
        reloadConfig();
        this.settings = PluginSettings.load(getConfig());
        if (!settings.isSetupComplete()) {
            getLogger().warning("Setup is not complete: run /evrotro in-game as an administrator"
                    + " to enter the server name, address and Discord username.");
        }
        // Only detect the public address when the administrator has not provided one.
        if (settings.serverAddress().isEmpty() && settings.autoDetectAddress()) {
            // Clears the cached IP first, so an address detected before the reload is not reused.
            addressResolver.refreshPublicIp();
        }
    }

    void saveServerIdentity(String serverName, String serverAddress, String discordUsername) {
        // Values are written as given; the reload below passes them through PluginSettings.load,
        // which trims, caps and normalises them.
        getConfig().set("server-name", serverName);
        getConfig().set("server-address", serverAddress);
        getConfig().set("discord-username", discordUsername);
        saveConfig();
        reloadSettings();
    }

    public PluginSettings settings() {
        return settings;
    }

    String userAgent() {
        // Sent as the User-Agent on both relay and public-IP requests.
        return "EvroTro/" + getPluginMeta().getVersion() + " (Paper plugin)";
    }

    private static boolean isDialogApiAvailable() {
        try {
            // Probes for the dialog API class by name; a missing class means the server lacks
            // native dialogs.
            Class.forName("io.papermc.paper.dialog.Dialog");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
