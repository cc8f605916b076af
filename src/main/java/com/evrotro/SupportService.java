package com.evrotro;

import io.papermc.paper.dialog.DialogResponseView;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Coordinates everything that happens when a player interacts with the dialogs:
 * validation, cooldown, request construction, webhook delivery and player feedback.
 *
 * <p>All Bukkit state is read on the main thread; network work happens asynchronously and its
 * results are handed back to the main thread before any message is sent to the player.
 */
final class SupportService {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final String FALLBACK_SERVER_NAME = "Unnamed Server";

    private final EvroTroPlugin plugin;
    private final DiscordWebhook webhook;
    private final ServerAddressResolver addressResolver;
    /**
     * Epoch millis of the last reserved request slot. Zero means no request has been reserved yet.
     */
    private final AtomicLong lastRequestAt = new AtomicLong(0L);

    SupportService(EvroTroPlugin plugin, DiscordWebhook webhook, ServerAddressResolver addressResolver) {
        this.plugin = plugin;
        this.webhook = webhook;
        this.addressResolver = addressResolver;
    }

    // region Request flow

    void openRequestDialog(Player player) {
        // Before the plugin is configured, administrators go through the setup wizard so the request
        // they are about to send carries the server's real name, address and Discord contact.
        if (!settings().isSetupComplete() && player.hasPermission(EvroTroPlugin.PERMISSION_ADMIN)) {
            // true chains straight into the request dialog after a successful setup.
            openSetupDialog(player, true);
            return;
        }

        // Checked here only to avoid showing a form that cannot be sent. Submission re-checks
        // through tryReserveCooldown, because several players can have the dialog open at once.
        Duration remaining = remainingCooldown();
        if (!remaining.isZero()) {
            sendCooldown(player, remaining);
            return;
        }
        showDialog(player, "", null);
    }

    /**
     * Opens the setup wizard, pre-filled with whatever is already configured.
     *
     * @param continueToRequest when the wizard is submitted successfully, immediately open the
     *                          player's support-request dialog — used during first-run onboarding,
     *                          where "configure the server" and "send your first request" are one flow.
     */
    void openSetupDialog(Player player, boolean continueToRequest) {
        PluginSettings current = settings();
        String name = current.serverName().isEmpty() ? motdName() : current.serverName();
        showSetupDialog(player, name, current.serverAddress(), current.discordUsername(), null, continueToRequest);
    }

    private void showSetupDialog(
        Player player, String name, String address, String discord,
        Component error, boolean continueToRequest
    ) {
        // The callback may run off the server thread, so it hops to the main thread before
        // touching any Bukkit state.
        player.showDialog(SetupDialog.create(name, address, discord, error,
            (view, audience) -> runOnMainThread(() -> handleSetupSubmit(view, audience, continueToRequest))));
    }

    private void showDialog(Player player, String initialDescription, Component error) {
        player.showDialog(SupportDialog.create(initialDescription, error,
            (view, audience) -> runOnMainThread(() -> handleSubmit(view, audience))));
    }

    private void handleSetupSubmit(DialogResponseView view, Audience audience, boolean continueToRequest) {
        if (!(audience instanceof Player player) || !player.isOnline()) {
            return;
        }
        // The wizard changes server-wide configuration, so it is reserved for administrators.
        if (!player.hasPermission(EvroTroPlugin.PERMISSION_ADMIN)) {
            message(player, settings().messages().noPermission());
            return;
        }

        String rawAddress = view.getText(SetupDialog.INPUT_ADDRESS);
        // The typed text, only stripped, is what refills the form. The normalized form is what
        // gets validated and saved.
        String enteredAddress = rawAddress == null ? "" : rawAddress.strip();
        String name = SetupDialog.sanitizeName(view.getText(SetupDialog.INPUT_NAME));
        String address = PluginSettings.normalizeAddress(rawAddress);
        String discordUsername = SetupDialog.sanitizeDiscord(view.getText(SetupDialog.INPUT_DISCORD));

        // Everything is submitted together, so a single mistake reopens the whole form
        // with the player's other entries carried along.
        if (name.length() < SetupDialog.NAME_MIN_LENGTH) {
            showSetupDialog(player, name, enteredAddress, discordUsername,
                Component.text("Please enter the server name (2 to 64 characters)."), continueToRequest);
            return;
        }
        // The typed text must not contain whitespace, and its normalized form must be a valid address.
        if (enteredAddress.chars().anyMatch(Character::isWhitespace) || !SetupDialog.isValidAddress(address)) {
            showSetupDialog(player, name, enteredAddress, discordUsername,
                Component.text("Please enter a valid address, for example play.example.com or 203.0.113.10:25565."),
                continueToRequest);
            return;
        }
        if (!SetupDialog.isValidDiscord(discordUsername)) {
            showSetupDialog(player, name, enteredAddress, discordUsername,
                Component.text("Please enter a valid Discord username, for example @yourname."), continueToRequest);
            return;
        }

        plugin.saveServerIdentity(name, address, discordUsername);
        plugin.getLogger().info("Server details updated by " + player.getName() + ": name \"" + name
            + "\", address \"" + address + "\", Discord @" + discordUsername + ".");
        message(player, settings().messages().setupSaved(),
            Placeholder.unparsed("name", name), Placeholder.unparsed("address", address));

        // Checked separately because an administrator may lack the use permission.
        if (continueToRequest && player.hasPermission(EvroTroPlugin.PERMISSION_USE)) {
            openRequestDialog(player);
        }
    }

    private void handleSubmit(DialogResponseView view, Audience audience) {
        if (!(audience instanceof Player player) || !player.isOnline()) {
            return;
        }
        if (!player.hasPermission(EvroTroPlugin.PERMISSION_USE)) {
            message(player, settings().messages().noPermission());
            return;
        }

        String description = sanitizeDescription(view.getText(SupportDialog.INPUT_DESCRIPTION));
        // A missing value counts as not acknowledged.
        boolean acknowledged = Boolean.TRUE.equals(view.getBoolean(SupportDialog.INPUT_PRICING_ACK));

        // Length is measured after sanitizing, so stripped whitespace and control characters do
        // not count toward the minimum.
        if (description.length() < SupportDialog.DESCRIPTION_MIN_LENGTH) {
            showDialog(player, description, Component.text("Please describe the issue (at least "
                + SupportDialog.DESCRIPTION_MIN_LENGTH + " characters)."));
            return;
        }
        if (!acknowledged) {
            showDialog(player, description,
                Component.text("Please confirm that you understand the pricing before sending the request."));
            return;
        }

        // The same now is used to reserve the slot and to release it. The later compareAndSet
        // therefore undoes only this attempt's reservation, and leaves any newer one in place.
        long now = System.currentTimeMillis();
        long previous = tryReserveCooldown(now);
        if (previous < 0L) {
            sendCooldown(player, remainingCooldown());
            return;
        }

        // Taken before going async so that all Bukkit state is read on the main thread.
        SupportRequest request = snapshot(player, description);
        message(player, settings().messages().sending());

        // Resolve, attach the address, then send. whenComplete sees a failure from any of these
        // stages.
        addressResolver.resolve(settings(), Bukkit.getPort())
            .thenApply(request::withAddress)
            .thenCompose(enriched -> webhook.send(enriched).thenApply(response -> new Delivery(enriched, response)))
            .whenComplete((delivery, error) -> runOnMainThread(() -> {
                // When error is set, delivery is null, so error must be tested first.
                if (error != null || !delivery.response().successful()) {
                    // Free up the cooldown slot that was reserved for this attempt.
                    lastRequestAt.compareAndSet(now, previous);

                    if (error != null) {
                        plugin.getLogger().warning("Could not deliver support request #"
                            + request.referenceId() + ": " + DiscordWebhook.describeError(error));
                    } else {
                        DiscordWebhook.Response response = delivery.response();
                        plugin.getLogger().warning("Could not deliver support request #"
                            + request.referenceId() + ": support service answered HTTP " + response.status()
                            + (response.body().isEmpty() ? "." : " - " + response.body()));
                    }
                    message(player, settings().messages().failed());
                    return;
                }

                plugin.getLogger().info("Support request #" + request.referenceId()
                    + " sent by " + request.requesterName() + " (connect: " + displayAddress(delivery.request()) + ").");
                message(player, settings().messages().sent(),
                    Placeholder.unparsed("reference", request.referenceId()));
            }));
    }

    private SupportRequest snapshot(Player player, String description) {
        Location location = player.getLocation();
        return new SupportRequest(
            newReferenceId(),
            serverName(),
            ServerAddressResolver.ResolvedAddress.UNAVAILABLE,
            settings().discordUsername(),
            player.getName(),
            player.getUniqueId(),
            location.getWorld() == null ? "unknown" : location.getWorld().getName(),
            location.getBlockX(),
            location.getBlockY(),
            location.getBlockZ(),
            Bukkit.getOnlinePlayers().size(),
            Bukkit.getMaxPlayers(),
            Bukkit.getName() + " " + Bukkit.getVersion(),
            description,
            plugin.getPluginMeta().getVersion(),
            Instant.now()
        );
    }

    // endregion

    // region Helpers

    /** The server's configured name, falling back to the first line of its MOTD. */
    String serverName() {
        String configured = settings().serverName();
        if (!configured.isEmpty()) {
            return configured;
        }
        String motd = motdName();
        return motd.isEmpty() ? FALLBACK_SERVER_NAME : motd;
    }

    /** First line of the server's MOTD, stripped of formatting, or {@code ""} when it is empty. */
    private static String motdName() {
        // Only the first line is kept. An empty MOTD yields "" and serverName then falls back to
        // FALLBACK_SERVER_NAME.
        String motd = PlainTextComponentSerializer.plainText().serialize(Bukkit.motd()).strip();
        int lineBreak = motd.indexOf('\n');
        if (lineBreak >= 0) {
            motd = motd.substring(0, lineBreak).strip();
        }
        return SetupDialog.sanitizeName(motd);
    }

    /** Remaining cooldown before another request can be sent. Zero when it has expired. */
    Duration remainingCooldown() {
        long last = lastRequestAt.get();
        if (last == 0L) {
            return Duration.ZERO;
        }
        long remainingMillis = (last + settings().requestCooldown().toMillis()) - System.currentTimeMillis();
        return remainingMillis > 0 ? Duration.ofMillis(remainingMillis) : Duration.ZERO;
    }

    /**
     * Reserves the cooldown slot for this request attempt. Returns the previous timestamp so it can
     * be restored if delivery fails, or {@code -1} when the last request is still inside the cooldown window.
     */
    private long tryReserveCooldown(long now) {
        // Compare-and-set loop, so two concurrent submissions cannot both pass the check. previous
        // may be 0 for the first request, and restoring 0 reopens sending at once. -1 cannot
        // collide with a real timestamp.
        long cooldownMillis = settings().requestCooldown().toMillis();
        while (true) {
            long last = lastRequestAt.get();
            if (last != 0L && now - last < cooldownMillis) {
                return -1L;
            }
            if (lastRequestAt.compareAndSet(last, now)) {
                return last;
            }
        }
    }

    void message(CommandSender target, String template, TagResolver... placeholders) {
        // A blank template in the configuration silences that message.
        if (template == null || template.isBlank()) {
            return;
        }
        // The prefix is joined before parsing so its tags apply. Unparsed placeholders insert
        // player and server text literally, not as tags.
        target.sendMessage(MINI_MESSAGE.deserialize(settings().messages().prefix() + template, placeholders));
    }

    private void sendCooldown(CommandSender target, Duration remaining) {
        message(target, settings().messages().cooldown(),
            Placeholder.unparsed("time", formatDuration(remaining)));
    }

    private PluginSettings settings() {
        return plugin.settings();
    }

    /** Dialog callbacks are not guaranteed to run on the server thread; Bukkit API calls must be. */
    private void runOnMainThread(Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    static String displayAddress(SupportRequest request) {
        return request.address().value().isEmpty() ? "not configured" : request.address().value();
    }

    /** Normalizes line breaks, strips control characters and enforces the dialog's length limit. */
    static String sanitizeDescription(String raw) {
        if (raw == null) {
            return "";
        }
        // CRLF is replaced before lone CR, or it would become two breaks. Controls other than
        // newline and tab are removed, and three or more breaks collapse to one blank line.
        // "a\r\n\r\n\r\nb" becomes "a\n\nb".
        String cleaned = raw
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replaceAll("[\\p{Cntrl}&&[^\n\t]]", "")
            .replaceAll("\n{3,}", "\n\n")
            .strip();
        // Truncation happens after cleaning, counted in UTF-16 chars like the input limit.
        if (cleaned.length() > SupportDialog.DESCRIPTION_MAX_LENGTH) {
            cleaned = cleaned.substring(0, SupportDialog.DESCRIPTION_MAX_LENGTH);
        }
        return cleaned;
    }

    static String formatDuration(Duration duration) {
        // Rounds up to whole seconds with a minimum of 1. 61,200 ms gives "1m 2s", 120,000 ms
        // gives "2m", and zero gives "1s".
        long seconds = Math.max(1L, (duration.toMillis() + 999L) / 1000L);
        long minutes = seconds / 60L;
        long remainingSeconds = seconds % 60L;
        if (minutes == 0L) {
            return remainingSeconds + "s";
        }
        return remainingSeconds == 0L ? minutes + "m" : minutes + "m " + remainingSeconds + "s";
    }

    private static String newReferenceId() {
        // 24 random bits give six zero-padded hex digits, e.g. 2623 gives "000A3F". Ids are
        // random, not unique.
        int value = ThreadLocalRandom.current().nextInt(0x1_000_000);
        return String.format(Locale.ROOT, "%06X", value);
    }

    // endregion

    private record Delivery(SupportRequest request, DiscordWebhook.Response response) {
    }
}
