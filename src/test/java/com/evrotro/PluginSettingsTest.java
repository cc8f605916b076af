/*
 * PluginSettings.load: how config.yml's values are trimmed, capped and floored, and what missing
 * keys become.
 */
package com.evrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

final class PluginSettingsTest {

    /**
     * Parses YAML text into an in-memory YamlConfiguration, so no test needs a file on disk.
     */
    private static PluginSettings load(String yaml) {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(yaml);
        return PluginSettings.load(config);
    }

    @Test
    void valuesAreTrimmedCappedAndNormalized() {
        // Padding, a 150-character name, a scheme, mixed case, a trailing " / " and a run of '@'
        // signs each exercise one clean-up step.
        PluginSettings settings = load("""
                server-name: "  %s  "
                server-address: " HTTPS://Play.Example.com / "
                discord-username: "  @@%s "
                auto-detect-address: true
                request-cooldown: 600
                messages:
                  sent: "<green>Sent <reference>"
                """.formatted("n".repeat(150), "d".repeat(40)));

        // Trimmed, then capped at 100 characters.
        assertEquals("n".repeat(100), settings.serverName());
        // Expected: the scheme, the spaces and the trailing slash go, while the host keeps its
        // case.
        assertEquals("Play.Example.com", settings.serverAddress());
        // Capped at 33 characters with the '@' signs, which are stripped afterwards.
        assertEquals("d".repeat(31), settings.discordUsername());
        assertTrue(settings.autoDetectAddress());
        // The cooldown is read as seconds: 600 becomes 10 minutes.
        assertEquals(Duration.ofMinutes(10), settings.requestCooldown());
        assertEquals("<green>Sent <reference>", settings.messages().sent());
        assertTrue(settings.isSetupComplete());
    }

    @Test
    void missingKeysGiveEmptyValuesAndTheCooldownFloor() {
        // A negative cooldown and no other keys: everything else falls back to empty strings or
        // false, and the cooldown is raised to MIN_COOLDOWN_SECONDS.
        PluginSettings settings = load("request-cooldown: -5");

        assertEquals("", settings.serverName());
        assertEquals("", settings.serverAddress());
        assertEquals("", settings.discordUsername());
        assertFalse(settings.autoDetectAddress());
        assertEquals(Duration.ofSeconds(PluginSettings.MIN_COOLDOWN_SECONDS), settings.requestCooldown());
        // Even with no messages section, messages() is usable and its texts are empty.
        assertEquals("", settings.messages().prefix());
        assertFalse(settings.isSetupComplete());
    }
}
