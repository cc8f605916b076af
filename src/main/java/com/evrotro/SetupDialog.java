/*
 * Builds the native setup dialog and provides stateless helpers that clean and check the kind of
 * text its three fields collect. create fills the inputs with the current values and can add an
 * error line above them. It binds Save to a caller-supplied callback that can run only once, while
 * Cancel has no action and simply closes the dialog. The sanitize methods normalise raw text, and
 * the isValid methods accept or reject it against the patterns below.
 */
package com.evrotro;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.TextDecoration;

import org.jetbrains.annotations.Nullable;

/** Native dialog used by administrators to confirm how players can join and contact this server. */
final class SetupDialog {

    /**
     * Keys under which the dialog reports each input's submitted text.
     */
    static final String INPUT_NAME = "server_name";
    static final String INPUT_ADDRESS = "server_address";
    static final String INPUT_DISCORD = "discord_username";

    /**
     * The maximum lengths also limit the text boxes, so a player cannot type past them.
     */
    static final int NAME_MIN_LENGTH = 2;
    static final int NAME_MAX_LENGTH = 64;
    static final int ADDRESS_MAX_LENGTH = 255;
    static final int DISCORD_MAX_LENGTH = 32;

    // Accepts new-style usernames (2-32 lowercase letters, digits, underscores and periods)
    // and legacy names with a four-digit discriminator.
    private static final Pattern DISCORD_USERNAME =
            Pattern.compile("^(?:[a-z0-9_.]{2,32}|[^@#:`]{2,32}#\\d{4})$");
    /**
     * One host label: 1 to 63 letters, digits and hyphens, never starting or ending with a hyphen.
     */
    private static final String LABEL = "[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?";
    /**
     * Dot-separated labels with an optional colon and one to five port digits in group 1; dotted
     * IPv4 text also matches here.
     */
    private static final Pattern HOST_AND_PORT = Pattern.compile(
            "^" + LABEL + "(?:\\." + LABEL + ")*(?::(\\d{1,5}))?$"
    );
    /**
     * Bracketed IPv6 text of 2 to 45 hex digits, colons and dots, with the port also in group 1 so
     * isValidAddress can read it from either pattern.
     */
    private static final Pattern IPV6_AND_PORT = Pattern.compile(
            "^\\[[0-9A-Fa-f:.]{2,45}\\](?::(\\d{1,5}))?$"
    );

    private SetupDialog() {}

    static Dialog create(
            String initialName,
            String initialAddress,
            String initialDiscord,
            @Nullable Component error,
            DialogActionCallback onSave
    ) {
        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(Component.text()
                .append(Component.text("Welcome to Help Me Mundo! ", Palette.STRONG))
                .append(Component.text(
                        "Before your first support request, tell us how to identify and reach this server. "
                                + "You only need to do this once.",
                        Palette.TEXT))
                .build(), SupportDialog.CONTENT_WIDTH));
        // colorIfAbsent keeps any colour the caller set and otherwise uses Palette.ERROR.
        if (error != null) {
            body.add(DialogBody.plainMessage(error.colorIfAbsent(Palette.ERROR), SupportDialog.CONTENT_WIDTH));
        }

        // The Discord box opens as "@mundo" for a stored "mundo", or as "@" alone when nothing is
        // stored; fit trims longer stored values to each box's limit.
        List<DialogInput> inputs = List.of(
                DialogInput.text(INPUT_NAME, Component.text("Server name", Palette.ACCENT))
                        .width(SupportDialog.CONTENT_WIDTH)
                        .maxLength(NAME_MAX_LENGTH)
                        .initial(fit(initialName, NAME_MAX_LENGTH))
                        .build(),
                DialogInput.text(INPUT_ADDRESS, Component.text("Server IP / address", Palette.ACCENT))
                        .width(SupportDialog.CONTENT_WIDTH)
                        .maxLength(ADDRESS_MAX_LENGTH)
                        .initial(fit(initialAddress, ADDRESS_MAX_LENGTH))
                        .build(),
                DialogInput.text(INPUT_DISCORD, Component.text("Discord username", Palette.ACCENT))
                        .width(SupportDialog.CONTENT_WIDTH)
                        .maxLength(DISCORD_MAX_LENGTH + 1) // room for a leading '@'
                        .initial(fit("@" + (initialDiscord == null ? "" : initialDiscord), DISCORD_MAX_LENGTH + 1))
                        .build()
        );

        // uses(1) lets the callback run a single time, and the click link also lapses after
        // SupportDialog.CALLBACK_LIFETIME.
        ActionButton save = ActionButton.builder(Component.text("Save", Palette.ACCENT, TextDecoration.BOLD))
                .tooltip(Component.text("Save the server name and address.", Palette.TEXT))
                .width(140)
                .action(DialogAction.customClick(onSave, ClickCallback.Options.builder()
                        .uses(1)
                        .lifetime(SupportDialog.CALLBACK_LIFETIME)
                        .build()))
                .build();

        // Without an action, the button just closes the dialog, the same as pressing Escape.
        ActionButton cancel = ActionButton.builder(Component.text("Cancel", Palette.MUTED))
                .tooltip(Component.text("Close without saving.", Palette.TEXT))
                .width(140)
                .build();

        return Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Help Me Mundo  •  Server Setup", Palette.TITLE, TextDecoration.BOLD))
                        .canCloseWithEscape(true)
                        .body(body)
                        .inputs(inputs)
                        .build())
                .type(DialogType.confirmation(save, cancel)));
    }

    /** Removes a typed {@code @}, surrounding spaces and case differences from a Discord username. */
    static String sanitizeDiscord(String raw) {
        if (raw == null) return "";
        // A legacy username keeps its discriminator (and its case); only strip the '@' sign.
        String name = raw.strip().replaceFirst("^@+", "").strip();
        // For example, " @@Mundo " gives "mundo", while "Old Name#1234" is returned unchanged.
        return name.contains("#") ? name : name.toLowerCase(Locale.ROOT);
    }

    static boolean isValidDiscord(String name) {
        // Null is rejected; the new-style branch accepts only lower case, so names should pass
        // through sanitizeDiscord first.
        return name != null && DISCORD_USERNAME.matcher(name).matches();
    }

    static String sanitizeName(String raw) {
        if (raw == null) return "";
        // Drops section-sign formatting codes, turns control characters into spaces and collapses
        // whitespace runs, so "§aMy\tServer" becomes "My Server".
        String name = raw.replaceAll("(?i)§[0-9a-fk-orx]", "")
                .replaceAll("\\p{Cntrl}", " ")
                .replaceAll("\\s+", " ")
                .strip();
        // Stripping again after the cut removes a space left at the 64-character edge.
        return name.length() > NAME_MAX_LENGTH ? name.substring(0, NAME_MAX_LENGTH).strip() : name;
    }

    static boolean isValidAddress(String address) {
        // Null, empty and over-long input fail before any regex runs.
        if (address == null || address.isEmpty() || address.length() > ADDRESS_MAX_LENGTH) {
            return false;
        }
        Matcher matcher = HOST_AND_PORT.matcher(address);
        if (!matcher.matches()) {
            matcher = IPV6_AND_PORT.matcher(address);
            if (!matcher.matches()) {
                return false;
            }
        }
        // Group 1 comes from whichever pattern matched, since matcher is replaced when the IPv6
        // attempt is made.
        String port = matcher.group(1);
        if (port == null) {
            return true;
        }
        // At most five digits are captured, so parsing cannot overflow; "host:0" and "host:70000"
        // both fail the range check.
        int value = Integer.parseInt(port);
        return value >= 1 && value <= 65535;
    }

    private static String fit(String value, int maxLength) {
        if (value == null) return "";
        // Cuts an initial value to its text box limit, so a longer stored value still fits; null
        // becomes empty.
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }
}
