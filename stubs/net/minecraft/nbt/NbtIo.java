// Stand-in for Minecraft's NbtIo: gzip-compressed binary NBT, written and read back by type id.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new GZIPOutputStream(out))) {
            data.writeByte(10);
            data.writeUTF("");
            write(tag, data);
        }
    }

    public static CompoundTag m_128939_(InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(new GZIPInputStream(in))) {
            if (data.readByte() != 10) throw new IOException("Root tag must be a named compound tag");
            data.readUTF();
            return (CompoundTag) read(10, data, 0);
        }
    }

    private static void write(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof NumericTag n) {
            switch (n.m_7060_()) {
                case 1 -> out.writeByte(n.value().byteValue());
                case 2 -> out.writeShort(n.value().shortValue());
                case 3 -> out.writeInt(n.value().intValue());
                case 4 -> out.writeLong(n.value().longValue());
                case 5 -> out.writeFloat(n.value().floatValue());
                default -> out.writeDouble(n.value().doubleValue());
            }
        } else if (tag instanceof StringTag s) {
            out.writeUTF(s.m_7916_());
        } else if (tag instanceof IntArrayTag a) {
            out.writeInt(a.value.length);
            for (int v : a.value) out.writeInt(v);
        } else if (tag instanceof ListTag list) {
            out.writeByte(list.isEmpty() ? 0 : list.m_7264_());
            out.writeInt(list.size());
            for (Tag element : list) write(element, out);
        } else if (tag instanceof CompoundTag c) {
            for (Map.Entry<String, Tag> e : c.tags.entrySet()) {
                out.writeByte(e.getValue().m_7060_());
                out.writeUTF(e.getKey());
                write(e.getValue(), out);
            }
            out.writeByte(0);
        } else {
            throw new IOException("Cannot write tag " + tag);
        }
    }

    private static Tag read(int type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT tag too deep");
        switch (type) {
            case 1: return new NumericTag(1, in.readByte());
            case 2: return new NumericTag(2, in.readShort());
            case 3: return new NumericTag(3, in.readInt());
            case 4: return new NumericTag(4, in.readLong());
            case 5: return new NumericTag(5, in.readFloat());
            case 6: return new NumericTag(6, in.readDouble());
            case 8: return StringTag.m_129297_(in.readUTF());
            case 11: {
                int length = in.readInt();
                if (length < 0) throw new IOException("Negative int array length " + length);
                int[] values = new int[length];
                for (int i = 0; i < length; i++) values[i] = in.readInt();
                return new IntArrayTag(values);
            }
            case 9: {
                byte elementType = in.readByte();
                int size = in.readInt();
                if (size < 0 || elementType == 0 && size > 0) throw new IOException("Malformed list tag");
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(read(elementType, in, depth + 1));
                list.setElementType(elementType);
                return list;
            }
            case 10: {
                CompoundTag compound = new CompoundTag();
                for (byte t; (t = in.readByte()) != 0; ) {
                    String key = in.readUTF();
                    compound.tags.put(key, read(t, in, depth + 1));
                }
                return compound;
            }
            // Byte-array (7) and long-array (12) tags also land here, so data holding them fails
            // to load in this stub, unlike Minecraft, which reads both types.
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
