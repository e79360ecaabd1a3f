/*
 * Round-trips values through MinecraftBuf's Writer and Reader and the SIS packets through
 * SISPacketCodec, then feeds malformed bytes and expects IOException. Each read mirrors the write
 * order. The cases cover negative varints, a non-ASCII string and a block position at extreme
 * coordinates. They also cover a miss response with a null block and dimension, an out-of-range
 * profile ordinal, an over-long varint, string bounds in bytes and in characters, and truncated
 * input.
 */
package com.elvavan.runtime.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elvavan.runtime.sis.SISBlockPos;
import com.elvavan.runtime.sis.SISPacketCodec;
import com.elvavan.runtime.sis.SISRayProfile;
import com.elvavan.runtime.sis.SISRayRequest;
import com.elvavan.runtime.sis.SISRayResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class WireCodecTest {

    /**
     * A random id per run; only equality after decoding matters.
     */
    private static final UUID ID = UUID.randomUUID();

    @Test
    void minecraftBufReadsBackWhatItWrites() throws IOException {
        MinecraftBuf.Writer w = new MinecraftBuf.Writer();
        w.writeInt(-7);
        w.writeLong(1L << 40);
        w.writeDouble(2.5);
        w.writeBoolean(true);
        w.writeUuid(ID);
        w.writeVarInt(300);
        // -1 and -1L check that negative values survive the variable-length encoding.
        w.writeVarInt(-1);
        w.writeVarLong(-1L);
        // é takes two bytes in UTF-8, so "héllo" is 6 bytes but 5 chars.
        w.writeString("héllo");
        // 33554431 is 2^25 - 1, the largest value a signed 26-bit field holds, and y -64 is
        // negative.
        w.writeBlockPos(new MinecraftBuf.BlockPos(-5, -64, 33554431));

        MinecraftBuf.Reader r = new MinecraftBuf.Reader(w.toByteArray());
        assertEquals(-7, r.readInt());
        assertEquals(1L << 40, r.readLong());
        assertEquals(2.5, r.readDouble());
        assertEquals(true, r.readBoolean());
        assertEquals(ID, r.readUuid());
        assertEquals(300, r.readVarInt());
        assertEquals(-1, r.readVarInt());
        assertEquals(-1L, r.readVarLong());
        // The bound 16 is above both counts for "héllo".
        assertEquals("héllo", r.readString(16));
        assertEquals(new MinecraftBuf.BlockPos(-5, -64, 33554431), r.readBlockPos());
    }

    @Test
    void sisPacketsDecodeToWhatWasEncoded() throws IOException {
        // The S2C hello is only the version, written as a 4-byte big-endian int.
        assertArrayEquals(new byte[] {0, 0, 0, 1}, SISPacketCodec.encodeHelloS2C(1));
        MinecraftBuf.Writer hello = new MinecraftBuf.Writer();
        hello.writeInt(1);
        // The C2S hello is built by hand, an int version then a varint caps field, so decoding is
        // checked apart from any encoder.
        hello.writeVarInt(3);
        assertEquals(new SISPacketCodec.HelloC2S(1, 3), SISPacketCodec.decodeHelloC2S(hello.toByteArray()));

        SISRayRequest request = SISPacketCodec.decodeRayRequest(SISPacketCodec.encodeRayRequest(
                new SISRayRequest(ID, SISRayProfile.COMBAT, new Vector(1, 2, 3), new Vector(0, -1, 0), 32, 5)));
        assertEquals(ID, request.requestId());
        assertEquals(SISRayProfile.COMBAT, request.profile());
        assertEquals(2, request.origin().getY());
        assertEquals(-1, request.direction().getY());
        assertEquals(32, request.maxDistance());
        assertEquals(5, request.flags());

        SISRayResponse hit = SISPacketCodec.decodeRayResponse(SISPacketCodec.encodeRayResponse(new SISRayResponse(
                ID, true, 4.5, new Vector(-3, 70, 9), new SISBlockPos(-4, -60, 9), "minecraft:world", 1234, true)));
        // The decoded hitPos goes into the expected record, so the record comparison covers the
        // other fields and x is checked on its own.
        assertEquals(new SISRayResponse(ID, true, 4.5, hit.hitPos(), new SISBlockPos(-4, -60, 9), "minecraft:world", 1234, true), hit);
        assertEquals(-3, hit.hitPos().getX());
        SISRayResponse miss = SISPacketCodec.decodeRayResponse(SISPacketCodec.encodeRayResponse(new SISRayResponse(
                ID, false, 16, new Vector(0, 0, 0), null, null, 0, false)));
        assertNull(miss.hitBlock());
        // A null dimension decodes as an empty string, while the null block stays null.
        assertEquals("", miss.dimensionId());

        // An ordinal past the last profile decodes as the last one.
        MinecraftBuf.Writer unknown = new MinecraftBuf.Writer();
        unknown.writeUuid(ID);
        unknown.writeVarInt(99);
        // Seven doubles fill origin, direction and max distance (3 + 3 + 1), and the last varint
        // is the flags, matching the request layout.
        for (int i = 0; i < 7; i++) unknown.writeDouble(0);
        unknown.writeVarInt(0);
        assertEquals(SISRayProfile.INTERACTION, SISPacketCodec.decodeRayRequest(unknown.toByteArray()).profile());
    }

    @Test
    void malformedInputGivesAnIOException() throws IOException {
        // Five bytes with the continuation bit set and then a sixth: one more byte than a 32-bit
        // varint may take.
        byte[] sixByteVarInt = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0x01};
        assertThrows(IOException.class, () -> new MinecraftBuf.Reader(sixByteVarInt).readVarInt());
        byte[] helloWithSixByteCaps = new byte[10];
        // The first four bytes stay zero as the version int, so the caps varint that follows is
        // the six-byte one.
        System.arraycopy(sixByteVarInt, 0, helloWithSixByteCaps, 4, 6);
        assertThrows(IOException.class, () -> SISPacketCodec.decodeHelloC2S(helloWithSixByteCaps));

        MinecraftBuf.Writer w = new MinecraftBuf.Writer();
        w.writeString("ninechars");
        // Nine ASCII chars make nine bytes. With limit 2 the byte check fails; with limit 8 the
        // byte check passes and the char check fails.
        assertThrows(IOException.class, () -> new MinecraftBuf.Reader(w.toByteArray()).readString(2), "over the byte bound");
        assertThrows(IOException.class, () -> new MinecraftBuf.Reader(w.toByteArray()).readString(8), "over the char bound");

        byte[] response = SISPacketCodec.encodeRayResponse(new SISRayResponse(
                ID, true, 1, new Vector(0, 0, 0), new SISBlockPos(0, 0, 0), "minecraft:world", 0, false));
        // Dropping the last 20 bytes cuts into the trailing fields, so the reader runs out of
        // input.
        assertThrows(IOException.class, () -> SISPacketCodec.decodeRayResponse(Arrays.copyOf(response, response.length - 20)));
        // Two bytes cannot supply a 4-byte int.
        assertThrows(IOException.class, () -> new MinecraftBuf.Reader(new byte[] {0, 0}).readInt());
    }
}
