package com.caltania.inputcontrols;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * The on-screen controls profiles a shortcut may select by id (controlsProfile). The built-in ids
 * are the ones ShortcutRuntimePolicy picks from an executable's name.
 */
public class InputControlsManager {
    public static final class ControlsProfile {
        public final int id;
        public final String name;

        ControlsProfile(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public InputControlsManager(Context context) {}

    /** The built-in profiles hold no templates, so ignoreTemplates leaves the list as it is. */
    public List<ControlsProfile> getProfiles(boolean ignoreTemplates) {
        return Arrays.asList(
            new ControlsProfile(3, "通用手柄"),
            new ControlsProfile(5, "第一人称射击"),
            new ControlsProfile(6, "街机 / 复古"));
    }
}
