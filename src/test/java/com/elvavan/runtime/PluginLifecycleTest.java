/*
 * Checks the plugin's enable and disable cycle against a server that has the core plugin. Enabling
 * must log the link message, write config.yml under plugins/ElvaVan, make RuntimeRegistry
 * available and register the hello channels in both directions. A joining client then leads to a
 * SIS bridge, and disabling logs and unregisters both channels. The second test disables the core
 * before re-enabling ElvaVan and expects ElvaVan to refuse and disable itself.
 */
package com.elvavan.runtime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SisClient;

class PluginLifecycleTest {

    @TempDir
    Path folder;

    @Test
    void enablesWithTheCoreAndDisablesCleanly() {
        // The constructor and enable are called separately here, the same path start takes.
        try (TestServer s = new TestServer(folder).enable()) {
            Messenger messenger = s.server.getMessenger();
            assertTrue(s.logged("ElvaVan enabled and linked to PulseThreadCore."));
            assertTrue(Files.exists(folder.resolve("plugins/ElvaVan/config.yml")));
            assertTrue(RuntimeRegistry.isAvailable());
            assertTrue(messenger.isOutgoingChannelRegistered(s.plugin, "pulsethread:hello_s2c"));
            assertTrue(messenger.isIncomingChannelRegistered(s.plugin, "pulsethread:hello_c2s"));

            // Two ticks pass after the join before the bridge is looked up with peekSisBridge.
            s.join("Alex", new SisClient());
            s.server.tick(2);
            assertNotNull(s.plugin.peekSisBridge(), "the SIS detector listens for joins");

            // disablePlugin runs inside sync so that it happens on the primary thread.
            s.server.sync(() -> s.server.getPluginManager().disablePlugin(s.plugin));
            assertTrue(s.logged("ElvaVan disabled."));
            assertFalse(messenger.isOutgoingChannelRegistered(s.plugin, "pulsethread:hello_s2c"));
            assertFalse(messenger.isIncomingChannelRegistered(s.plugin, "pulsethread:hello_c2s"));
        }
    }

    @Test
    void disablesItselfWhenTheCoreIsNotEnabled() {
        try (TestServer s = TestServer.start(folder)) {
            PluginManager plugins = s.server.getPluginManager();
            // The order matters: ElvaVan goes first, then the core, so the re-enable finds the
            // core not enabled.
            s.server.sync(() -> {
                plugins.disablePlugin(s.plugin);
                plugins.disablePlugin(s.core);
                plugins.enablePlugin(s.plugin);
            });
            assertTrue(s.logged("PulseThreadCore not found or not enabled. Disabling ElvaVan."));
            assertFalse(s.plugin.isEnabled());
        }
    }
}
