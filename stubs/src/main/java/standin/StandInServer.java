/*
 * Stand-in for a Paper server: the host's part and no more. It reads server.properties (server-port,
 * max-players, motd), loads each jar in plugins/ and enables it, then runs the console on one main
 * thread: a line typed there and a task that Bukkit.getScheduler().runTask queues wait in the same
 * queue. Console commands:
 *   evrotro ... or /evrotro ...        run as the console, which has every permission
 *   join NAME [op] / quit NAME         a player joins at the spawn point of "world", or leaves
 *   as NAME /evrotro ...               that player runs the command
 *   tab NAME /evrotro PARTIAL          prints the completions (NAME may be console)
 *   input NAME KEY VALUE...            fills one input of that player's open dialog
 *   click NAME LABEL                   presses that button of the player's open dialog
 *   stop                               disables the plugins and exits
 * main also starts the HTTPS stand-in (SupportRelay) and stops it with the server.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {

    /** The loaded plugins, in the order they were enabled. */
    public final List<JavaPlugin> plugins = new ArrayList<>();

    private final Path folder;
    private final PrintStream out;
    private final int port;
    private final int maxPlayers;
    private final Component motd;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    /** Each declared permission's default from plugin.yml: true, false, op or not op. */
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("[to CONSOLE] " + plain(message));
        }
    };
    private volatile Thread mainThread;
    private boolean running = true;

    public StandInServer(Path folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        Properties properties = new Properties();
        Path file = folder.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        port = Integer.parseInt(properties.getProperty("server-port", "25565"));
        maxPlayers = Integer.parseInt(properties.getProperty("max-players", "20"));
        motd = Component.text(properties.getProperty("motd", "A Minecraft Server"));
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        SupportRelay relay = SupportRelay.start(System.out);
        StandInServer server = new StandInServer(Path.of(""), System.out);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    server.command(line);
                }
            } catch (IOException e) {
                server.print("[server] console: " + e);
            }
            server.command("stop");
        });
        reader.setDaemon(true);
        reader.start();
        server.run();
        relay.stop();
    }

    /** Queues one console line for the main thread. */
    public void command(String line) {
        tasks.add(() -> dispatch(line));
    }

    /** Runs the main thread on the caller's: loads the plugins, then the queue until stop. */
    public void run() {
        mainThread = Thread.currentThread();
        loadPlugins();
        while (running) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                break;
            } catch (RuntimeException e) {
                print("[server] " + e);
            }
        }
        plugins.forEach(this::disablePlugin);
        print("[server] stopped");
    }

    private void loadPlugins() {
        File[] jars = folder.resolve("plugins").toFile().listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                Map<?, ?> description;
                try (JarFile file = new JarFile(jar)) {
                    description = new Yaml().load(file.getInputStream(file.getEntry("plugin.yml")));
                }
                if (description.get("permissions") instanceof Map<?, ?> permissions) {
                    permissions.forEach((name, permission) -> permissionDefaults.put(String.valueOf(name),
                            permission instanceof Map<?, ?> values ? String.valueOf(values.get("default")) : "op"));
                }
                JavaPlugin plugin = JavaPluginLoader.loadPlugin(jar, description, this, out);
                plugins.add(plugin);
                print("[server] Enabling " + description.get("name") + " v" + description.get("version"));
                JavaPluginLoader.enablePlugin(plugin);
            } catch (Exception e) {
                print("[server] Could not load " + jar + ": " + e);
            }
        }
    }

    private void dispatch(String line) {
        String[] words = line.strip().split(" ", 3);
        switch (words[0]) {
            case "" -> {}
            case "stop" -> running = false;
            case "join" -> {
                players.put(words[1], new StandInPlayer(this, words[1], line.strip().endsWith(" op")));
                print("[server] " + words[1] + " joined");
            }
            case "quit" -> {
                player(words[1]).online = false;
                players.remove(words[1]);
                print("[server] " + words[1] + " left");
            }
            case "as" -> perform(player(words[1]), words[2]);
            case "tab" -> {
                CommandSender sender = words[1].equals("console") ? console : player(words[1]);
                // Taken from the unstripped line, so a trailing space asks for the next word.
                String[] typed = line.substring(line.indexOf('/') + 1).split(" ", -1);
                PluginCommand command = pluginCommand(typed[0]);
                print("[tab " + words[1] + "] " + (command == null ? List.of()
                        : command.tabComplete(sender, typed[0], Arrays.copyOfRange(typed, 1, typed.length))));
            }
            case "input" -> {
                String[] entry = words[2].split(" ", 2);
                player(words[1]).input(entry[0], entry.length > 1 ? entry[1] : "");
            }
            case "click" -> player(words[1]).click(words[2]);
            default -> perform(console, line.strip());
        }
    }

    private void perform(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = pluginCommand(words[0]);
        if (command == null) {
            print("[server] Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private PluginCommand pluginCommand(String label) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.isEnabled() && plugin.getCommand(label) != null) {
                return plugin.getCommand(label);
            }
        }
        return null;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " is online");
        }
        return player;
    }

    /** Bukkit's rule: a declared permission follows its default, an undeclared one is for ops only. */
    boolean hasPermission(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    void print(String line) {
        out.println(line);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public int getMaxPlayers() {
        return maxPlayers;
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "1.21.11-standin (MC: 1.21.11)";
    }

    @Override
    public Component motd() {
        return motd;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        JavaPluginLoader.disablePlugin((JavaPlugin) plugin);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register a task while disabled");
        }
        tasks.add(task);
        return new BukkitTask() {};
    }
}
