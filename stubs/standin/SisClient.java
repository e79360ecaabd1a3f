// Stand-in for the SIS client-side mod: it listens on both protocols' channels, answers a hello
// with its own and a ray request with a ray that it traces in the player's world. Its answers reach
// the server at the next tick, as over a network.
package standin;

import com.elvavan.runtime.net.MinecraftBuf;
import com.elvavan.runtime.net.SISProtocol;
import com.elvavan.runtime.sis.PulseSISProtocol;
import com.elvavan.runtime.sis.SISBlockPos;
import com.elvavan.runtime.sis.SISPacketCodec;
import com.elvavan.runtime.sis.SISRayRequest;
import com.elvavan.runtime.sis.SISRayResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class SisClient implements Player.Client {

    private static final Set<String> CHANNELS = Set.of(
            SISProtocol.HELLO_S2C, SISProtocol.SERVER_CONFIG_S2C, SISProtocol.RAY_REQUEST_S2C,
            PulseSISProtocol.HELLO_S2C, PulseSISProtocol.RAY_REQUEST_S2C);

    private record Trace(boolean hit, double distance, Vector position, Block block, String dimension, long nanos) {}

    private final int linkProtocol;
    private final boolean answersRays;

    /** A client of the current protocols that answers every ray. */
    public SisClient() {
        this(SISProtocol.PROTOCOL_VERSION, true);
    }

    /** A client that says linkProtocol in its hello on the pulsethread channels. */
    public SisClient(int linkProtocol, boolean answersRays) {
        this.linkProtocol = linkProtocol;
        this.answersRays = answersRays;
    }

    @Override
    public Set<String> listeningChannels() {
        return CHANNELS;
    }

    @Override
    public void receive(Player player, String channel, byte[] message) {
        try {
            switch (channel) {
                case SISProtocol.HELLO_S2C -> send(player, SISProtocol.HELLO_C2S,
                        hello(linkProtocol, SISProtocol.CAP_RAYTRACE | SISProtocol.CAP_CLIENT_CACHE));
                case PulseSISProtocol.HELLO_S2C -> send(player, PulseSISProtocol.HELLO_C2S,
                        hello(PulseSISProtocol.PROTOCOL_VERSION, PulseSISProtocol.CAP_RAYTRACE));
                case SISProtocol.RAY_REQUEST_S2C -> {
                    if (answersRays) send(player, SISProtocol.RAY_RESPONSE_C2S, answerLink(player, message));
                }
                case PulseSISProtocol.RAY_REQUEST_S2C -> {
                    if (answersRays) send(player, PulseSISProtocol.RAY_RESPONSE_C2S, answerBridge(player, message));
                }
                default -> {
                    // The server config needs no answer.
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void send(Player player, String channel, byte[] message) {
        Bukkit.getServer().receiveFromClient(player, channel, message);
    }

    private static byte[] hello(int protocol, int capabilities) throws IOException {
        MinecraftBuf.Writer w = new MinecraftBuf.Writer();
        w.writeInt(protocol);
        w.writeVarInt(capabilities);
        return w.toByteArray();
    }

    /** Protocol 2: the request and response layout of the pulsethread channels. */
    private static byte[] answerLink(Player player, byte[] message) throws IOException {
        MinecraftBuf.Reader r = new MinecraftBuf.Reader(message);
        UUID requestId = r.readUuid();
        r.readVarInt();
        Vector origin = new Vector(r.readDouble(), r.readDouble(), r.readDouble());
        Vector direction = new Vector(r.readDouble(), r.readDouble(), r.readDouble());
        Trace trace = trace(player.getWorld(), origin, direction, r.readDouble());

        MinecraftBuf.Writer w = new MinecraftBuf.Writer();
        w.writeUuid(requestId);
        w.writeBoolean(trace.hit());
        w.writeDouble(trace.distance());
        w.writeDouble(trace.position().getX());
        w.writeDouble(trace.position().getY());
        w.writeDouble(trace.position().getZ());
        Block b = trace.block();
        w.writeBlockPos(b == null ? new MinecraftBuf.BlockPos(0, 0, 0) : new MinecraftBuf.BlockPos(b.getX(), b.getY(), b.getZ()));
        w.writeString(trace.dimension());
        w.writeVarLong(trace.nanos() / 1000);
        w.writeBoolean(false);
        return w.toByteArray();
    }

    /** Protocol 1: the embedded bridge's codec. */
    private static byte[] answerBridge(Player player, byte[] message) throws IOException {
        SISRayRequest request = SISPacketCodec.decodeRayRequest(message);
        Trace trace = trace(player.getWorld(), request.origin(), request.direction(), request.maxDistance());
        Block b = trace.block();
        return SISPacketCodec.encodeRayResponse(new SISRayResponse(request.requestId(), trace.hit(), trace.distance(),
                trace.position(), b == null ? null : new SISBlockPos(b.getX(), b.getY(), b.getZ()),
                trace.dimension(), trace.nanos(), false));
    }

    private static Trace trace(World world, Vector origin, Vector direction, double maxDistance) {
        long start = System.nanoTime();
        Vector d = direction.lengthSquared() == 0 ? new Vector(0, 0, 1) : direction.clone().normalize();
        RayTraceResult hit = world.rayTraceBlocks(origin.toLocation(world), d, maxDistance, FluidCollisionMode.NEVER, true);
        Vector position = hit == null ? origin.clone().add(d.multiply(maxDistance)) : hit.getHitPosition();
        return new Trace(hit != null, origin.distance(position), position, hit == null ? null : hit.getHitBlock(),
                world.getKey().toString(), System.nanoTime() - start);
    }
}
