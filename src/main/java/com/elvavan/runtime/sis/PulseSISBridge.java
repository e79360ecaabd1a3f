/*
 * Sends ray-trace requests to players whose client answered the SIS hello with a matching protocol
 * and the raytrace capability, and computes the ray on the server in every other case. Each client
 * request is held in a pending map keyed by request id until a response arrives, the player quits,
 * the bridge stops or a per-tick timer expires it, and exactly one of these completes its future.
 * A random share of client answers, and every answer from players whose trust is at or below a
 * threshold, is recomputed on the server. A match raises the player's bounded trust score, and a
 * mismatch lowers it and replaces the client result with the server one.
 */
package com.elvavan.runtime.sis;

import com.pulsethread.PulseThreadCore;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Embedded SIS server bridge (no external mod dependency).
 *
 * <p>Runs only when at least one SIS-capable client is detected.
 */
public final class PulseSISBridge implements PluginMessageListener {

    /**
     * Protocol number and capability bitmask from a client's last hello.
     */
    private record ClientCaps(int protocol, int capabilities) {}

    /**
     * One outstanding client request: startTick is the tickCounter value when it was sent, and the
     * request is kept so the server can recompute the ray on verification or timeout.
     */
    private static final class PendingRay {
        private final UUID requestId;
        private final UUID playerUuid;
        private final long startTick;
        private final int timeoutTicks;
        private final SISRayRequest request;
        private final CompletableFuture<SISRayResponse> future;

        private PendingRay(UUID requestId,
                           UUID playerUuid,
                           long startTick,
                           int timeoutTicks,
                           SISRayRequest request,
                           CompletableFuture<SISRayResponse> future) {
            this.requestId = requestId;
            this.playerUuid = playerUuid;
            this.startTick = startTick;
            this.timeoutTicks = timeoutTicks;
            this.request = request;
            this.future = future;
        }
    }

    private final JavaPlugin plugin;
    private final PulseThreadCore core;
    private final Logger logger;

    /**
     * Capabilities per player, as reported by hello.
     */
    private final Map<UUID, ClientCaps> clientCaps = new ConcurrentHashMap<>();
    /**
     * Players whose hello matched the protocol and set the raytrace bit; together with pending,
     * this decides isIdle.
     */
    private final Set<UUID> activeRayClients = ConcurrentHashMap.newKeySet();
    /**
     * Outstanding client requests keyed by request id, not by player, so one player can have
     * several in flight.
     */
    private final Map<UUID, PendingRay> pending = new ConcurrentHashMap<>();
    /**
     * Per-player trust score, starting at 0 on first hello and kept within [trustMin, trustMax].
     */
    private final Map<UUID, Integer> trust = new ConcurrentHashMap<>();

    /**
     * Advances only while the timeout timer runs and is never reset, so ages measured against
     * startTick stay consistent across timer restarts.
     */
    private volatile long tickCounter = 0;
    private volatile BukkitTask timeoutTask;

    private final int timeoutTicks;
    private final double verifyChance;
    private final int trustPenalty;
    private final int trustReward;
    private final int trustMin;
    private final int trustMax;
    private final int trustForceVerifyAtOrBelow;
    private final double distEps;

    private volatile boolean started = false;

    public PulseSISBridge(JavaPlugin plugin, PulseThreadCore core) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.core = Objects.requireNonNull(core, "core");
        this.logger = plugin.getLogger();

        // A timeout of at least one tick is enforced, so every client request gets at least one
        // timer pass.
        this.timeoutTicks = Math.max(1, core.getConfig().getInt("runtime.sis.ray.timeout-ticks", 20));
        // A configured chance below 0, above 1 or NaN is pulled to 0..1.
        this.verifyChance = clamp01(core.getConfig().getDouble("runtime.sis.ray.verify-chance", 0.05));

        this.trustPenalty = Math.max(1, core.getConfig().getInt("runtime.sis.ray.trust-penalty", 5));
        this.trustReward = Math.max(0, core.getConfig().getInt("runtime.sis.ray.trust-reward", 1));
        // trustMin is forced to 0 or below and trustMax to 0 or above, so the starting score of 0
        // is always inside the range.
        this.trustMin = Math.min(0, core.getConfig().getInt("runtime.sis.ray.trust-min", -50));
        this.trustMax = Math.max(0, core.getConfig().getInt("runtime.sis.ray.trust-max", 50));
        // Not clamped; with the defaults, a penalty of 5 and a threshold of -10, two mismatches
        // from 0 (0, -5, -10) make every later response verified.
        this.trustForceVerifyAtOrBelow = core.getConfig().getInt("runtime.sis.ray.trust-force-verify-at-or-below", -10);

        this.distEps = Math.max(0.0, core.getConfig().getDouble("runtime.sis.ray.verify-distance-eps", 0.35));
    }

    /**
     * Synchronized with stop, and a repeat call does nothing; the incoming channels route client
     * packets to onPluginMessageReceived.
     */
    public synchronized void start() {
        if (started) return;

        var messenger = Bukkit.getMessenger();
        messenger.registerOutgoingPluginChannel(plugin, PulseSISProtocol.HELLO_S2C);
        messenger.registerOutgoingPluginChannel(plugin, PulseSISProtocol.RAY_REQUEST_S2C);

        messenger.registerIncomingPluginChannel(plugin, PulseSISProtocol.HELLO_C2S, this);
        messenger.registerIncomingPluginChannel(plugin, PulseSISProtocol.RAY_RESPONSE_C2S, this);

        started = true;
        logger.info("[SIS] Embedded bridge started (protocol=" + PulseSISProtocol.PROTOCOL_VERSION + ")");
    }

    /**
     * Does nothing unless started. Otherwise it cancels the timer, unregisters channels ignoring
     * any failure, and drops all per-player state.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }

        tryStopTimeoutTask();

        try {
            var messenger = Bukkit.getMessenger();
            messenger.unregisterIncomingPluginChannel(plugin, PulseSISProtocol.HELLO_C2S, this);
            messenger.unregisterIncomingPluginChannel(plugin, PulseSISProtocol.RAY_RESPONSE_C2S, this);

            messenger.unregisterOutgoingPluginChannel(plugin, PulseSISProtocol.HELLO_S2C);
            messenger.unregisterOutgoingPluginChannel(plugin, PulseSISProtocol.RAY_REQUEST_S2C);
        } catch (Throwable ignored) {
        }

        clientCaps.clear();
        activeRayClients.clear();
        // Pending futures are failed, not dropped, so callers waiting on them are released.
        pending.values().forEach(pendingRay -> pendingRay.future.completeExceptionally(new RuntimeException("SIS bridge stopped")));
        pending.clear();
        trust.clear();

        started = false;
        logger.info("[SIS] Embedded bridge stopped.");
    }

    public boolean isStarted() {
        return started;
    }

    public boolean hasRayClient(UUID uuid) {
        return uuid != null && activeRayClients.contains(uuid);
    }

    /**
     * Sending hello is the server's half of the handshake; capabilities are only recorded once the
     * client answers on HELLO_C2S.
     */
    public void onDetected(Player player) {
        if (player == null) return;

        // The bridge starts lazily on the first detected player.
        if (!started) start();

        var channels = player.getListeningPluginChannels();

        // Clients not listening for hello are left alone, so they never get ray requests.
        if (!channels.contains(PulseSISProtocol.HELLO_S2C)) {
            return;
        }

        try {
            byte[] payload = SISPacketCodec.encodeHelloS2C(PulseSISProtocol.PROTOCOL_VERSION);
            player.sendPluginMessage(plugin, PulseSISProtocol.HELLO_S2C, payload);
        } catch (Throwable t) {
            logger.warning("[SIS] Failed to send hello to " + player.getName() + ": " + t.getMessage());
        }
    }

    /**
     * Clears all state for the player and fails their outstanding requests; requests of other
     * players stay pending.
     */
    public void onPlayerQuit(UUID uuid) {
        if (uuid == null) return;

        clientCaps.remove(uuid);
        activeRayClients.remove(uuid);
        trust.remove(uuid);

        // removeIf on the values view removes the entries from the map itself.
        pending.values().removeIf(pendingRay -> {
            if (!pendingRay.playerUuid.equals(uuid)) return false;
            pendingRay.future.completeExceptionally(new RuntimeException("SIS request cancelled: player left"));
            return true;
        });

        // The timer stops once no request of any player remains.
        tryStopTimeoutTaskIfIdle();
    }

    /**
     * Always returns a future. It is already completed with a server result when the feature is
     * off, the client lacks the capability or channel, or the send fails. Otherwise it completes
     * later through a response, the timeout or a quit. Null profile, origin and direction become
     * GENERIC, (0,0,0) and +Z, and a negative maxDistance becomes 0.
     */
    public CompletableFuture<SISRayResponse> requestRay(Player player,
                                                        Vector origin,
                                                        Vector direction,
                                                        double maxDistance,
                                                        SISRayProfile profile,
                                                        int flags) {
        if (player == null) {
            CompletableFuture<SISRayResponse> failed = new CompletableFuture<>();
            failed.completeExceptionally(new IllegalArgumentException("player is null"));
            return failed;
        }

        // With client rays disabled, the ray is traced on the server at once and no pending entry
        // or timer is created.
        if (!core.getConfig().getBoolean("runtime.sis.ray.enabled", true)) {
            UUID requestId = UUID.randomUUID();
            SISRayProfile resolvedProfile = profile == null ? SISRayProfile.GENERIC : profile;
            Vector resolvedOrigin = origin == null ? new Vector(0, 0, 0) : origin;
            Vector resolvedDirection = direction == null ? new Vector(0, 0, 1) : direction;

            SISRayRequest request = new SISRayRequest(
                    requestId,
                    resolvedProfile,
                    resolvedOrigin,
                    resolvedDirection,
                    Math.max(0.0, maxDistance),
                    flags
            );
            return CompletableFuture.completedFuture(computeServer(player, request));
        }

        // The client is used only on an exact protocol match with the raytrace bit set; for
        // example, capabilities 3 qualify and 2 do not.
        ClientCaps caps = clientCaps.get(player.getUniqueId());
        boolean canUseClientRay = caps != null
                && caps.protocol == PulseSISProtocol.PROTOCOL_VERSION
                && (caps.capabilities & PulseSISProtocol.CAP_RAYTRACE) != 0;

        boolean hasRayChannel = canUseClientRay
                && player.getListeningPluginChannels().contains(PulseSISProtocol.RAY_REQUEST_S2C);

        if (!canUseClientRay || !hasRayChannel) {
            return CompletableFuture.completedFuture(computeServer(player,
                    new SISRayRequest(
                            UUID.randomUUID(),
                            profile == null ? SISRayProfile.GENERIC : profile,
                            origin == null ? new Vector(0, 0, 0) : origin,
                            direction == null ? new Vector(0, 0, 1) : direction,
                            Math.max(0.0, maxDistance),
                            flags
                    )));
        }

        UUID requestId = UUID.randomUUID();

        SISRayProfile resolvedProfile = profile == null ? SISRayProfile.GENERIC : profile;
        Vector resolvedOrigin = origin == null ? new Vector(0, 0, 0) : origin;
        Vector resolvedDirection = direction == null ? new Vector(0, 0, 1) : direction;

        SISRayRequest rayRequest = new SISRayRequest(
                requestId,
                resolvedProfile,
                resolvedOrigin,
                resolvedDirection,
                Math.max(0.0, maxDistance),
                flags
        );

        CompletableFuture<SISRayResponse> future = new CompletableFuture<>();
        // The entry is registered before sending, so a response handled right after the send finds
        // it.
        pending.put(requestId, new PendingRay(requestId, player.getUniqueId(), tickCounter, timeoutTicks, rayRequest, future));

        try {
            byte[] payload = SISPacketCodec.encodeRayRequest(rayRequest);
            player.sendPluginMessage(plugin, PulseSISProtocol.RAY_REQUEST_S2C, payload);
        } catch (Throwable t) {
            pending.remove(requestId);
            future.complete(computeServer(player, rayRequest));
            return future;
        }

        ensureTimeoutTask();
        return future;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] data) {
        // Packets on other channels are ignored.
        if (player == null || channel == null || data == null) return;

        // Decode errors are logged with the player and channel, and any other failure is logged;
        // nothing propagates back to the messenger.
        try {
            if (PulseSISProtocol.HELLO_C2S.equals(channel)) {
                handleHello(player, SISPacketCodec.decodeHelloC2S(data));
                return;
            }

            if (PulseSISProtocol.RAY_RESPONSE_C2S.equals(channel)) {
                handleRayResponse(player, SISPacketCodec.decodeRayResponse(data));
            }
        } catch (IOException ioe) {
            logger.warning("[SIS] Bad packet from " + player.getName() + " on " + channel + ": " + ioe.getMessage());
        } catch (Throwable t) {
            logger.warning("[SIS] Packet handler failed: " + t.getMessage());
        }
    }

    private void handleHello(Player player, SISPacketCodec.HelloC2S hello) {
        int proto = hello.clientProtocol();
        int caps = hello.capabilities();

        clientCaps.put(player.getUniqueId(), new ClientCaps(proto, caps));
        // putIfAbsent keeps an existing score, so sending hello again does not reset trust.
        trust.putIfAbsent(player.getUniqueId(), 0);

        // Each hello recomputes eligibility, so a later hello without the raytrace bit removes the
        // player from activeRayClients.
        boolean supports = proto == PulseSISProtocol.PROTOCOL_VERSION
                && (caps & PulseSISProtocol.CAP_RAYTRACE) != 0;

        if (supports) {
            activeRayClients.add(player.getUniqueId());
        } else {
            activeRayClients.remove(player.getUniqueId());
        }

        logger.info("[SIS] client hello: player=" + player.getName() + ", proto=" + proto + ", caps=" + caps);
    }

    private void handleRayResponse(Player player, SISRayResponse response) {
        // Responses with an unknown id, or for another player's request, are dropped.
        PendingRay pendingRay = pending.get(response.requestId());
        if (pendingRay == null || !pendingRay.playerUuid.equals(player.getUniqueId())) return;
        // The two-argument remove succeeds for only one caller, so a response racing the timeout
        // or a quit cannot complete the future twice.
        if (!pending.remove(response.requestId(), pendingRay)) return;

        // Unverified responses pass through unchanged and leave trust untouched.
        if (!shouldVerify(player.getUniqueId())) {
            pendingRay.future.complete(response);
            tryStopTimeoutTaskIfIdle();
            return;
        }

        SISRayResponse server = computeServer(player, pendingRay.request);
        boolean ok = roughlyMatches(server, response);

        // A match adds trustReward, which may be 0, and the client's answer is kept.
        if (ok) {
            bumpTrust(player.getUniqueId(), trustReward);
            pendingRay.future.complete(response);
        } else {
            bumpTrust(player.getUniqueId(), -trustPenalty);

            logger.warning("[SIS] ray mismatch (player=" + player.getName() +
                    ", trust=" + trust.getOrDefault(player.getUniqueId(), 0) + ") " +
                    "client=" + summarize(response) + " server=" + summarize(server));

            // On mismatch the server-computed result is used instead of the client's.
            pendingRay.future.complete(server);
        }

        tryStopTimeoutTaskIfIdle();
    }

    private boolean shouldVerify(UUID player) {
        int t = trust.getOrDefault(player, 0);

        // At or below the threshold, verification is forced; otherwise it happens with probability
        // verifyChance, about 1 in 20 at 0.05.
        if (t <= trustForceVerifyAtOrBelow) {
            return true;
        }

        return ThreadLocalRandom.current().nextDouble() < verifyChance;
    }

    /**
     * An absent score counts as 0, and the result is clamped; for example, -48 with a penalty of 5
     * gives -53, stored as -50.
     */
    private void bumpTrust(UUID player, int delta) {
        trust.compute(player, (k, current) -> {
            int cur = current == null ? 0 : current;
            int next = cur + delta;

            if (next < trustMin) next = trustMin;
            if (next > trustMax) next = trustMax;

            return next;
        });
    }

    /**
     * Both sides must agree on hit or miss and, on a hit, on the exact block; distances must also
     * differ by at most distEps, so 4.10 against 4.40 passes with 0.35.
     */
    private boolean roughlyMatches(SISRayResponse server, SISRayResponse client) {
        if (server.hit() != client.hit()) {
            return false;
        }

        // A hit with a missing block on either side counts as a mismatch.
        if (server.hit()) {
            SISBlockPos s = server.hitBlock();
            SISBlockPos c = client.hitBlock();

            if (s == null || c == null) return false;

            if (s.x() != c.x() || s.y() != c.y() || s.z() != c.z()) {
                return false;
            }
        }

        // Misses are compared by distance too; a server miss reports the full maxDistance.
        return Math.abs(server.distance() - client.distance()) <= distEps;
    }

    private static String summarize(SISRayResponse response) {
        return "hit=" + response.hit() +
                ",dist=" + String.format("%.2f", response.distance()) +
                ",block=" + response.hitBlock() +
                ",dim=" + response.dimensionId();
    }

    /**
     * Traces against blocks in the player's current world, ignoring fluids and passable blocks.
     */
    private SISRayResponse computeServer(Player player, SISRayRequest request) {
        World world = player.getWorld();

        // A null or near-zero direction becomes +Z, and any other is normalized, so the trace
        // length equals maxDistance.
        Vector dir = (request.direction() == null || request.direction().lengthSquared() < 1.0e-12)
                ? new Vector(0, 0, 1)
                : request.direction().clone().normalize();

        // Only a null origin falls back to the player's eye position.
        Vector origin = request.origin() == null
                ? new Vector(player.getEyeLocation().getX(), player.getEyeLocation().getY(), player.getEyeLocation().getZ())
                : request.origin();

        double max = Math.max(0.0, request.maxDistance());

        RayTraceResult hit = world.rayTraceBlocks(origin.toLocation(world), dir, max, FluidCollisionMode.NEVER, true);

        boolean hitBlock = hit != null && hit.getHitBlock() != null;

        Vector hitPos;
        if (hitBlock && hit.getHitPosition() != null) {
            hitPos = hit.getHitPosition().clone();
        } else {
            // On a miss, the reported point lies at maxDistance along the ray, so a miss with max
            // 8 reports distance 8.
            hitPos = origin.clone().add(dir.clone().multiply(max));
        }

        double distance = hitPos.distance(origin);

        SISBlockPos blockPos = null;
        if (hitBlock) {
            Block b = hit.getHitBlock();
            if (b != null) {
                blockPos = new SISBlockPos(b.getX(), b.getY(), b.getZ());
            }
        }

        String dimension = world.getKey().toString();
        // Sky light and the underground flag are always reported as 0 and false.
        long skyLight = 0L;
        boolean underground = false;

        return new SISRayResponse(
                request.requestId(),
                hitBlock,
                distance,
                hitPos,
                blockPos,
                dimension,
                skyLight,
                underground
        );
    }

    /**
     * Runs at most one timer, every tick, that ages pending requests and stops itself when none
     * remain.
     */
    private void ensureTimeoutTask() {
        if (timeoutTask != null) return;

        timeoutTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            tickCounter++;

            if (pending.isEmpty()) {
                tryStopTimeoutTask();
                return;
            }

            Iterator<PendingRay> iterator = pending.values().iterator();

            while (iterator.hasNext()) {
                PendingRay pendingRay = iterator.next();

                // A request expires once its age reaches timeoutTicks; one sent at tick 100 with a
                // timeout of 20 expires when the counter reaches 120.
                if (tickCounter - pendingRay.startTick < pendingRay.timeoutTicks) {
                    continue;
                }

                // The entry is removed before completion, so a late client response finds nothing
                // and is ignored.
                iterator.remove();

                // An expired request is answered by the server if the player is online, and failed
                // otherwise.
                Player player = Bukkit.getPlayer(pendingRay.playerUuid);
                if (player != null) {
                    pendingRay.future.complete(computeServer(player, pendingRay.request));
                } else {
                    pendingRay.future.completeExceptionally(new RuntimeException("SIS request timed out and player left"));
                }
            }

            if (pending.isEmpty()) {
                tryStopTimeoutTask();
            }
        }, 1L, 1L);
    }

    /**
     * Called after each completion, so the timer does not keep running once nothing is pending.
     */
    private void tryStopTimeoutTaskIfIdle() {
        if (!pending.isEmpty()) return;
        tryStopTimeoutTask();
    }

    private void tryStopTimeoutTask() {
        try {
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps NaN and negatives to 0 and values above 1 to 1.
     */
    private static double clamp01(double value) {
        if (Double.isNaN(value)) return 0.0;

        if (value < 0.0) return 0.0;

        if (value > 1.0) return 1.0;

        return value;
    }

    /**
     * True only when no player is ray-capable and no request is outstanding.
     */
    public boolean isIdle() {
        return activeRayClients.isEmpty() && pending.isEmpty();
    }
}
