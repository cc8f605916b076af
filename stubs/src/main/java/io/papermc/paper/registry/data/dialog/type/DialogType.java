/*
 * Stand-in for Paper's DialogType; the confirmation type is the only one the plugin uses.
 */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

public interface DialogType {

    static ConfirmationType confirmation(ActionButton yesButton, ActionButton noButton) {
        record Confirmation(ActionButton yesButton, ActionButton noButton) implements ConfirmationType {}
        return new Confirmation(yesButton, noButton);
    }
}
