/*
 * Stand-in for Paper's TextDialogInput: a text box with a label and a starting text. Width, length
 * and line limits are layout hints that the stand-in server does not enforce.
 */
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface TextDialogInput extends DialogInput {

    Component label();

    String initial();

    interface MultilineOptions {

        static MultilineOptions create(Integer maxLines, Integer height) {
            return new MultilineOptions() {};
        }
    }

    interface Builder {

        Builder width(int width);

        Builder initial(String initial);

        Builder maxLength(int maxLength);

        Builder multiline(MultilineOptions multiline);

        TextDialogInput build();
    }
}

final class TextInput implements TextDialogInput.Builder {

    private final String key;
    private final Component label;
    private String initial = "";

    TextInput(String key, Component label) {
        this.key = key;
        this.label = label;
    }

    @Override
    public TextDialogInput.Builder width(int width) {
        return this;
    }

    @Override
    public TextDialogInput.Builder initial(String initial) {
        this.initial = initial;
        return this;
    }

    /**
     * Dropped here, so text of any length gets through. In Paper the limit goes to the client,
     * which stops input past it.
     */
    @Override
    public TextDialogInput.Builder maxLength(int maxLength) {
        return this;
    }

    @Override
    public TextDialogInput.Builder multiline(TextDialogInput.MultilineOptions multiline) {
        return this;
    }

    @Override
    public TextDialogInput build() {
        record Text(String key, Component label, String initial) implements TextDialogInput {}
        return new Text(key, label, initial);
    }
}
