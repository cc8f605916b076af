/*
 * Stand-in for a player on the stand-in server, standing at the spawn point of "world". Messages and
 * dialogs shown to it are printed; it fills in and clicks its open dialog as the console says.
 */
package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.BooleanDialogInput;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.ConfirmationType;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Player;

final class StandInPlayer implements Player {

    volatile boolean online = true;

    private final StandInServer server;
    private final String name;
    private final boolean op;
    private final UUID id;
    /**
     * The location is a fixed point and never changes, unlike a Bukkit player's, which follows
     * where the player stands.
     */
    private final Location location = new Location(() -> "world", 0.5, 64, 0.5);
    private List<ActionButton> buttons = List.of();
    /** The open dialog's entered values by input key; empty when no dialog is open. */
    private final Map<String, Object> values = new LinkedHashMap<>();

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
        // Offline-mode UUID, as a server without authentication gives it.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(permission, op);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[to " + name + "] " + StandInServer.plain(message));
    }

    @Override
    public void showDialog(DialogLike dialog) {
        // Only a confirmation dialog with plain-message bodies can be shown here; any other dialog
        // type or body kind fails its cast with a ClassCastException, while Paper shows them all.
        DialogRegistryEntry entry = ((Dialog) dialog).entry();
        DialogBase base = entry.base();
        ConfirmationType type = (ConfirmationType) entry.type();
        values.clear();
        buttons = List.of(type.yesButton(), type.noButton());
        server.print("[dialog to " + name + "] " + StandInServer.plain(base.title()));
        for (var body : base.body()) {
            server.print("  " + StandInServer.plain(((PlainMessageDialogBody) body).contents()));
        }
        for (DialogInput input : base.inputs()) {
            if (input instanceof TextDialogInput text) {
                values.put(text.key(), text.initial());
                server.print("  input " + text.key() + " (" + StandInServer.plain(text.label()) + ") = \""
                        + text.initial() + "\"");
            } else if (input instanceof BooleanDialogInput bool) {
                values.put(bool.key(), bool.initial());
                server.print("  input " + bool.key() + " (" + StandInServer.plain(bool.label()) + ") = "
                        + bool.initial());
            }
        }
        server.print("  buttons: " + String.join(" | ",
                buttons.stream().map(button -> "[" + StandInServer.plain(button.label()) + "]").toList()));
    }

    /** Sets one input of the open dialog; a tick box takes true or false. */
    void input(String key, String value) {
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException(name + "'s open dialog has no input " + key);
        }
        values.put(key, values.get(key) instanceof Boolean ? Boolean.parseBoolean(value) : value);
    }

    /** Closes the open dialog through that button, running its action with the entered values. */
    void click(String label) {
        ActionButton button = buttons.stream()
                .filter(candidate -> StandInServer.plain(candidate.label()).equalsIgnoreCase(label))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(name + "'s open dialog has no button " + label));
        Map<String, Object> entered = Map.copyOf(values);
        values.clear();
        buttons = List.of();
        // A button whose action is not a custom click action only closes the dialog here, whereas
        // the game would carry out its other action kinds.
        if (button.action() instanceof DialogAction.CustomClickAction action) {
            action.callback().accept(new DialogResponseView() {
                @Override
                public String getText(String key) {
                    return entered.get(key) instanceof String text ? text : null;
                }

                @Override
                public Boolean getBoolean(String key) {
                    return entered.get(key) instanceof Boolean bool ? bool : null;
                }
            }, this);
        }
    }
}
