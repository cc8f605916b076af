/*
 * Stand-in for Paper's ActionButton: a label and an optional action. A button without an action only
 * closes the dialog. The tooltip and width are layout hints that the stand-in server does not show.
 */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

public interface ActionButton {

    static Builder builder(Component label) {
        return new ButtonBuilder(label);
    }

    Component label();

    DialogAction action();

    interface Builder {

        Builder tooltip(Component tooltip);

        Builder width(int width);

        Builder action(DialogAction action);

        ActionButton build();
    }
}

final class ButtonBuilder implements ActionButton.Builder {

    private final Component label;
    private DialogAction action;

    ButtonBuilder(Component label) {
        this.label = label;
    }

    @Override
    public ActionButton.Builder tooltip(Component tooltip) {
        return this;
    }

    @Override
    public ActionButton.Builder width(int width) {
        return this;
    }

    @Override
    public ActionButton.Builder action(DialogAction action) {
        this.action = action;
        return this;
    }

    @Override
    public ActionButton build() {
        record Button(Component label, DialogAction action) implements ActionButton {}
        return new Button(label, action);
    }
}
