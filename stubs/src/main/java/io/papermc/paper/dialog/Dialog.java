/*
 * Stand-in for Paper's Dialog. create runs the caller's builder once and keeps what it set, so that
 * the stand-in server can show the dialog through entry().
 */
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

public interface Dialog extends DialogLike {

    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        DialogEntry entry = new DialogEntry();
        value.accept(() -> entry);
        return () -> entry;
    }

    /** Stand-in only: the base and type the dialog was built with. */
    DialogRegistryEntry entry();
}

final class DialogEntry implements DialogRegistryEntry.Builder {

    private DialogBase base;
    private DialogType type;

    @Override
    public DialogBase base() {
        return base;
    }

    @Override
    public DialogType type() {
        return type;
    }

    @Override
    public DialogRegistryEntry.Builder base(DialogBase base) {
        this.base = base;
        return this;
    }

    @Override
    public DialogRegistryEntry.Builder type(DialogType type) {
        this.type = type;
        return this;
    }
}
