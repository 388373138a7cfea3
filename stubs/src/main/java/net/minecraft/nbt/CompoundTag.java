// Stand-in for Minecraft's CompoundTag: named values (int, byte, string, UUID, nested tags) compared by content.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    final Map<String, Object> values = new LinkedHashMap<>();

    public int m_128451_(String key) {
        return values.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    public byte m_128445_(String key) {
        return values.get(key) instanceof Number n ? n.byteValue() : 0;
    }

    public void m_128344_(String key, byte value) {
        values.put(key, value);
    }

    public String m_128461_(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /**
     * A list is returned here only when compound elements (type 10) are asked for, and any other
     * requested element type gives an empty list, unlike the game, which returns a stored list
     * whose elements match that type.
     */
    public ListTag m_128437_(String key, int type) {
        return type == 10 && values.get(key) instanceof ListTag l ? l : new ListTag();
    }

    public void m_128365_(String key, Tag tag) {
        values.put(key, tag);
    }

    public UUID m_128342_(String key) {
        return (UUID) values.get(key);
    }

    public void m_128362_(String key, UUID value) {
        values.put(key, value);
    }

    public boolean m_128403_(String key) {
        return values.get(key) instanceof UUID;
    }

    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    public boolean m_128425_(String key, int type) {
        return typeOf(values.get(key)) == type;
    }

    public void m_128473_(String key) {
        values.remove(key);
    }

    static int typeOf(Object value) {
        if (value instanceof Byte) return 1;
        if (value instanceof Integer) return 3;
        if (value instanceof String) return 8;
        if (value instanceof ListTag) return 9;
        if (value instanceof CompoundTag) return 10;
        if (value instanceof UUID) return 11;
        return 0;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, v instanceof Tag t ? t.m_6426_() : v));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && values.equals(tag.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
