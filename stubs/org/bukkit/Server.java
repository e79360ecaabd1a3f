// Stand-in for the Minecraft server: worlds, players, plug-ins, plugin messaging and a primary
// thread that runs the scheduler tick by tick. Not the game itself.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {

    /** Prints every log line of the server and its plug-ins as "[LEVEL] [Name] message". */
    private static final Handler CONSOLE = new Handler() {
        @Override
        public void publish(LogRecord record) {
            System.out.println("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage());
            if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
        }

        @Override
        public void flush() {
            System.out.flush();
        }

        @Override
        public void close() {
        }
    };

    private final Logger logger = newLogger("Server", null);
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Queue<Runnable> fromClients = new ConcurrentLinkedQueue<>();
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler = new BukkitScheduler(logger);
    private final Messenger messenger = new Messenger();
    private final ExecutorService primary;
    private volatile Thread primaryThread;

    /** Starts a server whose plug-ins keep their data under folder/plugins. */
    public Server(File folder) {
        this.pluginManager = new PluginManager(new File(folder, "plugins"), logger);
        this.primary = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Server thread");
            t.setDaemon(true);
            primaryThread = t;
            return t;
        });
        sync(() -> {});
    }

    /**
     * A logger that is not kept by name, so each server and plug-in starts with its own. Its lines
     * go to the parent's handlers, or to the console when it has no parent.
     */
    public static Logger newLogger(String name, Logger parent) {
        Logger created = new Logger(name, null) {};
        if (parent == null) created.addHandler(CONSOLE);
        else created.setParent(parent);
        return created;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, n -> new World(n, logger));
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    /** Runs the call on the primary thread and waits for it. */
    public <T> T call(Callable<T> call) {
        try {
            return isPrimaryThread() ? call.call() : primary.submit(call).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void sync(Runnable action) {
        call(() -> {
            action.run();
            return null;
        });
    }

    /** Runs the given number of server ticks on the primary thread. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            sync(() -> {
                for (Runnable message; (message = fromClients.poll()) != null; ) message.run();
                scheduler.tick();
            });
        }
    }

    /** A player's client sent a plugin message: it reaches the plug-ins at the next tick. */
    public void receiveFromClient(Player player, String channel, byte[] message) {
        fromClients.add(() -> messenger.dispatchIncomingMessage(player, channel, message));
    }

    public void join(Player player) {
        sync(() -> {
            players.put(player.getUniqueId(), player);
            pluginManager.callEvent(new PlayerJoinEvent(player));
        });
    }

    public void quit(Player player) {
        sync(() -> {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            players.remove(player.getUniqueId());
        });
    }

    /** Disables every plug-in, last loaded first, and stops the server's threads. */
    public void shutdown() {
        sync(pluginManager::disablePlugins);
        scheduler.shutdown();
        primary.shutdown();
    }
}
