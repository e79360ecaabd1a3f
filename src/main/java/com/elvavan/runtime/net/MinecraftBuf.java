/*
 * Encodes and decodes binary values: big-endian fixed-width numbers via the Data streams,
 * seven-bit variable-length integers, UTF-8 strings prefixed with their length, and block
 * positions packed into one long. Writer appends to an in-memory buffer that toByteArray()
 * returns. Reader consumes a byte array front to back, so fields must be read in the same order
 * and types they were written.
 */
package com.elvavan.runtime.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class MinecraftBuf {
    private MinecraftBuf() {}

    /* ======================== Writer ======================== */

    public static final class Writer {
        /**
         * Kept alongside out so toByteArray() can return everything written through the data
         * stream.
         */
        private final ByteArrayOutputStream bout;
        private final DataOutputStream out;

        public Writer() {
            this.bout = new ByteArrayOutputStream();
            this.out = new DataOutputStream(bout);
        }

        // --- Примитивы ---

        public void writeInt(int value) throws IOException { out.writeInt(value); }
        public void writeLong(long value) throws IOException { out.writeLong(value); }
        public void writeDouble(double value) throws IOException { out.writeDouble(value); }
        public void writeBoolean(boolean value) throws IOException { out.writeBoolean(value); }
        /**
         * Sixteen bytes, most significant half first, which is the order readUuid expects.
         */
        public void writeUuid(UUID uuid) throws IOException {
            out.writeLong(uuid.getMostSignificantBits());
            out.writeLong(uuid.getLeastSignificantBits());
        }

        // --- VarInt ---

        public void writeVarInt(int value) throws IOException {
            // Emits seven bits per byte, lowest group first, with the high bit set while more
            // follow; the unsigned shift makes a negative value end after five bytes. Example: 300
            // gives 0xAC (44 | 0x80) and then 0x02.
            int val = value;
            while ((val & 0xFFFFFF80) != 0L) {
                out.writeByte((val & 0x7F) | 0x80);
                val >>>= 7;
            }
            out.writeByte(val & 0x7F);
        }

        // --- VarLong ---
        public void writeVarLong(long value) throws IOException {
            long val = value;
            // The same scheme over 64 bits, so a negative value takes ten bytes.
            while ((val & ~0x7FL) != 0L) {
                out.writeByte(((int)(val & 0x7F)) | 0x80);
                val >>>= 7;
            }
            out.writeByte((int)(val & 0x7F));
        }

        // --- Строки ---
        public void writeString(String str) throws IOException {
            // The length prefix counts UTF-8 bytes, not characters.
            byte[] data = str.getBytes(StandardCharsets.UTF_8);
            writeVarInt(data.length);
            out.write(data);
        }

        // --- BlockPos ---
        public void writeBlockPos(BlockPos pos) throws IOException {
            // Eight big-endian bytes holding the layout built by asLong().
            out.writeLong(pos.asLong());
        }

        // --- Вернуть итоговый массив байтов ---
        public byte[] toByteArray() { return bout.toByteArray(); }
    }

    /* ============= BlockPos ============= */

    public record BlockPos(int x, int y, int z) {
        public static BlockPos fromLong(long val) {
            // Arithmetic shifts sign-extend each field: x from the top 26 bits, y from the low 12
            // bits, z from bits 12 to 37.
            int x = (int) (val >> 38);
            int y = (int) ((val << 52) >> 52);
            int z = (int) ((val << 26) >> 38);
            return new BlockPos(x, y, z);
        }
        public long asLong() {
            // Packs x into bits 38 to 63, z into bits 12 to 37 and y into bits 0 to 11, so values
            // outside those signed widths wrap. Example: (1, -1, 2) gives 1<<38 | 2<<12 | 0xFFF,
            // and fromLong recovers -1 from 0xFFF.
            return (((long) x & 0x3FFFFFF) << 38) |
                    (((long) z & 0x3FFFFFF) << 12) |
                    (y & 0xFFF);
        }
    }

    /* ======================== Reader ======================== */

    public static final class Reader {
        private final DataInputStream in;

        public Reader(byte[] data) {
            this.in = new DataInputStream(new ByteArrayInputStream(data));
        }

        // --- Примитивы ---
        public int readInt() throws IOException { return in.readInt(); }
        public long readLong() throws IOException { return in.readLong(); }
        public double readDouble() throws IOException { return in.readDouble(); }
        public boolean readBoolean() throws IOException { return in.readBoolean(); }
        public UUID readUuid() throws IOException {
            long most = in.readLong(), least = in.readLong();
            return new UUID(most, least);
        }

        // --- VarInt ---

        public int readVarInt() throws IOException {
            // Accumulates seven bits per byte until a byte lacks the high bit; a sixth byte
            // throws, and running out of input throws EOFException from readByte. Example: 0xAC
            // 0x02 gives 44 | 2<<7 = 300.
            int numRead = 0, result = 0;
            byte read;
            do {
                read = in.readByte();
                int value = (read & 0x7F);
                result |= value << (7 * numRead);
                numRead++;
                if (numRead > 5) throw new IOException("VarInt too big");
            } while ((read & 0x80) != 0);
            return result;
        }

        // --- VarLong ---
        public long readVarLong() throws IOException {
            // The same as readVarInt, allowing up to ten bytes; value is a long so shifts up to 63
            // bits stay in range.
            int numRead = 0;
            long result = 0;
            byte read;
            do {
                read = in.readByte();
                long value = (read & 0x7F);
                result |= value << (7 * numRead);
                numRead++;
                if (numRead > 10) throw new IOException("VarLong too big");
            } while ((read & 0x80) != 0);
            return result;
        }

        // --- Строки ---
        public String readString(int maxLen) throws IOException {
            int len = readVarInt();
            // The byte length is capped at maxLen*4, the most UTF-8 bytes maxLen characters can
            // need, before the array is allocated. After decoding, the char count must not exceed
            // maxLen.
            if (len < 0 || len > maxLen * 4) throw new IOException("String length out of bounds: " + len);
            byte[] bytes = new byte[len];
            in.readFully(bytes);
            String res = new String(bytes, StandardCharsets.UTF_8);
            if (res.length() > maxLen) throw new IOException("String too long: " + res.length());
            return res;
        }

        // --- BlockPos ---
        public BlockPos readBlockPos() throws IOException {
            // Reads eight big-endian bytes and unpacks them with fromLong.
            return BlockPos.fromLong(in.readLong());
        }
    }
}
