package com.caltania.container;

import com.caltania.core.KeyValueSet;

/** A DX wrapper config is "<wrapper settings>|<vkd3d settings>". */
public abstract class DXWrappers {
    /** Always two sets: [0] the wrapper's, [1] VKD3D's. */
    public static KeyValueSet[] parseConfigs(String dxwrapper, String dxwrapperConfig) {
        String[] groups = (dxwrapperConfig != null ? dxwrapperConfig : "").split("\\|", -1);
        return new KeyValueSet[] {
            new KeyValueSet(groups[0]),
            new KeyValueSet(groups.length > 1 ? groups[1] : ""),
        };
    }

    /** An unknown identifier gives "None". */
    public static String getName(String identifier) {
        switch (identifier) {
            case "wined3d": return "WineD3D";
            case "dxvk": return "DXVK";
            case "vkd3d": return "VKD3D";
            case "cnc-ddraw": return "CNC DDraw";
            default: return "None";
        }
    }
}
