package com.caltania.core;

public abstract class WineThemeManager {
    /** Stored as a container's desktopTheme: the Wine desktop style. */
    public static final String DEFAULT_DESKTOP_THEME = "LIGHT";
}
