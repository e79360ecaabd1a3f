/*
 * Converts the handshake and ray-query messages to and from compact big-endian byte arrays. Each
 * public method wraps a byte array in a DataOutputStream or DataInputStream and walks the fields
 * in a fixed order. Fields carry no tags, so an encoder and its decoder must list fields in the
 * same order and with the same widths. The static helpers handle the shared pieces: 7-bit
 * variable-length integers, UUIDs as two longs, length-prefixed UTF-8 strings and block positions
 * packed into one long. The class holds no state.
 */
package com.elvavan.runtime.sis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.util.Vector;

public final class SISPacketCodec {

    private SISPacketCodec() {
    }

    /**
     * The payload is a single 4-byte int. The catch only turns the checked IOException into an
     * unchecked one, because writes to a ByteArrayOutputStream do not throw.
     */
    public static byte[] encodeHelloS2C(int serverProtocol) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
             DataOutputStream out = new DataOutputStream(baos)) {
            out.writeInt(serverProtocol);
            out.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads a fixed 4-byte protocol, then a varint capability mask. A truncated array fails with
     * an EOFException from DataInputStream.
     */
    public static HelloC2S decodeHelloC2S(byte[] bytes) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            int modProtocol = in.readInt();
            int capabilityMask = readVarInt(in);
            return new HelloC2S(modProtocol, capabilityMask);
        }
    }

    /**
     * Layout is a 16-byte UUID, a varint profile ordinal, seven doubles (origin xyz, direction
     * xyz, max distance) and then varint flags. A null origin or direction throws a
     * NullPointerException here.
     */
    public static byte[] encodeRayRequest(SISRayRequest request) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
             DataOutputStream out = new DataOutputStream(baos)) {
            writeUuid(out, request.requestId());
            writeVarInt(out, request.profile().ordinal());
            Vector origin = request.origin();
            Vector dir = request.direction();
            out.writeDouble(origin.getX());
            out.writeDouble(origin.getY());
            out.writeDouble(origin.getZ());
            out.writeDouble(dir.getX());
            out.writeDouble(dir.getY());
            out.writeDouble(dir.getZ());
            out.writeDouble(request.maxDistance());
            writeVarInt(out, request.flags());
            out.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static SISRayRequest decodeRayRequest(byte[] bytes) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            UUID requestId = readUuid(in);
            int profileOrdinal = readVarInt(in);
            // Out-of-range ordinals are clamped rather than rejected.
            SISRayProfile profile = safeProfile(profileOrdinal);
            // Java evaluates arguments left to right, so the three reads fill x, y, z in wire
            // order.
            Vector origin = new Vector(in.readDouble(), in.readDouble(), in.readDouble());
            Vector direction = new Vector(in.readDouble(), in.readDouble(), in.readDouble());
            double maxDistance = in.readDouble();
            int flags = readVarInt(in);
            return new SISRayRequest(requestId, profile, origin, direction, maxDistance, flags);
        }
    }

    /**
     * Layout is UUID, hit flag, distance, hit position xyz, packed block long, dimension string,
     * varint nanos and cache flag. hitPos must be non-null.
     */
    public static byte[] encodeRayResponse(SISRayResponse response) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
             DataOutputStream out = new DataOutputStream(baos)) {
            writeUuid(out, response.requestId());
            out.writeBoolean(response.hit());
            out.writeDouble(response.distance());

            Vector hitPos = response.hitPos();
            out.writeDouble(hitPos.getX());
            out.writeDouble(hitPos.getY());
            out.writeDouble(hitPos.getZ());

            // A missing block is written as packed 0,0,0, so this field is always 8 bytes long.
            SISBlockPos hitBlock = response.hitBlock() == null ? new SISBlockPos(0, 0, 0) : response.hitBlock();
            out.writeLong(packBlockPos(hitBlock.x(), hitBlock.y(), hitBlock.z()));

            // A null dimension travels as an empty string. writeString cuts anything over 128
            // chars.
            String dimension = response.dimensionId() == null ? "" : response.dimensionId();
            writeString(out, dimension, 128);
            writeVarLong(out, response.computeNanos());
            out.writeBoolean(response.fromCache());
            out.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static SISRayResponse decodeRayResponse(byte[] bytes) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            UUID requestId = readUuid(in);
            boolean hit = in.readBoolean();
            double distance = in.readDouble();
            Vector hitPos = new Vector(in.readDouble(), in.readDouble(), in.readDouble());
            SISBlockPos hitBlock = unpackBlockPos(in.readLong());
            String dimensionId = readString(in, 128);
            long computeNanos = readVarLong(in);
            boolean cacheHit = in.readBoolean();

            // A miss discards the 0,0,0 placeholder written by the encoder. A hit keeps its
            // decoded block, even when that block is 0,0,0.
            if (!hit) {
                hitBlock = null;
            }

            return new SISRayResponse(requestId, hit, distance, hitPos, hitBlock, dimensionId, computeNanos, cacheHit);
        }
    }

    /**
     * Clamps to the enum's ends. For example, -3 becomes GENERIC and 99 becomes INTERACTION.
     */
    private static SISRayProfile safeProfile(int ordinal) {
        SISRayProfile[] values = SISRayProfile.values();
        if (ordinal < 0) {
            return values[0];
        }
        if (ordinal >= values.length) {
            return values[values.length - 1];
        }
        return values[ordinal];
    }

    /**
     * Writes 16 bytes, high half first, matching readUuid.
     */
    private static void writeUuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static UUID readUuid(DataInputStream in) throws IOException {
        long most = in.readLong();
        long least = in.readLong();
        return new UUID(most, least);
    }

    /**
     * Writes the low 7 bits per byte and sets 0x80 while more bytes follow. For example, 300
     * becomes 0xAC then 0x02. Negative values always take 5 bytes, because >>> shifts in zeros.
     */
    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        int current = value;
        while ((current & ~0x7F) != 0) {
            out.writeByte((current & 0x7F) | 0x80);
            current >>>= 7;
        }
        out.writeByte(current & 0x7F);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        int shift = 0;
        int b;
        do {
            // readByte is signed, but masking with 0x7F and testing 0x80 still read the right
            // bits.
            b = in.readByte();
            value |= (b & 0x7F) << (shift * 7);
            shift++;
            // Five bytes (35 bits) cover an int. A sixth byte throws.
            if (shift > 5) {
                throw new IOException("VarInt too big");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    /**
     * Same scheme as writeVarInt, taking up to 10 bytes for negative longs.
     */
    private static void writeVarLong(DataOutputStream out, long value) throws IOException {
        long current = value;
        while ((current & ~0x7FL) != 0L) {
            out.writeByte((int) (current & 0x7FL) | 0x80);
            current >>>= 7;
        }
        out.writeByte((int) (current & 0x7FL));
    }

    private static long readVarLong(DataInputStream in) throws IOException {
        long value = 0L;
        int shift = 0;
        int b;
        do {
            b = in.readByte();
            value |= ((long) (b & 0x7F)) << (shift * 7);
            shift++;
            // Ten bytes (70 bits) cover a long. An eleventh byte throws.
            if (shift > 10) {
                throw new IOException("VarLong too big");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    /**
     * Truncation counts UTF-16 chars, not bytes. The varint prefix holds the UTF-8 byte count.
     */
    private static void writeString(DataOutputStream out, String value, int maxChars) throws IOException {
        String clean = value == null ? "" : value;
        if (clean.length() > maxChars) {
            clean = clean.substring(0, maxChars);
        }
        byte[] data = clean.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, data.length);
        out.write(data);
    }

    private static String readString(DataInputStream in, int maxChars) throws IOException {
        int byteLen = readVarInt(in);
        // A 5-byte varint can decode to a negative int.
        if (byteLen < 0) {
            throw new IOException("Negative string length");
        }
        // UTF-8 uses at most 4 bytes per char
        int maxBytes = Math.max(0, maxChars) * 4;
        // With maxChars 128 the limit is 512 bytes, and the check runs before the buffer is
        // allocated.
        if (byteLen > maxBytes) {
            throw new IOException("String too long: " + byteLen + " bytes (max " + maxBytes + ")");
        }
        byte[] data = new byte[byteLen];
        // readNBytes returns fewer bytes than asked for when the input ends early.
        if (in.readNBytes(data, 0, byteLen) != byteLen) {
            throw new IOException("Unexpected EOF");
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Puts x in bits 38–63, z in bits 12–37 and y in bits 0–11. Only the low bits survive, so x
     * and z fit −33554432..33554431 and y fits −2048..2047; for example, y = −1 is stored as
     * 0xFFF.
     */
    private static long packBlockPos(int x, int y, int z) {
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }

    /**
     * The arithmetic right shifts sign-extend x and z. The 12-bit y is sign-restored by hand, so
     * 4095 becomes −1.
     */
    private static SISBlockPos unpackBlockPos(long packed) {
        int y = (int) (packed & 0xFFF);
        int z = (int) ((packed << 26) >> 38);
        int x = (int) (packed >> 38);
        if (x >= (1 << 25)) {
            x -= 1 << 26;
        }
        if (z >= (1 << 25)) {
            z -= 1 << 26;
        }
        if (y >= (1 << 11)) {
            y -= 1 << 12;
        }
        return new SISBlockPos(x, y, z);
    }

    /**
     * The client hello's fields in wire order: an int protocol, then a varint capability mask.
     */
    public record HelloC2S(int clientProtocol, int capabilities) {
    }
}
