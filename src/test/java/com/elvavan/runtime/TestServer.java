/*
 * Builds a server with ExampleServer, looks up its "world" world and copies every message the
 * server logger publishes into a thread-safe list that logged searches. Tests use start, or the
 * constructor then config then enable, inside try-with-resources. enable turns the plugins on and
 * only then fills plugin and core, and close shuts the server down. await polls a condition from
 * the test thread for work done on other threads.
 */
package com.elvavan.runtime;

import static org.junit.jupiter.api.Assertions.fail;

import com.pulsethread.PulseThreadCore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import standin.ExampleServer;

/**
 * The stand-in server as the README's start builds it, keeping every log line.
 */
public final class TestServer implements AutoCloseable {

    public final Path folder;
    public final Server server;
    public final World world;
    /**
     * CopyOnWriteArrayList, because tasks on other threads can log while a test is reading the
     * list through logged.
     */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Null until enable has run, like core below.
     */
    public PulseThreadRuntimePlugin plugin;
    public PulseThreadCore core;

    public TestServer(Path folder) {
        this.folder = folder;
        this.server = ExampleServer.createServer(folder);
        this.world = server.getWorld("world");
        // The handler keeps only getMessage, the unformatted text without level or parameters, so
        // logged matches against that.
        server.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Started with both plug-ins enabled. */
    public static TestServer start(Path folder) {
        return new TestServer(folder).enable();
    }

    public TestServer enable() {
        ExampleServer.enablePlugins(server);
        plugin = (PulseThreadRuntimePlugin) server.getPluginManager().getPlugin("ElvaVan");
        core = (PulseThreadCore) server.getPluginManager().getPlugin("PulseThreadCore");
        return this;
    }

    /** Writes a plug-in's config.yml before it is enabled. */
    public TestServer config(String pluginName, String yaml) throws IOException {
        Files.createDirectories(folder.resolve("plugins").resolve(pluginName));
        Files.writeString(folder.resolve("plugins").resolve(pluginName).resolve("config.yml"), yaml);
        return this;
    }

    /**
     * Substring match over every captured line: true if any line contains part.
     */
    public boolean logged(String part) {
        return log.stream().anyMatch(line -> line.contains(part));
    }

    /** Waits up to five seconds for work that another thread does. */
    public static void await(BooleanSupplier done) {
        // The deadline is five seconds ahead on the nanoTime clock. fail throws, which ends the
        // loop as a test failure.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out");
            // Busy-waits with a spin hint instead of sleeping, so the condition is checked again
            // as soon as possible.
            Thread.onSpinWait();
        }
    }

    public Player join(String name, Player.Client client) {
        // New players stand at (0.5, 64, 0.5) in the main world.
        Player player = new Player(name, new Location(world, 0.5, 64, 0.5), client);
        server.join(player);
        return player;
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
