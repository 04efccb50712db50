package com.caltania.core;

import java.util.Locale;

public abstract class StringUtils {
    private static final String CMD_SPECIAL = "^&|<>()";

    /** Binary units with up to two decimals, for example 1536 gives "1.5 KB". */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        String text = String.format(Locale.ROOT, "%.2f", value);
        // Trailing zeros are dropped, so 1.50 shows as 1.5 and 2.00 as 2.
        text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        return text + " " + units[unit];
    }

    /** Escapes the characters cmd would interpret in an unquoted path with a caret; backslashes stay. */
    public static String escapeDOSPath(String path) {
        if (path == null) return "";
        StringBuilder result = new StringBuilder(path.length() + 8);
        for (char c : path.toCharArray()) {
            if (CMD_SPECIAL.indexOf(c) >= 0) result.append('^');
            result.append(c);
        }
        return result.toString();
    }
}
