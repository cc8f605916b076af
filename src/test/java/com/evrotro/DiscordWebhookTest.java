/*
 * DiscordWebhook: the JSON it sends, how it masks and unwraps errors, and which statuses count as
 * delivered.
 */
package com.evrotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

/**
 * Calls DiscordWebhook's static helpers and its Response record directly, so each case checks one
 * rule without sending anything.
 */
final class DiscordWebhookTest {

    @Test
    void payloadCarriesTheRequestAsJson() {
        UUID id = UUID.randomUUID();
        // The description mixes tags, a newline and quotes, so the test can check that JSON
        // escapes them while the tags stay as typed. z is negative to show that signed coordinates
        // survive.
        SupportRequest request = new SupportRequest("00A3FF", "Realm", new ServerAddressResolver.ResolvedAddress(
                "play.example.com:25570", ServerAddressResolver.Source.DETECTED), "mundo", "Steve", id, "world_nether",
                12, 64, -7, 3, 20, "Paper 1.21.11", "Portal <b>crash</b>\n\"again\"", "1.0.0", Instant.now());

        String payload = DiscordWebhook.buildPayload(request);
        JsonObject json = JsonParser.parseString(payload).getAsJsonObject();

        // 16 keys, the same set ServerJobsTest lists, so the Instant passed last is not among the
        // JSON fields.
        assertEquals(16, json.size());
        assertEquals("00A3FF", json.get("reference_id").getAsString());
        assertEquals("play.example.com:25570", json.get("connect_address").getAsString());
        // The address source goes out lower-cased: DETECTED becomes "detected".
        assertEquals("detected", json.get("connect_address_source").getAsString());
        assertEquals(id.toString(), json.get("requester_uuid").getAsString());
        assertEquals(-7, json.get("z").getAsInt());
        // The parsed value equals the input, so the newline and the quotes round-trip through JSON
        // escaping.
        assertEquals("Portal <b>crash</b>\n\"again\"", json.get("description").getAsString());
        // HTML escaping is off, so the text goes out as typed.
        assertTrue(payload.contains("<b>crash</b>"));
    }

    @Test
    void errorsAreUnwrappedAndMasked() {
        // Expected: the CompletionException wrapper is dropped and the cause's simple class name
        // leads. Both URLs, one of them with an upper-case host, become the same placeholder.
        assertEquals("IOException: POST <support endpoint> failed, see <support endpoint>",
                DiscordWebhook.describeError(new CompletionException(new IOException(
                        "POST https://relay.example/v1/support-requests failed, see https://DISCORD.com/api/webhooks/1/x"))));
        // Unwrapping passes through nested wrappers of both kinds, and a cause with no message
        // shows as its bare class name.
        assertEquals("ConnectException",
                DiscordWebhook.describeError(new ExecutionException(new CompletionException(new ConnectException()))));
        // A wrapper with no cause is kept, and its own message is shown.
        assertEquals("CompletionException: boom", DiscordWebhook.describeError(new CompletionException("boom", null)));
        // Longer messages are cut to 300 characters plus "...": 450 x's become 300 x's followed by
        // the ellipsis.
        assertEquals("IOException: " + "x".repeat(300) + "...", DiscordWebhook.describeError(new IOException("x".repeat(450))));
    }

    @Test
    void only2xxCountsAsDelivered() {
        // Checks both ends of the 200–299 range: 199 and 302 fail, while 200 and 299 pass. The
        // body string plays no part.
        assertTrue(new DiscordWebhook.Response(200, "").successful());
        assertTrue(new DiscordWebhook.Response(204, "").successful());
        assertTrue(new DiscordWebhook.Response(299, "").successful());
        assertFalse(new DiscordWebhook.Response(199, "").successful());
        assertFalse(new DiscordWebhook.Response(302, "").successful());
        assertFalse(new DiscordWebhook.Response(500, "").successful());
    }
}
