/*
 * SetupDialog's sanitize and isValid rules for the three setup fields.
 */
package com.evrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

final class SetupDialogTest {

    @Test
    void addressesNeedAHostOrBracketedIpv6AndAPortInRange() {
        // Valid: bare hosts, IPv4 with a port, a hyphen inside a label, ports 1 and 65535 at the
        // ends of the range, and bracketed IPv6 with or without a port.
        for (String address : List.of("play.example.com", "localhost", "203.0.113.10:25565", "my-host.net:1",
                "host:65535", "[2001:db8::1]", "[::1]:25570")) {
            assertTrue(SetupDialog.isValidAddress(address), address);
        }
        // Invalid: empty, a label that starts or ends with a hyphen, an empty label, ports 0 and
        // 65536, a six-digit port, an unclosed bracket, non-hex IPv6, a space, and 256 characters.
        for (String address : List.of("", "-host.com", "host-.com", "a..b", "host:0", "host:65536",
                "host:123456", "[2001:db8::1", "[zz::1]", "play example.com", "x".repeat(256))) {
            assertFalse(SetupDialog.isValidAddress(address), address);
        }
        assertFalse(SetupDialog.isValidAddress(null));
    }

    @Test
    void discordNamesLoseTheirAtSignAndCaseUnlessLegacy() {
        // Spaces around the name and every leading '@' are removed, and the name is lower-cased.
        assertEquals("mundo", SetupDialog.sanitizeDiscord(" @@Mundo "));
        // A name with a #-tag keeps its case and inner space; only the '@' is removed.
        assertEquals("Old Name#1234", SetupDialog.sanitizeDiscord("@Old Name#1234"));
        assertEquals("", SetupDialog.sanitizeDiscord(null));

        assertTrue(SetupDialog.isValidDiscord("mundo.dev_1"));
        assertTrue(SetupDialog.isValidDiscord("Old Name#1234"));
        // Rejected: upper case, one character, 33 characters, '@' inside a tagged name, a
        // two-digit tag, and empty.
        for (String name : List.of("Mundo", "m", "a".repeat(33), "bad@name#1234", "name#12", "")) {
            assertFalse(SetupDialog.isValidDiscord(name), name);
        }
        assertFalse(SetupDialog.isValidDiscord(null));
    }

    @Test
    void serverNamesLoseFormattingAndAreCapped() {
        // The § colour code is removed, the tab becomes a space, and the newline and trailing
        // space are stripped.
        assertEquals("My Server", SetupDialog.sanitizeName("§aMy\tServer\n "));
        // Names are capped at 64 characters.
        assertEquals("a".repeat(64), SetupDialog.sanitizeName("a".repeat(70)));
        // The cut lands on a space, which the second strip removes.
        assertEquals("a".repeat(63), SetupDialog.sanitizeName("a".repeat(63) + " b"));
        assertEquals("", SetupDialog.sanitizeName(null));
    }
}
