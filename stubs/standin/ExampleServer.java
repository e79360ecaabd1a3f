// The start: the server's part only, on the stand-in server. A world with a floor and a wall,
// PulseThreadCore's replacement and ElvaVan enabled, a player with the SIS client stand-in joins,
// 60 ticks run, the player quits and the plug-ins are disabled. Every log line is printed.
package standin;

import com.pulsethread.PulseThreadCore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class ExampleServer {

    private ExampleServer() {}

    public static void main(String[] args) throws IOException {
        Server server = createServer(Files.createTempDirectory("elvavan-server"));
        enablePlugins(server);
        Player steve = new Player("Steve", new Location(Bukkit.getWorld("world"), 0.5, 64, 0.5, -90f, 0f), new SisClient());
        server.join(steve);
        server.tick(60);
        server.quit(steve);
        server.tick(1);
        server.shutdown();
    }

    /** A server in folder with the world "world": a stone floor at y 63 and a stone wall at x 6. */
    public static Server createServer(Path folder) {
        Server server = new Server(folder.toFile());
        Bukkit.setServer(server);
        World world = server.createWorld("world");
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                world.getBlockAt(x, 63, z).setType(Material.STONE, false);
                if (x == 6 && z > -4 && z < 4) {
                    for (int y = 64; y < 68; y++) world.getBlockAt(x, y, z).setType(Material.STONE, false);
                }
            }
        }
        return server;
    }

    /** Enables PulseThreadCore's replacement, then loads ElvaVan from its plugin.yml and enables it. */
    public static void enablePlugins(Server server) {
        server.sync(() -> {
            PluginManager plugins = server.getPluginManager();
            plugins.enablePlugin(plugins.loadPlugin(Map.of("name", "PulseThreadCore", "main", PulseThreadCore.class.getName())));
            try (InputStream pluginYml = ExampleServer.class.getResourceAsStream("/plugin.yml")) {
                plugins.enablePlugin(plugins.loadPlugin(pluginYml));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
