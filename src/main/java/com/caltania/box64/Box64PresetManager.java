package com.caltania.box64;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/** The Box64 presets a container or shortcut may name in box64Preset. */
public abstract class Box64PresetManager {
    public static final class Box64Preset {
        public final String id;
        public final String name;

        Box64Preset(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static List<Box64Preset> getPresets(Context context) {
        return Arrays.asList(
            new Box64Preset("STABILITY", "稳定"),
            new Box64Preset("CONSERVATIVE", "保守"),
            new Box64Preset("INTERMEDIATE", "均衡"),
            new Box64Preset("PERFORMANCE", "性能"));
    }
}
