package com.caltania.container;

import android.content.Context;

import com.caltania.core.KeyValueSet;

/** A graphics driver is written "<vulkan>,<opengl>", its config "<vulkan config>|<opengl config>". */
public abstract class GraphicsDrivers {
    static final String DEFAULT_DRIVER = "turnip,gladio";

    /** The device's GPU is the engine's to probe, so the default is fixed. */
    public static String getDefaultDriver(Context context) {
        return DEFAULT_DRIVER;
    }

    /** For example "turnip,gladio" gives ["turnip", "gladio"]; "" gives [""]. */
    public static String[] parseIdentifiers(String graphicsDriver) {
        String[] identifiers = (graphicsDriver != null ? graphicsDriver : "").split(",");
        for (int i = 0; i < identifiers.length; i++) identifiers[i] = identifiers[i].trim();
        return identifiers;
    }

    /** Always two sets, the Vulkan driver's and the OpenGL driver's, so equal drivers compare slot by slot. */
    public static KeyValueSet[] parseConfigs(String graphicsDriver, String graphicsDriverConfig) {
        String[] groups = (graphicsDriverConfig != null ? graphicsDriverConfig : "").split("\\|", -1);
        return new KeyValueSet[] {
            new KeyValueSet(groups[0]),
            new KeyValueSet(groups.length > 1 ? groups[1] : ""),
        };
    }

    public static String getName(String identifier) {
        switch (identifier) {
            case "turnip": return "Turnip";
            case "vortek": return "Vortek";
            case "gladio": return "Gladio";
            case "zink": return "Zink";
            case "virgl": return "VirGL";
            default: return identifier;
        }
    }

    public static boolean isVulkanDriver(String identifier) {
        return "turnip".equals(identifier) || "vortek".equals(identifier);
    }

    public static boolean isOpenGLDriver(String identifier) {
        return "gladio".equals(identifier) || "zink".equals(identifier) || "virgl".equals(identifier);
    }
}
