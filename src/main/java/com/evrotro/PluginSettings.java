/*
 * Immutable snapshot of config.yml. load reads each key once, trims and caps the strings, strips
 * leading '@' signs from the Discord name and raises the cooldown to a minimum, so later code can
 * use the values without further checks. Missing strings become empty strings rather than null.
 */
package com.evrotro;

import java.time.Duration;

import org.bukkit.configuration.file.FileConfiguration;

public record PluginSettings(
        String serverName,
        String serverAddress,
        String discordUsername,
        boolean autoDetectAddress,
        Duration requestCooldown,
        Messages messages
) {

    /**
     * Floor for request-cooldown; a value below 60, including 0 or a negative one, becomes 60
     * seconds.
     */
    static final long MIN_COOLDOWN_SECONDS = 60;
    private static final int MAX_NAME_LENGTH = 100;
    private static final int MAX_ADDRESS_LENGTH = 255;

    static PluginSettings load(FileConfiguration config) {
        String name = clean(config.getString("server-name"), MAX_NAME_LENGTH);
        String address = normalizeAddress(config.getString("server-address"));
        // Capped at 33 characters before the run of leading '@' signs is removed, so "  @@mundo "
        // becomes "mundo".
        String discord = clean(config.getString("discord-username"), 33)
                .replaceFirst("^@+", "");
        boolean autoDetect = config.getBoolean("auto-detect-address");
        long cooldownSeconds = Math.max(MIN_COOLDOWN_SECONDS, config.getLong("request-cooldown"));

        Messages messages = new Messages(
                text(config, "messages.prefix"),
                text(config, "messages.no-permission"),
                text(config, "messages.players-only"),
                text(config, "messages.cooldown"),
                text(config, "messages.sending"),
                text(config, "messages.sent"),
                text(config, "messages.failed"),
                text(config, "messages.reloaded"),
                text(config, "messages.setup-saved")
        );

        return new PluginSettings(
                name,
                address,
                discord,
                autoDetect,
                Duration.ofSeconds(cooldownSeconds),
                messages
        );
    }

    /** {@code true} once the administrator has entered the server name, address and Discord username. */
    boolean isSetupComplete() {
        // Any empty field counts as incomplete; reloadSettings logs a warning in that case.
        return !serverName.isEmpty() && !serverAddress.isEmpty() && !discordUsername.isEmpty();
    }

    private static String text(FileConfiguration config, String path) {
        String value = config.getString(path);
        // A missing message key becomes an empty string.
        return value == null ? "" : value;
    }

    private static String clean(String value, int maxLength) {
        if (value == null) return "";
        String trimmed = value.strip();
        // Surrounding whitespace is stripped before the length cap is applied.
        return trimmed.length() > maxLength ? trimmed.substring(0, maxLength) : trimmed;
    }

    static String normalizeAddress(String value) {
        String address = clean(value, MAX_ADDRESS_LENGTH)
                .replaceFirst("(?i)^[a-z]+://", "")
                .replaceAll("\\s+", "");
        if (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        return address;
    }

    public record Messages(
            String prefix,
            String noPermission,
            String playersOnly,
            String cooldown,
            String sending,
            String sent,
            String failed,
            String reloaded,
            String setupSaved
    ) {}
}
