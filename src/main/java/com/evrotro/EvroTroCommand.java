/*
 * Handles the /evrotro command and its tab completion, sending every reply as MiniMessage text
 * through SupportService.message. A bare command opens the request dialog for permitted players.
 * The setup, info and reload subcommands need the admin permission: setup opens the setup dialog,
 * info reports the current configuration and reload rereads config.yml. The info reply is
 * assembled after an asynchronous address lookup and then handed back to the server's main thread.
 */
package com.evrotro;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

final class EvroTroCommand implements CommandExecutor, TabCompleter {

    /**
     * Also serves as the tab-completion list; any other first argument gets the usage text.
     */
    private static final List<String> ADMIN_SUBCOMMANDS = List.of("setup", "info", "reload");

    private final EvroTroPlugin plugin;
    private final SupportService supportService;
    private final ServerAddressResolver addressResolver;

    EvroTroCommand(
            EvroTroPlugin plugin,
            SupportService supportService,
            ServerAddressResolver addressResolver
    ) {
        this.plugin = plugin;
        this.supportService = supportService;
        this.addressResolver = addressResolver;
    }

    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            @NotNull String[] args
    ) {
        // With no arguments, the use permission is checked for players only; console senders get
        // the players-only message instead.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                if (!player.hasPermission(EvroTroPlugin.PERMISSION_USE)) {
                    supportService.message(player, plugin.settings().messages().noPermission());
                    return true;
                }
                supportService.openRequestDialog(player);
                return true;
            }
            supportService.message(sender, plugin.settings().messages().playersOnly());
            return true;
        }

        String subcommand = args[0].toLowerCase(Locale.ROOT);
        // Unknown words get the usage text before any permission check, so a non-admin who
        // mistypes sees usage rather than a denial.
        if (!ADMIN_SUBCOMMANDS.contains(subcommand)) {
            sendUsage(sender);
            return true;
        }

        if (!sender.hasPermission(EvroTroPlugin.PERMISSION_ADMIN)) {
            supportService.message(sender, plugin.settings().messages().noPermission());
            return true;
        }

        switch (subcommand) {
            case "setup" -> {
                if (sender instanceof Player player) {
                    supportService.openSetupDialog(player, false);
                } else {
                    supportService.message(sender, Palette.MM_ERROR + "Run this in-game, or set server-name and server-address in config.yml.");
                }
            }
            case "reload" -> {
                // Rereads config.yml and may start a fresh public-IP detection; the confirmation
                // text is then read from the new settings.
                plugin.reloadSettings();
                supportService.message(sender, plugin.settings().messages().reloaded());
            }
            case "info" -> sendInfo(sender);
            default -> sendUsage(sender);
        }
        return true;
    }

    private void sendInfo(CommandSender sender) {
        // Gather everything UI-bearing on the main thread; only the address probe needs the async
        // continuation (it may issue an HTTP request on a cold detection cache).
        PluginSettings settings = plugin.settings();
        String serverName = supportService.serverName();
        // Formats the cooldown already raised by PluginSettings.load to at least 60 seconds.
        String cooldown = SupportService.formatDuration(settings.requestCooldown());

        // Port 25565 or a non-positive port leaves a detected address without a ":port" suffix.
        // While detection is pending, this continuation runs off the main thread.
        addressResolver.resolve(settings, Bukkit.getPort()).thenAccept(address -> {
            if (!plugin.isEnabled()) return; // The plugin has been disabled meanwhile
            // Bukkit's scheduler rejects tasks from a disabled plugin, hence the check above; this
            // hop puts the messages back on the main thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The switch covers all three Source values, so it needs no default branch.
                String addressDisplay = switch (address.source()) {
                    case CONFIGURED -> Palette.MM_STRONG + "<address> " + Palette.MM_MUTED + "(configured)";
                    case DETECTED -> Palette.MM_STRONG + "<address> " + Palette.MM_MUTED + "(auto-detected, run /evrotro setup to set it)";
                    case UNAVAILABLE -> Palette.MM_ERROR + "not configured, run /evrotro setup";
                };
                supportService.message(sender, Palette.MM_TEXT + "Server name: " + Palette.MM_STRONG + "<name>",
                        Placeholder.unparsed("name", serverName));
                supportService.message(sender, Palette.MM_TEXT + "Connect address: " + addressDisplay,
                        Placeholder.unparsed("address", address.value()));
                supportService.message(sender, Palette.MM_TEXT + "Discord: " + Palette.MM_STRONG + "<discord>",
                        Placeholder.unparsed("discord",
                                settings.discordUsername().isEmpty() ? "not set" : "@" + settings.discordUsername()));
                supportService.message(sender, Palette.MM_TEXT + "Request cooldown: " + Palette.MM_STRONG + "<cooldown>",
                        Placeholder.unparsed("cooldown", cooldown));
            });
        });
    }

    private void sendUsage(CommandSender sender) {
        supportService.message(sender, Palette.MM_TEXT + "Usage: " + Palette.MM_STRONG + "/evrotro "
                + Palette.MM_TEXT + "- request technical support");
        // The admin line is shown only to senders who may use those subcommands.
        if (sender.hasPermission(EvroTroPlugin.PERMISSION_ADMIN)) {
            supportService.message(sender,
                    Palette.MM_TEXT + "Admin: " + Palette.MM_STRONG + "/evrotro setup " + Palette.MM_MUTED + "| "
                            + Palette.MM_STRONG + "/evrotro info " + Palette.MM_MUTED + "| " + Palette.MM_STRONG + "/evrotro reload");
        }
    }

    @Override
    public List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            @NotNull String[] args
    ) {
        // Completes only the first argument and only for admins. For example, "Re" lowercases to
        // "re" and yields [reload], while an empty argument yields all three.
        if (args.length == 1 && sender.hasPermission(EvroTroPlugin.PERMISSION_ADMIN)) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return ADMIN_SUBCOMMANDS.stream().filter(sub -> sub.startsWith(prefix)).toList();
        }
        return List.of();
    }
}
