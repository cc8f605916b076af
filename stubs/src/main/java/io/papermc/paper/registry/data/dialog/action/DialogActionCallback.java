/*
 * Stand-in for Paper's DialogActionCallback: what a button runs with the entered values.
 */
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.audience.Audience;

@FunctionalInterface
public interface DialogActionCallback {

    void accept(DialogResponseView response, Audience audience);
}
