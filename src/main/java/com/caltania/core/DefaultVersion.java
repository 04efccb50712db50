package com.caltania.core;

/** The component versions this build ships; each is also a builtin of GeneralComponents. */
public abstract class DefaultVersion {
    /** An unknown component gives "". */
    public static String valueOf(String component) {
        if (component == null) return "";
        switch (component) {
            case "turnip": return "26.3.0";
            case "dxvk": return "2.4.1";
            case "vkd3d": return "2.14.1";
            case "wined3d": return "10.10";
            case "cnc-ddraw": return "6.6";
            case "vortek":
            case "gladio":
            case "zink":
            case "virgl": return "1.0";
            default: return "";
        }
    }

    /** The DXVK version used with the given graphics driver. */
    public static String DXVK(String graphicsDriver) {
        return valueOf("dxvk");
    }
}
