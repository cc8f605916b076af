/*
 * Stand-in for Paper's PlainMessageDialogBody: its text and width.
 */
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface PlainMessageDialogBody extends DialogBody {

    Component contents();

    int width();
}
