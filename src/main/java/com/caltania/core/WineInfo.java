package com.caltania.core;

import android.content.Context;

/** A Wine build named by an identifier such as "wine-10.10-custom" or "wine-11.0-2-arm64ec". */
public class WineInfo {
    public static final WineInfo MAIN_WINE_INFO = new WineInfo("10.10", "custom", false);

    public final String version;
    private final String subversion;
    private final boolean arm64EC;

    private WineInfo(String version, String subversion, boolean arm64EC) {
        this.version = version;
        this.subversion = subversion;
        this.arm64EC = arm64EC;
    }

    public String identifier() {
        return "wine-" + fullVersion() + (arm64EC ? "-arm64ec" : "");
    }

    public String fullVersion() {
        return subversion.isEmpty() ? version : version + "-" + subversion;
    }

    public boolean isArm64EC() {
        return arm64EC;
    }

    public static boolean isMainWineVersion(String identifier) {
        return identifier == null || identifier.trim().isEmpty() || MAIN_WINE_INFO.identifier().equals(identifier);
    }

    /**
     * "wine-" is optional and a trailing "-arm64ec" marks an ARM64EC build; the first '-' splits
     * the version from the subversion. A blank identifier is the main build.
     */
    public static WineInfo fromIdentifier(Context context, String identifier) {
        if (isMainWineVersion(identifier)) return MAIN_WINE_INFO;
        String rest = identifier.trim();
        if (rest.startsWith("wine-")) rest = rest.substring(5);
        boolean arm64EC = rest.endsWith("-arm64ec");
        if (arm64EC) rest = rest.substring(0, rest.length() - 8);
        int separator = rest.indexOf('-');
        return separator >= 0
            ? new WineInfo(rest.substring(0, separator), rest.substring(separator + 1), arm64EC)
            : new WineInfo(rest, "", arm64EC);
    }
}
