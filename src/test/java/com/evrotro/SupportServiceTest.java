/*
 * SupportService's text rules: how a description is cleaned and how a cooldown is written.
 */
package com.evrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;

import org.junit.jupiter.api.Test;

final class SupportServiceTest {

    @Test
    void descriptionsAreNormalizedThenCapped() {
        assertEquals("a\n\nb", SupportService.sanitizeDescription("a\r\n\r\n\r\nb"));
        assertEquals("a\nb\tc", SupportService.sanitizeDescription("  a\rb\tc\u0007 "));
        assertEquals("x".repeat(500), SupportService.sanitizeDescription(" " + "x".repeat(620)));
        assertEquals("", SupportService.sanitizeDescription(null));
    }

    @Test
    void durationsRoundUpToWholeSeconds() {
        assertEquals("1s", SupportService.formatDuration(Duration.ZERO));
        assertEquals("59s", SupportService.formatDuration(Duration.ofMillis(58_001)));
        assertEquals("1m 2s", SupportService.formatDuration(Duration.ofMillis(61_200)));
        assertEquals("2m", SupportService.formatDuration(Duration.ofMinutes(2)));
    }
}
