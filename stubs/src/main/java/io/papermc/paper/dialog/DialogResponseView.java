/*
 * Stand-in for Paper's DialogResponseView: the values a player entered, by input key; null where
 * the key is missing or holds another kind of value.
 */
package io.papermc.paper.dialog;

public interface DialogResponseView {

    String getText(String key);

    Boolean getBoolean(String key);
}
