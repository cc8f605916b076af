/*
 * Stand-in for Paper's PlainMessageDialogBody: its text; the width is a layout hint it drops.
 */
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface PlainMessageDialogBody extends DialogBody {

    Component contents();
}
