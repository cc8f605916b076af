/*
 * Works out the connect address shown to admins and put into support payloads. A configured
 * address wins; otherwise, when auto-detection is on, the public IPv4 address reported by a lookup
 * service is used, with a port suffix added. A successful lookup is cached in a volatile field
 * written from HTTP client threads, so later resolves complete at once, and refreshPublicIp clears
 * the cache and starts a new lookup. Lookup failures are logged and become an UNAVAILABLE result,
 * never a failed future.
 */
package com.evrotro;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

final class ServerAddressResolver {

    private static final URI PUBLIC_IP_ENDPOINT = URI.create("https://api.ipify.org");
    /**
     * Accepts four dot-separated octets of 0 to 255; an octet such as 256, or an IPv6 reply,
     * fails.
     */
    private static final Pattern IPV4 = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}$"
    );
    private static final int DEFAULT_MINECRAFT_PORT = 25565;

    private final EvroTroPlugin plugin;
    private final HttpClient httpClient;
    private volatile String cachedPublicIp;

    ServerAddressResolver(EvroTroPlugin plugin, HttpClient httpClient) {
        this.plugin = plugin;
        this.httpClient = httpClient;
    }

    String cachedDetectedAddress(int port) {
        String ip = cachedPublicIp;
        // Null when no detection has succeeded since startup or the last refresh.
        return ip == null ? null : withPort(ip, port);
    }

    void refreshPublicIp() {
        cachedPublicIp = null;
        // The returned future is discarded; only the cache write inside detectPublicIp matters.
        detectPublicIp();
    }

    CompletableFuture<ResolvedAddress> resolve(PluginSettings settings, int port) {
        if (!settings.serverAddress().isEmpty()) {
            return CompletableFuture.completedFuture(
                    new ResolvedAddress(settings.serverAddress(), Source.CONFIGURED));
        }
        if (!settings.autoDetectAddress()) {
            return CompletableFuture.completedFuture(ResolvedAddress.UNAVAILABLE);
        }
        // Reuse the cached public IP when one has already been detected.
        String ip = cachedPublicIp;
        // Concurrent calls made while the cache is empty each start their own lookup.
        CompletableFuture<Optional<String>> lookup = ip != null
                ? CompletableFuture.completedFuture(Optional.of(ip))
                : detectPublicIp();
        return lookup.thenApply(result -> result
                .map(value -> new ResolvedAddress(withPort(value, port), Source.DETECTED))
                .orElse(ResolvedAddress.UNAVAILABLE));
    }

    private CompletableFuture<Optional<String>> detectPublicIp() {
        HttpRequest request = HttpRequest.newBuilder(PUBLIC_IP_ENDPOINT)
                .timeout(Duration.ofSeconds(5))
                .header("User-Agent", plugin.userAgent())
                .GET()
                .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    String body = response.body() == null ? "" : response.body().strip();
                    // Only a 200 response whose trimmed body is a dotted IPv4 address is cached;
                    // anything else is logged with its status and yields empty.
                    if (response.statusCode() == 200 && IPV4.matcher(body).matches()) {
                        cachedPublicIp = body;
                        return Optional.<String>of(body);
                    }
                    plugin.getLogger().warning("Could not detect the public IP address (HTTP " + response.statusCode() + ").");
                    return Optional.<String>empty();
                })
                .exceptionally(error -> {
                    plugin.getLogger().warning("Could not detect the public IP address: " + error.getMessage());
                    return Optional.empty();
                });
    }

    private static String withPort(String host, int port) {
        // Omits the default port and non-positive ports: 25565 gives "host", while 25570 gives
        // "host:25570".
        return port == DEFAULT_MINECRAFT_PORT || port <= 0 ? host : host + ":" + port;
    }

    enum Source {CONFIGURED, DETECTED, UNAVAILABLE}

    record ResolvedAddress(String value, Source source) {
        /**
         * Shared empty-value result, used both when detection is off and when a lookup fails.
         */
        static final ResolvedAddress UNAVAILABLE = new ResolvedAddress("", Source.UNAVAILABLE);
    }
}
