/*
 * The plugin's jobs as README runs them: the stand-in server loads the plugin's jar from a run
 * folder's plugins/, enables it and takes console lines, while the HTTPS stand-in answers for the
 * support relay and the public-IP service. Each test starts both afresh.
 */
package com.evrotro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.SupportRelay;

/**
 * Each test drives the plugin through text commands sent to StandInServer, which runs on its own
 * thread. Assertions are made on console output collected in one shared buffer.
 */
final class ServerJobsTest {

    /**
     * The server's working directory for this test; JUnit deletes it afterwards.
     */
    @TempDir
    Path run;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * The relay and the server both print here from their own threads. ByteArrayOutputStream's
     * methods are synchronized, so await can read the buffer while they write.
     */
    private final PrintStream out = new PrintStream(output, true, UTF_8);
    /**
     * Offset up to which await has already matched. Each await searches only after it, so expected
     * lines must appear in the order they are awaited.
     */
    private int seen;
    /**
     * Output up to the enable message, kept for tests that check startup warnings.
     */
    private String startup;
    private SupportRelay relay;
    private StandInServer server;
    private Thread mainThread;

    @BeforeEach
    void start() throws Exception {
        relay = SupportRelay.start(out);
        // Packs everything under target/classes, classes and resources alike, into
        // plugins/EvroTro.jar, so the build must have run before these tests.
        Path classes = Path.of("target/classes");
        Path plugins = Files.createDirectories(run.resolve("plugins"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("EvroTro.jar")));
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Jar entry names must use '/', so backslashes that relativize gives on Windows
                // are replaced.
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                // Writes the file's bytes into the current entry; the next putNextEntry closes
                // that entry.
                Files.copy(file, jar);
            }
        }
        // Port 25570 and the MOTD reappear in later expectations: the detected address ends in
        // :25570, and only the first MOTD line, "Test Realm", is expected as the server name.
        Files.writeString(run.resolve("server.properties"), "server-port=25570\nmotd=Test Realm\\nsecond line\n");
        server = new StandInServer(run, out);
        mainThread = new Thread(server::run);
        mainThread.start();
        // Blocks until the plugin reports it is enabled, so every test begins with the plugin
        // running.
        startup = await("enabled.");
    }

    @AfterEach
    void stop() throws InterruptedException {
        server.command("stop");
        // Joins with a 10-second limit so that a server which never stops cannot hang the run.
        mainThread.join(10_000);
        // Null when a test has already stopped the relay itself.
        if (relay != null) {
            relay.stop();
        }
    }

    /**
     * Each line goes to the server as if typed at its console, including the join, as, input,
     * click and tab commands the tests use.
     */
    private void type(String... lines) {
        for (String line : lines) {
            server.command(line);
        }
    }

    /** Waits for text after what the last call found, and gives the output up to it. */
    private String await(String text) throws InterruptedException {
        // Polls up to 500 times at 20 ms intervals, about 10 seconds, before failing.
        for (int tries = 0; tries < 500; tries++) {
            String all = output.toString(UTF_8);
            int at = all.indexOf(text, seen);
            if (at >= 0) {
                // Returns only the new text, from the old offset through the match, so callers can
                // check what came between two awaits.
                String upTo = all.substring(seen, at + text.length());
                seen = at + text.length();
                return upTo;
            }
            Thread.sleep(20);
        }
        // fail always throws; the return only satisfies the method's type.
        return fail("no \"" + text + "\" in:\n" + output.toString(UTF_8).substring(seen));
    }

    /** Steve joins, fills in the request dialog and sends it. */
    private void sendRequestAsSteve() {
        // The description has at least 10 characters and the pricing box is ticked, the two checks
        // that requestMistakesReopenTheDialogWithTheTextKept makes fail.
        type("join Steve", "as Steve /evrotro", "input Steve issue_description The nether portal crashes me",
                "input Steve pricing_ack true", "click Steve Send Request");
    }

    @Test
    void enableWritesTheBundledConfigAndWarnsWhileSetupIsIncomplete() throws Exception {
        // The written config must match the bundled config.yml text, so it was copied unchanged.
        assertEquals(Files.readString(Path.of("target/classes/config.yml")),
                Files.readString(run.resolve("plugins/EvroTro/config.yml")));
        assertTrue(startup.contains("[EvroTro] WARNING: Setup is not complete"), startup);
    }

    @Test
    void stopDisablesThePluginAndShutsItsHttpClientDown() throws Exception {
        // EvroTro's jar is the only one in plugins/, so the first loaded plugin is it.
        JavaPlugin plugin = server.plugins.get(0);
        type("stop");
        await("[server] stopped");

        assertFalse(plugin.isEnabled());
        // Reads the private httpClient field by reflection. awaitTermination returns true only if
        // the client finishes shutting down within 5 seconds.
        Field field = plugin.getClass().getDeclaredField("httpClient");
        field.setAccessible(true);
        assertTrue(((HttpClient) field.get(plugin)).awaitTermination(Duration.ofSeconds(5)));
    }

    @Test
    void bareCommandShowsEachSenderItsDialogOrMessage() throws Exception {
        // Console, an op and a plain player each run the bare command. The console gets a refusal,
        // the op a dialog with the server_name input, and the player one with issue_description.
        type("join Alex op", "join Steve", "evrotro", "as Alex /evrotro", "as Steve /evrotro");

        await("[to CONSOLE] [EvroTro] Only players can send a support request.");
        await("[dialog to Alex]");
        await("input server_name");
        await("[dialog to Steve]");
        await("input issue_description");
    }

    @Test
    void sentRequestReachesTheRelayAndStartsTheCooldown() throws Exception {
        sendRequestAsSteve();

        await("[to Steve] [EvroTro] Sending your support request...");
        // Waits up to 10 seconds for the relay to record the JSON body the plugin posted.
        JsonObject request = relay.received.poll(10, TimeUnit.SECONDS);
        String reference = request.get("reference_id").getAsString();
        // References are six upper-case hex digits.
        assertTrue(reference.matches("[0-9A-F]{6}"), reference);
        assertEquals(Set.of("reference_id", "server_name", "connect_address", "connect_address_source",
                "discord_username", "requester_name", "requester_uuid", "world", "x", "y", "z", "online_players",
                "max_players", "server_software", "description", "plugin_version"), request.keySet());
        assertEquals("Test Realm", request.get("server_name").getAsString());
        // With no address configured, the detected host is joined with port 25570 from
        // server.properties.
        assertEquals("127.0.0.1:25570", request.get("connect_address").getAsString());
        // The expected UUID is the offline-mode one: a name-based UUID of "OfflinePlayer:" plus
        // the name, the same on every run.
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(UTF_8)).toString(),
                request.get("requester_uuid").getAsString());
        assertEquals("world", request.get("world").getAsString());
        assertEquals(64, request.get("y").getAsInt());
        assertEquals(1, request.get("online_players").getAsInt());
        assertEquals("The nether portal crashes me", request.get("description").getAsString());
        await("[EvroTro] INFO: Support request #" + reference + " sent by Steve");
        await("[to Steve] [EvroTro] Support request sent. Your reference is #" + reference + ".");

        type("as Steve /evrotro");
        // A second try within the cooldown is refused; 5m is the default request-cooldown, which
        // info also reports.
        await("[to Steve] [EvroTro] Please wait 5m before sending another request.");
    }

    @Test
    void failedDeliveryIsLoggedAndFreesTheCooldown() throws Exception {
        // With the relay down, delivery fails. relay is set to null so that stop() does not stop
        // it a second time.
        relay.stop();
        relay = null;
        sendRequestAsSteve();

        await("[EvroTro] WARNING: Could not deliver support request #");
        await("[to Steve] [EvroTro] Your support request could not be sent.");
        type("as Steve /evrotro");
        // The dialog opens again with no wait message before it, so the failed send did not start
        // the cooldown.
        assertFalse(await("[dialog to Steve]").contains("Please wait"));
    }

    @Test
    void requestMistakesReopenTheDialogWithTheTextKept() throws Exception {
        // "too short" is 9 characters, one under the 10-character minimum.
        type("join Steve", "as Steve /evrotro", "input Steve issue_description too short",
                "input Steve pricing_ack true", "click Steve Send Request");
        await("Please describe the issue (at least 10 characters).");
        // The reopened dialog shows the typed text as the input's starting value.
        await("input issue_description (Describe the issue) = \"too short\"");

        // Only the description is entered again, and the earlier pricing tick does not carry over,
        // so this send fails on the pricing check.
        type("input Steve issue_description long enough now", "click Steve Send Request");
        await("Please confirm that you understand the pricing before sending the request.");
        await("= \"long enough now\"");
        // Neither attempt reached the relay.
        assertTrue(relay.received.isEmpty());
    }

    @Test
    void setupDialogStartsFromTheConfigOrTheMotd() throws Exception {
        // Alex opens setup in game, and the console then tries the same and is refused with a
        // hint.
        type("join Alex op", "as Alex /evrotro setup", "evrotro setup");

        await("[dialog to Alex]");
        // With server-name empty in the config, the name field starts from the first MOTD line.
        await("input server_name (Server name) = \"Test Realm\"");
        await("input discord_username (Discord username) = \"@\"");
        await("[to CONSOLE] [EvroTro] Run this in-game, or set server-name and server-address in config.yml.");
    }

    @Test
    void savedSetupIsWrittenAndLeadsIntoTheRequestDialog() throws Exception {
        // The space makes the address invalid. The Discord name is shown back lower-cased as
        // "@alex_01".
        type("join Alex op", "as Alex /evrotro", "input Alex server_address play.example.com 25565",
                "input Alex discord_username @Alex_01", "click Alex Save");
        await("Please enter a valid address");
        await("= \"play.example.com 25565\"");
        await("= \"@alex_01\"");

        type("input Alex server_address play.example.com", "click Alex Save");
        await("[to Alex] [EvroTro] Saved Test Realm, reachable at play.example.com.");
        await("[dialog to Alex]");
        await("input issue_description");
        // The saved file holds the Discord name without '@' and in lower case.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(
                run.resolve("plugins/EvroTro/config.yml").toFile());
        assertEquals("Test Realm", config.getString("server-name"));
        assertEquals("play.example.com", config.getString("server-address"));
        assertEquals("alex_01", config.getString("discord-username"));
    }

    @Test
    void infoShowsTheDetectedAddressWithItsPort() throws Exception {
        // Nothing is configured, so info shows the detected address with its port and reports
        // Discord as not set.
        type("evrotro info");

        await("[to CONSOLE] [EvroTro] Server name: Test Realm");
        await("Connect address: 127.0.0.1:25570 (auto-detected, run /evrotro setup to set it)");
        await("Discord: not set");
        await("Request cooldown: 5m");
    }

    @Test
    void reloadRereadsTheConfig() throws Exception {
        Path file = run.resolve("plugins/EvroTro/config.yml");
        // Edits the file directly, replacing the empty defaults; the replace only works because
        // the bundled config writes these keys as empty quoted strings.
        Files.writeString(file, Files.readString(file).replace("server-name: \"\"", "server-name: Other")
                .replace("server-address: \"\"", "server-address: mc.example.org"));
        type("evrotro reload", "evrotro info");

        await("[to CONSOLE] [EvroTro] Configuration reloaded.");
        await("Server name: Other");
        // A configured address gets no port added, unlike the detected one.
        await("Connect address: mc.example.org (configured)");
    }

    @Test
    void otherWordsGiveUsageAndAdminWordsNeedThePermission() throws Exception {
        // help is not an admin word, so Steve gets usage without the Admin line; setup is one, so
        // he gets the permission message.
        type("join Steve", "as Steve /evrotro help", "as Steve /evrotro setup", "evrotro help");

        String steve = await("[to Steve] [EvroTro] You do not have permission to do that.");
        assertTrue(steve.contains("[to Steve] [EvroTro] Usage: /evrotro"), steve);
        assertFalse(steve.contains("Admin:"), steve);
        await("[to CONSOLE] [EvroTro] Usage: /evrotro");
        await("[to CONSOLE] [EvroTro] Admin: /evrotro setup | /evrotro info | /evrotro reload");
    }

    @Test
    void tabCompletesAdminWordsForAdminsOnly() throws Exception {
        // Completion matches the prefix regardless of case, so "RE" gives reload. An empty word
        // gives the console all three admin words and Steve none.
        type("join Alex op", "join Steve", "tab Alex /evrotro RE", "tab console /evrotro ", "tab Steve /evrotro ");

        await("[tab Alex] [reload]");
        await("[tab console] [setup, info, reload]");
        await("[tab Steve] []");
    }
}
