// Stand-in for Minecraft's Entity: id, level and tick count.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final Level level;
    public int f_19797_;

    protected Entity(Level level) {
        this.level = level;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Level m_9236_() {
        return level;
    }

    /**
     * Unlike the game, ticking only counts ticks here.
     */
    public void m_8119_() {
        f_19797_++;
    }
}
