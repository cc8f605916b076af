/*
 * Stand-in for Paper's DialogAction. A custom click action keeps its callback, which the stand-in
 * server runs when the button is pressed; its options are not enforced, since the dialog closes on a
 * click.
 */
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

public interface DialogAction {

    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return () -> callback;
    }

    interface CustomClickAction extends DialogAction {

        /** Stand-in only: the callback a click runs. */
        DialogActionCallback callback();
    }
}
