/*
 * Stand-in for Paper's BooleanDialogInput: a tick box with a label and a starting state.
 */
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface BooleanDialogInput extends DialogInput {

    Component label();

    boolean initial();

    interface Builder {

        Builder initial(boolean initial);

        BooleanDialogInput build();
    }
}

final class BooleanInput implements BooleanDialogInput.Builder {

    private final String key;
    private final Component label;
    private boolean initial;

    BooleanInput(String key, Component label) {
        this.key = key;
        this.label = label;
    }

    @Override
    public BooleanDialogInput.Builder initial(boolean initial) {
        this.initial = initial;
        return this;
    }

    @Override
    public BooleanDialogInput build() {
        record Bool(String key, Component label, boolean initial) implements BooleanDialogInput {}
        return new Bool(key, label, initial);
    }
}
