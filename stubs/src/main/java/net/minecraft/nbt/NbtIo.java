// Stand-in for Minecraft's NbtIo: writes and reads compound tags in a binary form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public final class NbtIo {
    private NbtIo() {
    }

    /**
     * Only the entries and an end byte are written here, with no leading root type and name as the
     * game writes, and a list carries no element type byte and may hold only compound tags.
     */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        for (Map.Entry<String, Object> entry : tag.values.entrySet()) {
            int type = CompoundTag.typeOf(entry.getValue());
            out.writeByte(type);
            out.writeUTF(entry.getKey());
            writeValue(type, entry.getValue(), out);
        }
        out.writeByte(0);
    }

    private static void writeValue(int type, Object value, DataOutput out) throws IOException {
        switch (type) {
            case 1 -> out.writeByte((Byte) value);
            case 3 -> out.writeInt((Integer) value);
            case 8 -> out.writeUTF((String) value);
            case 10 -> m_128941_((CompoundTag) value, out);
            case 11 -> {
                out.writeLong(((UUID) value).getMostSignificantBits());
                out.writeLong(((UUID) value).getLeastSignificantBits());
            }
            case 9 -> {
                ListTag list = (ListTag) value;
                out.writeInt(list.size());
                for (Tag element : list) {
                    m_128941_((CompoundTag) element, out);
                }
            }
            default -> throw new IOException("Unknown tag value " + value);
        }
    }

    public static CompoundTag m_128928_(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (int type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            tag.values.put(key, switch (type) {
                case 1 -> in.readByte();
                case 3 -> in.readInt();
                case 8 -> in.readUTF();
                case 10 -> m_128928_(in);
                case 11 -> new UUID(in.readLong(), in.readLong());
                case 9 -> {
                    ListTag list = new ListTag();
                    for (int i = in.readInt(); i > 0; i--) {
                        list.add(m_128928_(in));
                    }
                    yield list;
                }
                default -> throw new IOException("Unknown tag type " + type);
            });
        }
        return tag;
    }
}
