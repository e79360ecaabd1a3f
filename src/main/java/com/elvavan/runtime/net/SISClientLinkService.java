/*
 * Lets players' clients run block ray traces for the server, and traces on the server whenever a
 * client is unsuitable or too slow. When a player joins, the server sends a hello carrying its
 * protocol version. The client's hello reply creates that player's state, and a config packet
 * follows if the versions match. Each ray call passes a chain of gates: version, capability,
 * trust, rate and in-flight budget. It then either traces on the server at once or sends a request
 * keyed by a random id, completed by the client's response or by a scheduled timeout, whichever
 * comes first.
 */
package com.elvavan.runtime.net;

import com.elvavan.runtime.ElvaVanManager;
import com.elvavan.runtime.api.RayHit;
import com.elvavan.runtime.api.RayProfile;
import com.pulsethread.api.ray.PulseRayHit;
import com.pulsethread.api.ray.PulseRayProfile;
import com.pulsethread.api.ray.PulseRayRequest;
import com.pulsethread.api.ray.PulseRayResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Server-side implementation of the SIS ↔ PulseThread client link.
 *
 * <p>The server offloads rays to linked clients via binary plugin channel packets.
 *
 * <p>This implementation focuses on:
 * <ul>
 *   <li>Protocol negotiation (hello / server_config)</li>
 *   <li>Basic trust verification + fallback to server-side ray tracing</li>
 *   <li>Rate limiting and in-flight budgets</li>
 * </ul>
 */
public final class SISClientLinkService implements PluginMessageListener, Listener {

    /**
     * Channel names come from SISProtocol, and client and server must use the same strings for
     * packets to reach the handlers below.
     */
    private static final String S2C_HELLO    = SISProtocol.HELLO_S2C;
    private static final String S2C_CONFIG   = SISProtocol.SERVER_CONFIG_S2C;
    private static final String S2C_REQUEST  = SISProtocol.RAY_REQUEST_S2C;
    private static final String C2S_HELLO    = SISProtocol.HELLO_C2S;
    private static final String C2S_RESPONSE = SISProtocol.RAY_RESPONSE_C2S;

    private final Plugin plugin;
    private final ElvaVanManager runtime;

    // Config
    private final boolean enabled;
    /**
     * Compared for exact equality with the client's hello version; any difference turns offload
     * off for that player.
     */
    private final int protocolVersion;
    /**
     * Capability bits sent in the server config; by default raytrace plus client cache.
     */
    private final int serverCaps;

    /**
     * Both the refill rate and the burst size of each client's TokenBucket.
     */
    private final int raysPerSecond;
    /**
     * Copied into each ClientState when its hello arrives.
     */
    private final int maxInFlight;
    /**
     * Converted to scheduler ticks in requestClientRay, for example 250 ms becomes 5 ticks.
     */
    private final int requestTimeoutMs;

    /**
     * Trust runs on a 0..100 scale; a new client starts at trustInitial and is only offloaded to
     * while at or above trustMinToUse.
     */
    private final int trustInitial;
    private final int trustMinToUse;
    /**
     * The fraction of client responses that are re-traced on the server, and the largest distance
     * difference still counted as agreement.
     */
    private final double verifySampleRate;
    private final double verifyHitTolerance;

    private final boolean logHandshakes;
    private final boolean logProtocolMismatch;

    /**
     * Debug switch that fires one test ray along the player's view after a matching handshake.
     */
    private final boolean sendTestRayOnHandshake;

    /**
     * Per-player link state keyed by UUID; entries are created by the client's hello and dropped
     * on quit or stop.
     */
    private final Map<UUID, ClientState> clients = new ConcurrentHashMap<>();

    public SISClientLinkService(Plugin plugin, ElvaVanManager runtime) {
        this.plugin = plugin;
        this.runtime = runtime;

        // Every setting is read once here into final fields with the shown defaults, so a later
        // config change does not reach this instance.
        this.enabled = plugin.getConfig().getBoolean("sis-link.enabled", true);
        this.protocolVersion = plugin.getConfig().getInt("sis-link.protocol-version", SISProtocol.PROTOCOL_VERSION);
        this.serverCaps = plugin.getConfig().getInt("sis-link.server-capabilities",
                SISProtocol.CAP_RAYTRACE | SISProtocol.CAP_CLIENT_CACHE);

        this.raysPerSecond = plugin.getConfig().getInt("sis-link.raytrace.rays-per-second", 40);
        this.maxInFlight = plugin.getConfig().getInt("sis-link.raytrace.max-in-flight", 32);
        this.requestTimeoutMs = plugin.getConfig().getInt("sis-link.raytrace.request-timeout-ms", 250);

        this.trustInitial = plugin.getConfig().getInt("sis-link.trust.initial", 60);
        this.trustMinToUse = plugin.getConfig().getInt("sis-link.trust.min-to-use", 40);
        this.verifySampleRate = plugin.getConfig().getDouble("sis-link.trust.verify-sample-rate", 0.10);
        this.verifyHitTolerance = plugin.getConfig().getDouble("sis-link.trust.verify-hit-tolerance", 0.75);

        this.logHandshakes = plugin.getConfig().getBoolean("sis-link.debug.log-handshakes", true);
        this.logProtocolMismatch = plugin.getConfig().getBoolean("sis-link.debug.log-protocol-mismatch", true);

        this.sendTestRayOnHandshake = plugin.getConfig().getBoolean("sis-link.debug.send-test-ray-on-handshake", false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * When disabled nothing is registered, so no handshake ever happens and ray() traces every
     * request on the server.
     */
    public void start() {
        if (!enabled) {
            plugin.getLogger().info("[SISLink] Disabled by config.");
            return;
        }
        var messenger = Bukkit.getMessenger();
        messenger.registerOutgoingPluginChannel(plugin, S2C_HELLO);
        messenger.registerOutgoingPluginChannel(plugin, S2C_CONFIG);
        messenger.registerOutgoingPluginChannel(plugin, S2C_REQUEST);

        messenger.registerIncomingPluginChannel(plugin, C2S_HELLO, this);
        messenger.registerIncomingPluginChannel(plugin, C2S_RESPONSE, this);

        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("[SISLink] Ready. Protocol=" + protocolVersion +
                " caps=" + serverCaps + " rps=" + raysPerSecond + " maxInFlight=" + maxInFlight);
    }

    /**
     * Unregister failures are swallowed so that shutdown always reaches clients.clear(), which
     * discards all link state.
     */
    public void stop() {
        try {
            var messenger = Bukkit.getMessenger();
            messenger.unregisterIncomingPluginChannel(plugin, C2S_HELLO, this);
            messenger.unregisterIncomingPluginChannel(plugin, C2S_RESPONSE, this);
            
            messenger.unregisterOutgoingPluginChannel(plugin, S2C_HELLO);
            messenger.unregisterOutgoingPluginChannel(plugin, S2C_CONFIG);
            messenger.unregisterOutgoingPluginChannel(plugin, S2C_REQUEST);
        } catch (Throwable ignored) {}
        clients.clear();
    }

    /**
     * Sends the hello 10 ticks after join, about half a second at 20 ticks per second, and skips
     * it if the player has left by then.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!enabled) return;
        Player p = event.getPlayer();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            sendHello(p);
        }, 10L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the state means the next session starts again from trustInitial once a fresh
        // hello arrives.
        clients.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Dispatches by channel; any parse or handling error is logged with its message and swallowed
     * rather than thrown.
     */
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!enabled) return;
        if (player == null) return;
        try {
            if (C2S_HELLO.equals(channel)) {
                handleHelloC2S(player, message);
            } else if (C2S_RESPONSE.equals(channel)) {
                handleRayResponseC2S(player, message);
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[SISLink] Failed to handle packet on channel=" + channel + " from=" + player.getName() + ": " + t.getMessage());
        }
    }

    // ─── Hello ─────────────────────────────────────────────

    private void handleHelloC2S(Player player, byte[] data) throws IOException {
        // Hello payload is a fixed-width int protocol version followed by a VarInt capability
        // mask, read in that order.
        MinecraftBuf.Reader r = new MinecraftBuf.Reader(data);
        int clientProtocol = r.readInt();
        int clientCaps = r.readVarInt();

        // putIfAbsent makes concurrent hellos share one state; a repeated hello reuses the
        // existing state and keeps its trust and in-flight entries.
        ClientState st = clients.get(player.getUniqueId());
        if (st == null) {
            ClientState created = new ClientState();
            created.trust = trustInitial;
            // Starts the bucket full, so a new client can take raysPerSecond requests at once.
            created.rateLimiter.reset(raysPerSecond);
            ClientState existing = clients.putIfAbsent(player.getUniqueId(), created);
            st = (existing != null) ? existing : created;
        }
        st.protocol = clientProtocol;
        st.clientCaps = clientCaps;
        st.serverCaps = serverCaps;
        // These fields are overwritten on every hello, so a later hello replaces the advertised
        // caps.
        st.maxInFlight = maxInFlight;

        if (logHandshakes) {
            plugin.getLogger().info("[SISLink] Hello from " + player.getName() + 
                    " proto=" + clientProtocol + " caps=" + clientCaps);
        }

        // On mismatch the state is kept with caps zeroed and no config is sent; ray() also turns
        // such a client away on its own version check.
        if (clientProtocol != protocolVersion) {
            st.clientCaps = 0; // disable offload
            if (logProtocolMismatch) {
                plugin.getLogger().warning("[SISLink] Protocol mismatch for " + player.getName() +
                        ": server=" + protocolVersion + " client=" + clientProtocol + " (offload disabled)");
            }
            return;
        }

        sendServerConfig(player);

        // The test ray runs 5 ticks later with a 64-block range, the generic profile and flags 0;
        // its result or failure is only logged.
        if (sendTestRayOnHandshake && (clientCaps & SISProtocol.CAP_RAYTRACE) != 0) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                try {
                    Vector origin = player.getEyeLocation().toVector();
                    Vector dir = player.getEyeLocation().getDirection();
                    // Calls requestClientRay directly rather than ray(), so the trust, rate and
                    // in-flight gates do not apply to this one ray.
                    requestClientRay(player, player.getWorld(), origin, dir, 64.0, RayProfile.GENERIC, 0)
                            .thenAccept(res -> plugin.getLogger().info("[SISLink] TestRay " + player.getName() +
                                    " hit=" + !res.hits.isEmpty() + " cached=" + res.cached))
                            .exceptionally(ex -> {
                                plugin.getLogger().warning("[SISLink] TestRay failed: " + ex.getMessage());
                                return null;
                            });
                } catch (Throwable ignored) {}
            }, 5L);
        }
    }

    // ─── Ray request/response ──────────────────────────────

    private CompletableFuture<PulseRayResult> requestClientRay(
            Player player, World world, Vector origin, Vector direction, 
            double maxDistance, RayProfile profile, int clientFlags) {

        // A player without link state gets an already completed server trace.
        ClientState st = clients.get(player.getUniqueId());
        if (st == null) {
            return CompletableFuture.completedFuture(serverRay(world, origin, direction, maxDistance, profile));
        }

        // The random id ties both the response and the timeout back to this request.
        UUID requestId = UUID.randomUUID();
        CompletableFuture<PulseRayResult> future = new CompletableFuture<>();
        Pending pending = new Pending(requestId, world, origin, direction, maxDistance, profile, future);

        // Registered before the packet is sent, so even a fast response finds its entry.
        st.inFlight.put(requestId, pending);

        // Timeout -> server fallback
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Timeout and response both remove the entry from the concurrent map, and only the one
            // that gets it completes the future, so a late response is ignored. The delay is
            // requestTimeoutMs/50 ticks, at least 1: 250 ms gives 5 ticks, while 30 ms gives 0,
            // which is raised to 1.
            Pending p = st.inFlight.remove(requestId);
            if (p != null && !p.future.isDone()) {
                p.future.complete(serverRay(p.world, p.origin, p.direction, p.maxDistance, p.profile));
            }
        }, Math.max(1, requestTimeoutMs / 50L));

        try {
            // Request layout is UUID, VarInt profile ordinal, origin x/y/z, direction x/y/z, max
            // distance, VarInt flags; the client must decode in this order, and the ordinal
            // depends on RayProfile's declaration order.
            MinecraftBuf.Writer w = new MinecraftBuf.Writer();
            w.writeUuid(requestId);
            w.writeVarInt(profile.ordinal());
            w.writeDouble(origin.getX());
            w.writeDouble(origin.getY());
            w.writeDouble(origin.getZ());
            w.writeDouble(direction.getX());
            w.writeDouble(direction.getY());
            w.writeDouble(direction.getZ());
            w.writeDouble(maxDistance);
            w.writeVarInt(clientFlags);
            player.sendPluginMessage(plugin, S2C_REQUEST, w.toByteArray());
        } catch (Throwable t) {
            // If building or sending fails, the entry is withdrawn and a server trace completes
            // the future, so the timeout task later finds nothing.
            st.inFlight.remove(requestId);
            future.complete(serverRay(world, origin, direction, maxDistance, profile));
        }

        return future;
    }

    /**
     * The whole response is decoded before the state lookup; a response from a player without
     * state, or for an id no longer in flight, is dropped.
     */
    private void handleRayResponseC2S(Player player, byte[] data) throws IOException {
        MinecraftBuf.Reader r = new MinecraftBuf.Reader(data);
        UUID requestId = r.readUuid();

        // Response
        boolean blocked = r.readBoolean();
        // Fixed order: blocked flag, distance, hit x/y/z, block position, dimension string of at
        // most 128 chars, a VarLong timing value, cached flag.
        double hitDistance = r.readDouble();
        double hx = r.readDouble();
        double hy = r.readDouble();
        double hz = r.readDouble();
        MinecraftBuf.BlockPos pos = r.readBlockPos();
        String dim = r.readString(128);
        long sumEntryUs = r.readVarLong();
        boolean cached = r.readBoolean();

        ClientState st = clients.get(player.getUniqueId());
        if (st == null) return;

        // Removing the entry claims the request, which turns the pending timeout into a no-op.
        Pending pending = st.inFlight.remove(requestId);
        if (pending == null) return;

        // Trust: spot-check sometimes
        if (verifySampleRate > 0 && ThreadLocalRandom.current().nextDouble() < verifySampleRate) {
            // With the default 0.10, about one response in ten is re-traced on the server. The
            // client's distance is compared with the server's first hit, or with maxDistance when
            // the server result has no hits. Any failure in the check leaves trust unchanged.
            try {
                PulseRayResult server = serverRay(pending.world, pending.origin, pending.direction,
                        pending.maxDistance, pending.profile);
                double serverDist = server.hits.isEmpty() ? pending.maxDistance : server.hits.get(0).distance;
                if (Math.abs(hitDistance - serverDist) > verifyHitTolerance) {
                    // A disagreement costs 10 and an agreement earns 1, clamped to 0..100.
                    // Starting at 60 with a minimum of 40, three disagreements give 30 and offload
                    // stops. Only offloaded rays get checked, so trust then stays put until a new
                    // state is created by a hello after quit.
                    st.trust = Math.max(0, st.trust - 10);
                } else {
                    st.trust = Math.min(100, st.trust + 1);
                }
            } catch (Throwable ignored) {}
        }

        // Build result
        Vector hitPos = new Vector(hx, hy, hz);
        // Target key has the form dim:x,y,z, built from the client's dimension string and block
        // position, the same shape serverRay builds from the world key.
        String target = dim + ":" + pos.x() + "," + pos.y() + "," + pos.z();
        RayHit hit = new RayHit(hitPos, hitDistance, target);
        PulseRayHit coreHit = toPulseHit(hit);
        // A client result always holds exactly one hit, and the client-sent timing goes in the
        // slot where serverRay puts its own elapsed nanoseconds.
        PulseRayResult result = new PulseRayResult(
                true,
                blocked ? 0.0 : 1.0,
                1.0,
                0,
                List.of(coreHit),
                toCoreProfile(pending.profile),
                sumEntryUs,
                "client=" + player.getName() + " dim=" + dim
        );
        // Completing the future runs any stages the caller has already attached inside this call.
        pending.future.complete(result);
    }

    // ─── Sending packets ───────────────────────────────────

    private void sendHello(Player player) {
        // The hello carries only the protocol int; a send error is swallowed, which leaves the
        // player without a handshake.
        try {
            MinecraftBuf.Writer w = new MinecraftBuf.Writer();
            w.writeInt(protocolVersion);
            player.sendPluginMessage(plugin, S2C_HELLO, w.toByteArray());
        } catch (Throwable ignored) {}
    }

    private void sendServerConfig(Player player) {
        try {
            // Config layout is five fixed-width ints: version, caps, rate, in-flight limit and
            // timeout in ms.
            MinecraftBuf.Writer w = new MinecraftBuf.Writer();
            w.writeInt(protocolVersion);
            w.writeInt(serverCaps);
            w.writeInt(raysPerSecond);
            w.writeInt(maxInFlight);
            w.writeInt(requestTimeoutMs);
            player.sendPluginMessage(plugin, S2C_CONFIG, w.toByteArray());
        } catch (Throwable ignored) {}
    }

    // ─── Server fallback ───────────────────────────────────

    private static PulseRayResult serverRay(World world, Vector origin, Vector dir, 
                                             double maxDist, RayProfile profile) {
        // With no world (a null player gives none) there is nothing to trace.
        if (world == null) return PulseRayResult.EMPTY;
        // Elapsed nanoseconds from here are reported in the result.
        long start = System.nanoTime();
        // Works on a clone because normalize changes the vector in place; a zero direction is
        // replaced by +Z instead of normalizing to NaN.
        Vector d = dir.clone();
        if (d.lengthSquared() == 0) d = new Vector(0, 0, 1);
        d.normalize();

        Location loc = origin.toLocation(world);
        // Fluids are ignored, and the last argument tells Bukkit to skip passable blocks.
        RayTraceResult rt = world.rayTraceBlocks(loc, d, maxDist, FluidCollisionMode.NEVER, true);
        boolean blocked = false;
        Vector hitPos = null;
        double dist = maxDist;
        String target = null;

        if (rt != null && rt.getHitPosition() != null) {
            hitPos = rt.getHitPosition();
            // Distance is measured from the unmodified origin to the hit point.
            dist = origin.distance(hitPos);
            blocked = rt.getHitBlock() != null;
            if (rt.getHitBlock() != null) {
                Block b = rt.getHitBlock();
                target = world.getKey() + ":" + b.getX() + "," + b.getY() + "," + b.getZ();
            }
        } else {
            // A miss gives a point at full range, for example origin (0,64,0), direction (0,0,2)
            // and maxDist 10 give (0,64,10) at distance 10, with no target.
            hitPos = origin.clone().add(d.clone().multiply(dist));
        }

        // Always exactly one hit, even on a miss, so callers can read hits.get(0).
        RayHit hit = new RayHit(hitPos, dist, target);
        PulseRayHit coreHit = toPulseHit(hit);
        return new PulseRayResult(
                true,
                blocked ? 0.0 : 1.0,
                1.0,
                0,
                List.of(coreHit),
                toCoreProfile(profile),
                System.nanoTime() - start,
                "server_fallback"
        );
    }

    /**
     * Maps by constant name; a null profile or a name missing from PulseRayProfile falls back to
     * GENERIC.
     */
    private static PulseRayProfile toCoreProfile(RayProfile profile) {
        if (profile == null) return PulseRayProfile.GENERIC;
        try {
            return PulseRayProfile.valueOf(profile.name());
        } catch (Throwable t) {
            return PulseRayProfile.GENERIC;
        }
    }

    /**
     * Material class and medium are mapped by constant name, so both enum pairs need matching
     * names or valueOf throws.
     */
    private static PulseRayHit toPulseHit(RayHit hit) {
        return new PulseRayHit(
                hit.position,
                hit.normal,
                hit.distance,
                hit.target == null ? null : String.valueOf(hit.target),
                PulseRayHit.MaterialClass.valueOf(hit.materialClass.name()),
                PulseRayHit.Medium.valueOf(hit.medium.name()),
                hit.reflectivity
        );
    }

    /**
     * Returns true if this player has expressed the desired capability bit.
     */
    public boolean hasClientCap(Player player, int capBit) {
        // Requires a matching version as well as the bit, although a mismatched client already has
        // its caps zeroed.
        ClientState st = clients.get(player.getUniqueId());
        return st != null && st.protocol == protocolVersion && (st.clientCaps & capBit) != 0;
    }

    /**
     * Returns -1 for a player without link state, which a real trust of 0 cannot be confused with.
     */
    public int trust(Player player) {
        ClientState st = clients.get(player.getUniqueId());
        return (st == null) ? -1 : st.trust;
    }

    /**
     * Unified ray API.
     *
     * <p>If the player's client has SIS-link enabled and has spare capacity, this will offload
     * the ray to the client. Otherwise it falls back to server-side ray tracing.
     *
     * @param flags bitfield forwarded to the client in the ray request
     */
    public CompletableFuture<PulseRayResult> ray(
            Player player,
            World world,
            Vector origin,
            Vector direction,
            double maxDistance,
            RayProfile profile,
            int flags
    ) {
        // A null player or world goes to serverRay, which returns EMPTY for a null world; every
        // failed check below also answers with an already completed server trace.
        if (!enabled || player == null || world == null) {
            return CompletableFuture.completedFuture(serverRay(world, origin, direction, maxDistance, profile));
        }
        ClientState st = clients.get(player.getUniqueId());
        if (st == null || st.protocol != protocolVersion) {
            return CompletableFuture.completedFuture(serverRay(world, origin, direction, maxDistance, profile));
        }
        if ((st.clientCaps & SISProtocol.CAP_RAYTRACE) == 0) {
            return CompletableFuture.completedFuture(serverRay(world, origin, direction, maxDistance, profile));
        }
        if (st.trust < trustMinToUse) {
            return CompletableFuture.completedFuture(serverRay(world, origin, direction, maxDistance, profile));
        }
        // The token is consumed before the in-flight check, so a ray turned away by the budget
        // still counts against the rate.
        if (!st.rateLimiter.tryConsume()) {
            return CompletableFuture.completedFuture(serverRay(world, origin, direction, maxDistance, profile));
        }
        // Entries leave the map on response, timeout or send failure, which frees budget again.
        if (st.inFlight.size() >= st.maxInFlight) {
            return CompletableFuture.completedFuture(serverRay(world, origin, direction, maxDistance, profile));
        }
        return requestClientRay(player, world, origin, direction, maxDistance, profile, flags);
    }

    /** Uses the player's current world. */
    public CompletableFuture<PulseRayResult> ray(
            Player player,
            Vector origin,
            Vector direction,
            double maxDistance,
            RayProfile profile
    ) {
        // A null player gives a null world, which the main ray() turns into an EMPTY result.
        return ray(player, player == null ? null : player.getWorld(), origin, direction, maxDistance, profile, 0);
    }

    /** Uses the player's current world. */
    public CompletableFuture<PulseRayResult> ray(
            Player player,
            Vector origin,
            Vector direction,
            double maxDistance,
            RayProfile profile,
            int flags
    ) {
        return ray(player, player == null ? null : player.getWorld(), origin, direction, maxDistance, profile, flags);
    }

    // ─── Deprecated wrappers ───────────────────────────────

    @Deprecated
    public CompletableFuture<PulseRayResult> requestRay(Player player, World world, Vector origin, Vector direction,
                                                        double maxDistance, RayProfile profile, int flags) {
        // The deprecated names forward unchanged, with flags 0 where they are left out.
        return ray(player, world, origin, direction, maxDistance, profile, flags);
    }

    @Deprecated
    public CompletableFuture<PulseRayResult> requestRay(Player player, World world, Vector origin, Vector direction,
                                                        double maxDistance, RayProfile profile) {
        return ray(player, world, origin, direction, maxDistance, profile, 0);
    }

    @Deprecated
    public CompletableFuture<PulseRayResult> requestRay(Player player, Vector origin, Vector direction,
                                                        double maxDistance, RayProfile profile, int flags) {
        return ray(player, origin, direction, maxDistance, profile, flags);
    }

    @Deprecated
    public CompletableFuture<PulseRayResult> requestRay(Player player, Vector origin, Vector direction,
                                                        double maxDistance, RayProfile profile) {
        return ray(player, origin, direction, maxDistance, profile, 0);
    }

    // ─── PulseThread-native API (pulsethread.api.ray) ──────

    public CompletableFuture<PulseRayResult> ray(
            Player player,
            World world,
            Vector origin,
            Vector direction,
            double maxDistance,
            PulseRayProfile profile,
            int flags
    ) {
        // Converts by name, the reverse of toCoreProfile; a null or unknown name keeps GENERIC.
        RayProfile p = RayProfile.GENERIC;
        if (profile != null) {
            try { p = RayProfile.valueOf(profile.name()); } catch (Throwable ignored) {}
        }
        return ray(player, world, origin, direction, maxDistance, p, flags);
    }

    public CompletableFuture<PulseRayResult> ray(
            Player player,
            World world,
            Vector origin,
            Vector direction,
            double maxDistance,
            PulseRayProfile profile
    ) {
        return ray(player, world, origin, direction, maxDistance, profile, 0);
    }

    public CompletableFuture<PulseRayResult> ray(
            Player player,
            PulseRayRequest request,
            int flags
    ) {
        // A null request yields EMPTY without any tracing.
        if (request == null) return CompletableFuture.completedFuture(PulseRayResult.EMPTY);
        return ray(player, request.world, request.origin, request.direction, request.maxDistance, request.profile, flags);
    }

    public CompletableFuture<PulseRayResult> ray(Player player, PulseRayRequest request) {
        return ray(player, request, 0);
    }

    // ─── Internals ─────────────────────────────────────────

    private static final class ClientState {
        /**
         * Volatile makes each field written by a hello visible to later ray calls, field by field.
         */
        volatile int protocol;
        volatile int clientCaps;
        volatile int serverCaps;

        /**
         * Kept within 0..100 by the spot-check updates.
         */
        volatile int trust;

        // budgets
        volatile int maxInFlight;
        /**
         * Keyed by request id; its size is the in-flight count that ray() compares with
         * maxInFlight.
         */
        final Map<UUID, Pending> inFlight = new ConcurrentHashMap<>();
        final TokenBucket rateLimiter = new TokenBucket();
    }

    /**
     * Holds the original request so that the timeout and the spot check can re-trace the same ray
     * on the server.
     */
    private static final class Pending {
        final UUID id;
        final World world;
        final Vector origin;
        final Vector direction;
        final double maxDistance;
        final RayProfile profile;
        final CompletableFuture<PulseRayResult> future;

        Pending(UUID id, World world, Vector origin, Vector direction, double maxDistance,
                RayProfile profile, CompletableFuture<PulseRayResult> future) {
            this.id = id;
            this.world = world;
            this.origin = origin;
            this.direction = direction;
            this.maxDistance = maxDistance;
            this.profile = profile;
            this.future = future;
        }
    }

    /**
     * Capacity equals the rate, so a burst is at most one second's worth of requests.
     */
    private static final class TokenBucket {
        /**
         * Empty until reset fills it.
         */
        private double tokens = 0.0;
        private double ratePerSecond = 40.0;
        private long lastRefillNanos = System.nanoTime();

        public void reset(int rps) {
            this.ratePerSecond = Math.max(1.0, rps);
            this.tokens = ratePerSecond;
            this.lastRefillNanos = System.nanoTime();
        }

        /**
         * Refills from the elapsed time, then spends one whole token if one is available.
         */
        public boolean tryConsume() {
            refill();
            if (tokens >= 1.0) {
                tokens -= 1.0;
                return true;
            }
            return false;
        }

        private void refill() {
            long now = System.nanoTime();
            // Refill is proportional: at 40 per second, 0.1 s adds 4 tokens, capped at 40.
            double elapsedSec = (now - lastRefillNanos) / 1_000_000_000.0;
            // A zero interval leaves both tokens and timestamp unchanged.
            if (elapsedSec <= 0) return;
            double add = elapsedSec * ratePerSecond;
            if (add <= 0) return;
            tokens = Math.min(ratePerSecond, tokens + add);
            lastRefillNanos = now;
        }
    }
}
