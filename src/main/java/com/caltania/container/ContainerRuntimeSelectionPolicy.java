/*
 * Decides whether a runtime may be chosen, which happens only outside edit mode, and which Wine
 * entries fit it: a Wine entry matches when its Arm64EC flag equals the runtime's.
 */
package com.caltania.container;

import com.caltania.core.WineInfo;

import java.util.List;

public abstract class ContainerRuntimeSelectionPolicy {
    public static boolean canSelectRuntime(boolean editMode) {
        return !editMode;
    }

    public static boolean wineMatchesRuntime(boolean runtimeArm64EC, WineInfo wineInfo) {
        return wineInfo != null && wineInfo.isArm64EC() == runtimeArm64EC;
    }

    /**
     * Returns the first matching index, or -1 for an empty list or no match; null entries never
     * match.
     */
    public static int firstCompatibleWineIndex(boolean runtimeArm64EC, List<WineInfo> wineInfos) {
        for (int i = 0; i < wineInfos.size(); i++) {
            if (wineMatchesRuntime(runtimeArm64EC, wineInfos.get(i))) return i;
        }
        return -1;
    }
}
