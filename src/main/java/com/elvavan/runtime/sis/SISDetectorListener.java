/*
 * Watches joins and schedules one delayed check per configured delay. Each check looks for any SIS
 * channel among those the client listens on and, on the first hit, marks the player and has the
 * runtime create or reuse the bridge and send it hello. On quit, the player is unmarked and the
 * bridge, if present, drops their state. Once no detected players remain, the runtime is asked
 * whether the bridge can be unloaded.
 */
package com.elvavan.runtime.sis;

import com.elvavan.runtime.PulseThreadRuntimePlugin;
import com.pulsethread.PulseThreadCore;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Detects players whose client registers SIS plugin channels.
 *
 * <p>The embedded SIS bridge is started only when such a client is detected.
 */
public final class SISDetectorListener implements Listener {

    private final PulseThreadRuntimePlugin runtime;
    private final PulseThreadCore core;

    private final Set<UUID> detected = ConcurrentHashMap.newKeySet();

    private final boolean enabled;

    private final List<Integer> detectionDelays;

    public SISDetectorListener(PulseThreadRuntimePlugin runtime, PulseThreadCore core) {
        this.runtime = runtime;
        this.core = core;

        // When disabled, only the join checks are skipped; quits still reach an existing bridge.
        this.enabled = core.getConfig().getBoolean("runtime.sis.enabled", true);

        // Detection is retried after each configured delay after join, e.g. [1, 40].
        List<Integer> cfg = core.getConfig().getIntegerList("runtime.sis.detection.check-delays-ticks");
        if (cfg == null || cfg.isEmpty()) {
            this.detectionDelays = List.of(1, 40);
        } else {
            // Nulls and negative delays are dropped and duplicates removed; for example, [1, 40,
            // 40, -5] gives [1, 40]. If every entry is removed, no checks are scheduled.
            this.detectionDelays = cfg.stream()
                    .filter(value -> value != null && value >= 0)
                    .distinct()
                    .toList();
        }
    }

    /**
     * Checks that run after a successful one, or after the player has left, return without effect.
     */
    private void tryDetect(UUID uuid) {
        if (uuid == null) return;

        // Already detected: nothing to do.
        if (detected.contains(uuid)) {
            return;
        }

        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !player.isOnline()) return;

        var channels = player.getListeningPluginChannels();
        if (channels == null || channels.isEmpty()) return;

        // The client registers at least one SIS channel.
        boolean signalSis = channels.contains(PulseSISProtocol.HELLO_S2C)
                || channels.contains(PulseSISProtocol.RAY_REQUEST_S2C)
                || channels.contains(PulseSISProtocol.HELLO_C2S)
                || channels.contains(PulseSISProtocol.RAY_RESPONSE_C2S);

        if (!signalSis) {
            return;
        }

        // The player is marked before the bridge is contacted, so later delayed checks stop here
        // even if sending hello fails.
        detected.add(uuid);
        runtime.ensureSisBridge().onDetected(player);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!enabled) return;

        UUID uuid = event.getPlayer().getUniqueId();

        for (int delay : detectionDelays) {
            Bukkit.getScheduler().runTaskLater(runtime, () -> tryDetect(uuid), delay);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        detected.remove(uuid);

        // peekSisBridge is used so a quit never creates a bridge.
        PulseSISBridge bridge = runtime.peekSisBridge();
        if (bridge != null) {
            bridge.onPlayerQuit(uuid);
            // A detected SIS player whose hello is still on its way keeps the idle bridge.
            if (detected.isEmpty()) runtime.maybeUnloadSisBridge();
        }
    }

    public boolean isDetected(UUID uuid) {
        return detected.contains(uuid);
    }
}
