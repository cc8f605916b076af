/*
 * Shared colours, kept both as Adventure TextColor values and as the matching MiniMessage tags.
 */
package com.evrotro;

import net.kyori.adventure.text.format.TextColor;

final class Palette {

    static final TextColor TITLE = TextColor.color(0x3D8BFF);
    static final TextColor ACCENT = TextColor.color(0x5AB0FF);
    static final TextColor TEXT = TextColor.color(0xA8CCFF);
    static final TextColor MUTED = TextColor.color(0x7F9CC4);
    static final TextColor STRONG = TextColor.color(0xDDEBFF);
    static final TextColor ERROR = TextColor.color(0xFF7A7A);

    /**
     * Tag forms of the TextColor values above; each must keep the same hex as its counterpart so
     * dialogs and chat messages match.
     */
    static final String MM_TITLE = "<#3D8BFF>";
    static final String MM_ACCENT = "<#5AB0FF>";
    static final String MM_TEXT = "<#A8CCFF>";
    static final String MM_MUTED = "<#7F9CC4>";
    static final String MM_STRONG = "<#DDEBFF>";
    static final String MM_ERROR = "<#FF7A7A>";

    /**
     * Not instantiable; the class holds constants only.
     */
    private Palette() {}
}
