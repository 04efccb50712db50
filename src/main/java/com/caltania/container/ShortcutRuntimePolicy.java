/*
 * Resolves per-shortcut launch settings: graphics wrapper name, wrapper config, frame rate cap,
 * fullscreen flag and controls profile id. Each getter checks the shortcut's extra value first,
 * then its container's setting, then a fixed default. A frame rate comes from an explicit value or
 * from a "framerate" key in the part of a wrapper config before '|'. The controls profile falls
 * back to keyword matching on the shortcut path.
 */
package com.caltania.container;

import com.caltania.core.KeyValueSet;
import com.caltania.inputcontrols.InputControlsManager;

import java.util.Locale;

public abstract class ShortcutRuntimePolicy {
    public static String getDXWrapper(Shortcut shortcut) {
        if (shortcut != null) {
            String override = shortcut.getExtra("dxwrapper");
            if (override != null && !override.trim().isEmpty()) return resolveDXWrapper(override);
            if (shortcut.container != null) {
                String containerDxWrapper = shortcut.container.getDXWrapper();
                // A container value of "wined3d" is skipped, so such a container still yields
                // "dxvk" here, while a shortcut override of "wined3d" resolves to wined3d.
                if (containerDxWrapper != null && !containerDxWrapper.trim().isEmpty()
                        && !"wined3d".equalsIgnoreCase(containerDxWrapper.trim())) {
                    return resolveDXWrapper(containerDxWrapper);
                }
            }
        }
        return "dxvk";
    }

    /**
     * Unlike getDXWrapper, no value is excluded here, and when every source is blank the result is
     * "".
     */
    public static String getDXWrapperConfig(Shortcut shortcut) {
        if (shortcut != null) {
            String override = shortcut.getExtra("dxwrapperConfig");
            if (override != null && !override.trim().isEmpty()) return resolveDXWrapperConfig(override);
            if (shortcut.container != null) {
                String containerDxWrapper = shortcut.container.getDXWrapperConfig();
                if (containerDxWrapper != null && !containerDxWrapper.trim().isEmpty()) {
                    return resolveDXWrapperConfig(containerDxWrapper);
                }
            }
        }
        return resolveDXWrapperConfig(null);
    }

    /**
     * Needs a non-null shortcut and container. A valid framerate in the shortcut's own
     * dxwrapperConfig extra replaces the container config, though an explicit frameRateLimit still
     * wins in both cases.
     */
    public static String getFrameRateLimit(Shortcut shortcut) {
        String legacyDirectValue = shortcut.getExtra("dxwrapperConfig");
        if (hasLegacyFrameRateValue(legacyDirectValue))
            return resolveFrameRateLimit(shortcut.getExtra("frameRateLimit"), legacyDirectValue);
        return resolveFrameRateLimit(shortcut.getExtra("frameRateLimit"), shortcut.container.getDXWrapperConfig());
    }

    public static String getFrameRateLimit(Container container) {
        // "" means no explicit value, so only the container config is consulted.
        return resolveFrameRateLimit("", container.getDXWrapperConfig());
    }

    static String resolveDXWrapper(String tokenizedDXWrapper) {
        // A blank value gives wined3d, but getDXWrapper never passes one.
        if (tokenizedDXWrapper == null || tokenizedDXWrapper.trim().isEmpty()) return "wined3d";

        String normalized = tokenizedDXWrapper.trim().toLowerCase(Locale.ROOT);
        // Substrings are checked in order, so "dxvk+vkd3d" gives dxvk. Any value containing none
        // of them yields wined3d.
        if (normalized.contains("dxvk")) return "dxvk";
        if (normalized.contains("vkd3d")) return "vkd3d";
        if (normalized.contains("ddraw") || normalized.contains("cnc")) return "cnc-ddraw";
        if (normalized.contains("wined3d")) return "wined3d";
        return "dxvk".equals(tokenizedDXWrapper) ? "dxvk" : "wined3d";
    }

    static String resolveDXWrapperConfig(String tokenizedDXWrapperConfig) {
        return tokenizedDXWrapperConfig != null ? tokenizedDXWrapperConfig : "";
    }

    /**
     * An explicit "30" returns "30" without reading configs. Input such as "-5" or "abc" is
     * ignored, and configs are scanned in order, with the first non-negative framerate winning. If
     * none is found, the result is "0".
     */
    static String resolveFrameRateLimit(String explicitFrameRateLimit, String... containerConfigs) {
        int explicitValue = parseCanonicalFrameRateValue(explicitFrameRateLimit);
        if (explicitValue >= 0) return String.valueOf(explicitValue);

        if (containerConfigs != null) {
            for (String dxwrapperConfig : containerConfigs) {
                if (dxwrapperConfig == null || dxwrapperConfig.isEmpty()) continue;
                // Only the part before '|' holds the wrapper key/value settings
                String wrapperPart = dxwrapperConfig;
                int separatorIndex = dxwrapperConfig.indexOf('|');
                if (separatorIndex >= 0) wrapperPart = dxwrapperConfig.substring(0, separatorIndex);
                KeyValueSet keyValueSet = new KeyValueSet(wrapperPart);
                int legacyValue = parseCanonicalFrameRateValue(keyValueSet.get("framerate"));
                if (legacyValue >= 0) return String.valueOf(legacyValue);
            }
        }
        return "0";
    }

    public static boolean isCanonicalFrameRateValue(String value) {
        return parseCanonicalFrameRateValue(value) >= 0;
    }

    /**
     * Uses the same '|' split as resolveFrameRateLimit. It is true only when framerate parses as a
     * non-negative int, so "0" counts.
     */
    public static boolean hasLegacyFrameRateValue(String legacyDXWrapperConfig) {
        if (legacyDXWrapperConfig == null || legacyDXWrapperConfig.isEmpty()) return false;
        String wrapperPart = legacyDXWrapperConfig;
        int separatorIndex = legacyDXWrapperConfig.indexOf('|');
        if (separatorIndex >= 0) wrapperPart = legacyDXWrapperConfig.substring(0, separatorIndex);
        return isCanonicalFrameRateValue(new KeyValueSet(wrapperPart).get("framerate"));
    }

    /**
     * Returns -1 as the "no value" marker for null, blank, non-integer, negative or
     * out-of-int-range input; " 45 " trims to 45.
     */
    private static int parseCanonicalFrameRateValue(String value) {
        if (value == null || value.trim().isEmpty()) return -1;
        try {
            int parsed = Integer.parseInt(value.trim());
            return parsed >= 0 ? parsed : -1;
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean isForceFullscreen(Shortcut shortcut) {
        // A missing shortcut defaults to fullscreen.
        if (shortcut == null) return true;
        return resolveForceFullscreen(shortcut.getExtra("forceFullscreen"));
    }

    public static boolean resolveForceFullscreen(String shortcutValue) {
        // Only the exact string "0" disables fullscreen; null, "" and "false" all give true.
        return !"0".equals(shortcutValue);
    }

    /**
     * An explicit non-negative integer wins. Negative or unparsable values fall through to path
     * detection, and a null shortcut detects from "", giving 3.
     */
    public static int resolveControlsProfileId(Shortcut shortcut, InputControlsManager inputControlsManager) {
        if (shortcut != null) {
            String explicitValue = shortcut.getExtra("controlsProfile");
            if (explicitValue != null && !explicitValue.trim().isEmpty()) {
                try {
                    int profileId = Integer.parseInt(explicitValue.trim());
                    if (profileId >= 0) return profileId;
                }
                catch (NumberFormatException ignored) {}
            }
        }
        return detectControlsProfileId(shortcut != null ? shortcut.path : "");
    }

    // Picks a built-in controls profile id from keywords in the executable path or command
    public static int detectControlsProfileId(String executablePathOrCommand) {
        // Matching is case-insensitive and ordered, so "doom arcade" gives 5 because the first
        // group is checked first. Null, empty or unmatched input gives 3.
        if (executablePathOrCommand == null || executablePathOrCommand.isEmpty()) return 3;

        String normalized = executablePathOrCommand.toLowerCase(Locale.ROOT);
        if (normalized.contains("doom") || normalized.contains("quake")
                || normalized.contains("wolf3d") || normalized.contains("heretic")
                || normalized.contains("hexen") || normalized.contains("duke3d")
                || normalized.contains("blood") || normalized.contains("strife")
                || normalized.contains("choc")) {
            return 5;
        }
        if (normalized.contains("tyrian") || normalized.contains("cdogs")
                || normalized.contains("c-dogs") || normalized.contains("ra.exe")
                || normalized.contains("arcade") || normalized.contains("retro")
                || normalized.contains("dosbox") || normalized.contains("touhou")) {
            return 6;
        }
        return 3;
    }
}
