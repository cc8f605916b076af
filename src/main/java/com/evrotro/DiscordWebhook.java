/*
 * Builds a JSON support request, POSTs it to a fixed relay URI and reports the status together
 * with a scrubbed, shortened response body. send serialises the request with buildPayload before
 * the asynchronous POST. Its future completes with a Response whose body has passed through mask,
 * while transport failures complete the future exceptionally. describeError turns such a failure
 * into one line of text that is masked the same way. Instances hold only the shared HttpClient and
 * a User-Agent string.
 */
package com.evrotro;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/** Sends support requests as structured JSON to the support relay endpoint. */
final class DiscordWebhook {

    /**
     * Fixed target of every send, and also the literal that mask hides in any response text.
     */
    private static final URI ENDPOINT =
            URI.create("https://relay.example/v1/support-requests");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpClient httpClient;
    private final String userAgent;

    DiscordWebhook(HttpClient httpClient, String userAgent) {
        this.httpClient = httpClient;
        this.userAgent = userAgent;
    }

    static boolean isEndpointConfigured() {
        // Returns false only when the host contains the YOUR-SUBDOMAIN marker; the plugin logs an
        // error at startup in that case.
        return !ENDPOINT.getHost().contains("YOUR-SUBDOMAIN");
    }

    CompletableFuture<Response> send(SupportRequest request) {
        HttpRequest httpRequest = HttpRequest.newBuilder(ENDPOINT)
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .header("User-Agent", userAgent)
                .POST(HttpRequest.BodyPublishers.ofString(buildPayload(request), StandardCharsets.UTF_8))
                .build();

        // The 15-second timeout covers the whole exchange; a timeout or connection error completes
        // the future exceptionally. Non-2xx replies still complete normally as a Response.
        return httpClient.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> new Response(response.statusCode(), mask(response.body())));
    }

    record Response(int status, String body) {
        boolean successful() {
            // Integer division maps 200 to 299 onto 2, so 204 counts as successful while 302 or
            // 404 does not.
            return status / 100 == 2;
        }
    }

    private static String mask(String text) {
        if (text == null) return "";
        // Hides the relay URI and any Discord webhook URL, in any letter case, behind the same
        // marker before the text leaves this class.
        String masked = text.replace(ENDPOINT.toString(), "<support endpoint>")
                .replaceAll("(?i)https?://\\S*discord(app)?\\.com/api/webhooks/\\S*", "<support endpoint>")
                .strip();
        // Caps the result at 300 characters plus an ellipsis, so a 450-character body comes back
        // as 303 characters; null yields an empty string.
        return masked.length() > 300 ? masked.substring(0, 300) + "..." : masked;
    }

    static String describeError(Throwable error) {
        Throwable cause = error;
        // Unwraps future-wrapper layers to reach the real cause, stopping at a wrapper with no
        // cause so the loop can never land on null.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = mask(cause.getMessage());
        // Gives the simple class name followed by ": " and the masked message, or the name alone
        // when the message is null or blank.
        return cause.getClass().getSimpleName() + (message.isBlank() ? "" : ": " + message);
    }

    static String buildPayload(SupportRequest request) {
        JsonObject payload = new JsonObject();
        payload.addProperty("reference_id", request.referenceId());
        payload.addProperty("server_name", request.serverName());
        payload.addProperty("connect_address", request.address().value());
        // The enum constant name in lower case, e.g. DETECTED becomes "detected".
        payload.addProperty("connect_address_source", request.address().source().name().toLowerCase(Locale.ROOT));
        payload.addProperty("discord_username", request.discordUsername());
        payload.addProperty("requester_name", request.requesterName());
        payload.addProperty("requester_uuid", request.requesterId().toString());
        payload.addProperty("world", request.worldName());
        payload.addProperty("x", request.blockX());
        payload.addProperty("y", request.blockY());
        payload.addProperty("z", request.blockZ());
        payload.addProperty("online_players", request.onlinePlayers());
        payload.addProperty("max_players", request.maxPlayers());
        payload.addProperty("server_software", request.serverSoftware());
        payload.addProperty("description", request.description());
        payload.addProperty("plugin_version", request.pluginVersion());
        return GSON.toJson(payload);
    }
}
