/*
 * Builds the Paper confirmation dialog a player uses to request support. It holds two fixed text
 * blocks, an optional error block, a multiline description field and a pricing checkbox. The
 * caller supplies the text to prefill and an optional error, so the same builder serves both the
 * first display and a redisplay after failed validation. The send button wraps the supplied
 * callback as a click action; the cancel button is built without any action.
 */
package com.evrotro;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.TextDecoration;

import org.jetbrains.annotations.Nullable;

/** Builds the "request technical support" dialog. */
final class SupportDialog {

    /**
     * These keys identify each input in the submitted response, so any change must match the code
     * that reads the response back.
     */
    static final String INPUT_DESCRIPTION = "issue_description";
    static final String INPUT_PRICING_ACK = "pricing_ack";

    /**
     * The maximum is applied twice, as the input's maxLength and by truncating the prefilled text
     * below. The minimum is not checked here; it is only exposed for validation on submission.
     */
    static final int DESCRIPTION_MAX_LENGTH = 500;
    static final int DESCRIPTION_MIN_LENGTH = 10;

    /** Shown to the player so they know what they may be charged before confirming. */
    static final String MINIMUM_FEE = "$5.00 USD";

    /** Width of every text block and input so the dialog reads as one column. */
    static final int CONTENT_WIDTH = 300;

    /** How long the "Send Request" button stays valid after the player opens the dialog. */
    static final Duration CALLBACK_LIFETIME = Duration.ofMinutes(15);

    private SupportDialog() {
    }

    /**
     * A null initialDescription is treated as empty, and a null error adds no error block.
     * onSubmit runs when Send is clicked.
     */
    static Dialog create(String initialDescription, @Nullable Component error, DialogActionCallback onSubmit) {
        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(
            Component.text()
                .append(Component.text("Something is not working on your server? ", Palette.STRONG))
                .append(Component.text(
                    "Send a request to the Help Me Mundo team and a technician will be notified right away"
                        + " to join your server and investigate the issue.",
                    Palette.TEXT
                ))
                .build(),
            CONTENT_WIDTH
        ));
        body.add(DialogBody.plainMessage(
            Component.text()
                .append(Component.text("Pricing", Palette.TITLE, TextDecoration.BOLD))
                .appendNewline()
                .append(Component.text("Minimum fee: ", Palette.TEXT))
                .append(Component.text(MINIMUM_FEE, Palette.STRONG, TextDecoration.BOLD))
                .appendNewline()
                .append(Component.text(
                    "The final price may increase depending on the complexity of the issue.",
                    Palette.TEXT
                ))
                .build(),
            CONTENT_WIDTH
        ));

        // The error sits between the pricing block and the inputs. colorIfAbsent keeps any color
        // the caller already set and otherwise applies the error color.
        if (error != null) {
            body.add(DialogBody.plainMessage(error.colorIfAbsent(Palette.ERROR), CONTENT_WIDTH));
        }

        // The dialog closes and reopens after a validation error, so the player's text is carried along.
        String initial = initialDescription == null ? "" : initialDescription;
        // Prefilled text must not exceed the input's maxLength, so 520 characters become the first
        // 500.
        if (initial.length() > DESCRIPTION_MAX_LENGTH) {
            initial = initial.substring(0, DESCRIPTION_MAX_LENGTH);
        }

        // The list order is the order the inputs appear. The checkbox starts unchecked on every
        // build, so after a reopen the player must tick it again even though the description is
        // carried over.
        List<DialogInput> inputs = List.of(
            DialogInput.text(INPUT_DESCRIPTION, Component.text("Describe the issue", Palette.ACCENT))
                .width(CONTENT_WIDTH)
                .maxLength(DESCRIPTION_MAX_LENGTH)
                .multiline(TextDialogInput.MultilineOptions.create(8, 96))
                .initial(initial)
                .build(),
            DialogInput.bool(
                INPUT_PRICING_ACK,
                Component.text(
                    "I understand the minimum fee is " + MINIMUM_FEE + " and may increase with complexity.",
                    Palette.TEXT
                )
            ).initial(false).build()
        );

        // uses(1) lets the callback fire at most once per dialog, and the lifetime bounds how long
        // it stays valid after the dialog is built.
        ActionButton send = ActionButton.builder(
                Component.text("Send Request", Palette.ACCENT, TextDecoration.BOLD))
            .tooltip(Component.text("Notify the Help Me Mundo support team.", Palette.TEXT))
            .width(140)
            .action(DialogAction.customClick(
                onSubmit,
                ClickCallback.Options.builder().uses(1).lifetime(CALLBACK_LIFETIME).build()
            ))
            .build();

        ActionButton cancel = ActionButton.builder(Component.text("Cancel", Palette.MUTED))
            .tooltip(Component.text("Close without sending anything.", Palette.TEXT))
            .width(140)
            .build();

        // The confirmation type places send and cancel as its two buttons.
        return Dialog.create(factory -> factory.empty()
            .base(DialogBase.builder(Component.text("Help Me Mundo  •  Technical Support", Palette.TITLE, TextDecoration.BOLD))
                .canCloseWithEscape(true)
                .body(body)
                .inputs(inputs)
                .build())
            .type(DialogType.confirmation(send, cancel)));
    }
}
