// Stand-in for the server's plugin manager: loads plug-ins from their plugin.yml, enables and
// disables them, and hands events to the listeners they registered.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method) {}

    private final File pluginsFolder;
    private final Logger logger;
    private final Map<String, JavaPlugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(File pluginsFolder, Logger logger) {
        this.pluginsFolder = pluginsFolder;
        this.logger = logger;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public JavaPlugin loadPlugin(InputStream pluginYml) {
        return loadPlugin(new Yaml().<Map<String, Object>>load(pluginYml));
    }

    /**
     * Loads the plug-in that a plugin.yml describes: name, main class, and depend, whose plug-ins
     * must already be enabled.
     */
    public JavaPlugin loadPlugin(Map<String, Object> description) {
        String name = (String) description.get("name");
        // Here each depend must already be loaded and enabled, or loading throws; the server API
        // orders loading by depend instead.
        for (Object dependency : (List<?>) description.getOrDefault("depend", List.of())) {
            Plugin found = plugins.get(String.valueOf(dependency));
            if (found == null || !found.isEnabled()) {
                throw new IllegalStateException("Could not load " + name + ": " + dependency + " is not enabled");
            }
        }
        try {
            JavaPlugin plugin = Class.forName((String) description.get("main"))
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            plugin.init(name, new File(pluginsFolder, name), Server.newLogger(name, logger));
            plugins.put(name, plugin);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load " + name, e);
        }
    }

    public void enablePlugin(Plugin plugin) {
        logger.info("Enabling " + plugin.getName());
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /** Calls onDisable, then cancels the plug-in's tasks and drops its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        logger.info("Disabling " + plugin.getName());
        ((JavaPlugin) plugin).setEnabled(false);
        Bukkit.getScheduler().cancelTasks(plugin);
        // Channels the plug-in registered stay with the Messenger, while the server API's manager
        // also unregisters them on disable.
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public void disablePlugins() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        Collections.reverse(loaded);
        loaded.forEach(this::disablePlugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are seen, and no priority is read; the server API also takes
        // non-public handlers and sorts them by priority.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    public void callEvent(Object event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException e) {
                logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), e);
            }
        }
    }
}
