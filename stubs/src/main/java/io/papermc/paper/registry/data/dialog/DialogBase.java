/*
 * Stand-in for Paper's DialogBase: a dialog's title, body texts and inputs. Its builder keeps what
 * the stand-in server shows and drops layout hints.
 */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface DialogBase {

    static Builder builder(Component title) {
        return new BaseBuilder(title);
    }

    Component title();

    List<DialogBody> body();

    List<DialogInput> inputs();

    interface Builder {

        Builder canCloseWithEscape(boolean canCloseWithEscape);

        Builder body(List<? extends DialogBody> body);

        Builder inputs(List<? extends DialogInput> inputs);

        DialogBase build();
    }
}

final class BaseBuilder implements DialogBase.Builder {

    private final Component title;
    private List<DialogBody> body = List.of();
    private List<DialogInput> inputs = List.of();

    BaseBuilder(Component title) {
        this.title = title;
    }

    /**
     * Ignores the flag. Paper's builder keeps it, and it decides whether Escape closes the dialog.
     */
    @Override
    public DialogBase.Builder canCloseWithEscape(boolean canCloseWithEscape) {
        return this;
    }

    @Override
    public DialogBase.Builder body(List<? extends DialogBody> body) {
        this.body = List.copyOf(body);
        return this;
    }

    @Override
    public DialogBase.Builder inputs(List<? extends DialogInput> inputs) {
        this.inputs = List.copyOf(inputs);
        return this;
    }

    @Override
    public DialogBase build() {
        record Base(Component title, List<DialogBody> body, List<DialogInput> inputs) implements DialogBase {}
        return new Base(title, body, inputs);
    }
}
