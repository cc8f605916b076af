/*
 * Stand-in for Paper's DialogBody: a block of text shown above a dialog's inputs.
 */
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface DialogBody {

    static PlainMessageDialogBody plainMessage(Component contents, int width) {
        record PlainMessage(Component contents) implements PlainMessageDialogBody {}
        return new PlainMessage(contents);
    }
}
