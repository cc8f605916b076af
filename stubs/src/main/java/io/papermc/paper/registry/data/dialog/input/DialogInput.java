/*
 * Stand-in for Paper's DialogInput: an input that a dialog reports under its key.
 */
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface DialogInput {

    static TextDialogInput.Builder text(String key, Component label) {
        return new TextInput(key, label);
    }

    static BooleanDialogInput.Builder bool(String key, Component label) {
        return new BooleanInput(key, label);
    }

    String key();
}
