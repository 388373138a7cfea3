// Stand-in for the keyboard device: the GLFW key codes held down now.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class InputConstants {
    /** The device's state: key codes currently held. */
    public static final Set<Integer> HELD_KEYS = new HashSet<>();

    private InputConstants() {
    }

    public static boolean m_84830_(long window, int key) {
        return HELD_KEYS.contains(key);
    }
}
