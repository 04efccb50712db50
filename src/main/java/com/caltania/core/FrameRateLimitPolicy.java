/*
 * Computes a frame-rate cap and applies it to several graphics layers. resolve derives the cap
 * from the display refresh rate and an optional user string. enforce and dxvkConfigEntries turn a
 * cap into environment variables and DXVK config lines. enforceCncDDrawConfig rewrites cnc-ddraw
 * INI text so that no maxfps value exceeds the cap and the [ddraw] section contains one. Every
 * method that takes a cap first passes it through sanitizeLimit, so a value outside 1..1000
 * becomes 60.
 */
package com.caltania.core;

import android.view.Display;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FrameRateLimitPolicy {
    private static final Pattern CNC_DDRAW_MAX_FPS_LINE = Pattern.compile(
            "(?im)^([\\t ]*maxfps[\\t ]*=[\\t ]*)([^;\\r\\n]*?)([\\t ]*(?:;[^\\r\\n]*)?)(\\r?)$");
    /**
     * Group 1 captures the text between the brackets of any section header.
     */
    private static final Pattern CNC_DDRAW_SECTION = Pattern.compile(
            "(?im)^[\\t ]*\\[([^\\r\\n]+)\\][\\t ]*(?:;[^\\r\\n]*)?\\r?$");

    public static int resolve(float displayRefreshRateHz, String configuredValue) {
        int displayRateHz = normalizeDisplayRate(displayRefreshRateHz);
        int requestedRateHz = parsePositiveRate(configuredValue);
        // For example, a display at 59.94 Hz gives 60, so "144" resolves to 60, "30" resolves to
        // 30, and an empty or invalid string resolves to 60.
        return requestedRateHz > 0 ? Math.min(requestedRateHz, displayRateHz) : displayRateHz;
    }

    public static float readDisplayRefreshRate(Display display) {
        // Falls back to 60 when no display is available.
        return display != null ? display.getRefreshRate() : 60.0f;
    }

    public static void enforce(EnvVars envVars, int frameRateLimitHz) {
        int safeLimitHz = sanitizeLimit(frameRateLimitHz);
        envVars.put("DXVK_FRAME_RATE", safeLimitHz);
        envVars.put("VKD3D_FRAME_RATE", safeLimitHz);
        envVars.put("vblank_mode", "3");
        envVars.put("MESA_VK_WSI_PRESENT_MODE", "fifo");
        envVars.put("WINNS_FRAME_RATE_LIMIT", safeLimitHz);
    }

    public static String dxvkConfigEntries(int frameRateLimitHz) {
        int safeLimitHz = sanitizeLimit(frameRateLimitHz);
        return "dxgi.maxFrameRate = " + safeLimitHz + "\n"
                + "d3d9.maxFrameRate = " + safeLimitHz + "\n";
    }

    public static String enforceCncDDrawConfig(String content, int frameRateLimitHz) {
        String source = content != null ? content : "";
        int safeLimitHz = sanitizeLimit(frameRateLimitHz);
        Matcher matcher = CNC_DDRAW_MAX_FPS_LINE.matcher(source);
        StringBuffer result = new StringBuffer(source.length() + 32);

        while (matcher.find()) {
            // For example, with a cap of 60, "maxfps=144 ; x" becomes "maxfps=60 ; x" and
            // "maxfps=30" stays. "maxfps=-1" or a non-number becomes 60. This clamping applies to
            // maxfps lines in every section.
            int configuredLimitHz = parseCncDDrawRate(matcher.group(2));
            int boundedLimitHz = configuredLimitHz > 0
                    ? Math.min(configuredLimitHz, safeLimitHz) : safeLimitHz;
            matcher.appendReplacement(result, Matcher.quoteReplacement(
                    matcher.group(1) + boundedLimitHz + matcher.group(3) + matcher.group(4)));
        }
        matcher.appendTail(result);

        // The loop only rewrites existing lines. This step adds a line to [ddraw] when that
        // section has none.
        return ensureCncDDrawGlobalLimit(result.toString(), safeLimitHz);
    }

    private static String ensureCncDDrawGlobalLimit(String content, int safeLimitHz) {
        // Any CRLF in the text makes every inserted line use CRLF.
        String newline = content.contains("\r\n") ? "\r\n" : "\n";
        Matcher sectionMatcher = CNC_DDRAW_SECTION.matcher(content);
        while (sectionMatcher.find()) {
            // Trimming and the case-insensitive compare let "[ DDraw ]" count as the global
            // section.
            if (!"ddraw".equalsIgnoreCase(sectionMatcher.group(1).trim())) continue;

            int headerEnd = sectionMatcher.end();
            int contentStart = headerEnd;
            // The header match ends before the line's LF, so this moves to the first body line. A
            // header on the last line with no newline leaves contentStart at headerEnd.
            if (contentStart < content.length() && content.charAt(contentStart) == '\n') {
                contentStart++;
            }

            Matcher nextSectionMatcher = CNC_DDRAW_SECTION.matcher(content);
            nextSectionMatcher.region(contentStart, content.length());
            // The section body runs to the next header or to the end of the text.
            int contentEnd = nextSectionMatcher.find()
                    ? nextSectionMatcher.start() : content.length();
            Matcher globalLimitMatcher = CNC_DDRAW_MAX_FPS_LINE.matcher(content);
            globalLimitMatcher.region(contentStart, contentEnd);
            // A maxfps line already present in the body has been clamped by the caller's loop, so
            // the text is returned unchanged.
            if (globalLimitMatcher.find()) return content;

            String separator = contentStart > headerEnd ? "" : newline;
            // For example, "[ddraw]\nrenderer=auto\n" with a cap of 60 becomes
            // "[ddraw]\nmaxfps=60\nrenderer=auto\n". A trailing "[ddraw]" becomes
            // "[ddraw]\nmaxfps=60\n".
            String insertion = separator + "maxfps=" + safeLimitHz + newline;
            return content.substring(0, contentStart) + insertion
                    + content.substring(contentStart);
        }

        // Without a [ddraw] header, a new section is prepended. Empty input gives
        // "[ddraw]\nmaxfps=60\n" for a cap of 60.
        return "[ddraw]" + newline + "maxfps=" + safeLimitHz + newline + content;
    }

    private static int parseCncDDrawRate(String value) {
        try {
            // Only whole integers parse, so "60.5" returns 0 and the caller replaces the value
            // with the session cap.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            // Non-numeric values are replaced by the session limit in the caller.
            return 0;
        }
    }

    private static int normalizeDisplayRate(float displayRefreshRateHz) {
        if (!Float.isFinite(displayRefreshRateHz)) return 60;

        int roundedRate = Math.round(displayRefreshRateHz);
        // NaN, infinite, 0 Hz and values such as 1440 Hz all fall back to 60.
        if (roundedRate < 20 || roundedRate > 1000) return 60;
        return roundedRate;
    }

    private static int parsePositiveRate(String configuredValue) {
        if (configuredValue == null || configuredValue.trim().isEmpty()) return 0;
        try {
            float value = Float.parseFloat(configuredValue.trim());
            if (!Float.isFinite(value) || value <= 0.0f) return 0;
            // For example, "75.6" gives 76 and "5000" gives 1000. "0.3" rounds to 0, which resolve
            // treats as unset, so the display rate applies.
            return Math.min(Math.round(value), 1000);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static int sanitizeLimit(int frameRateLimitHz) {
        // Zero, negative values and anything above 1000 become 60.
        return frameRateLimitHz > 0 && frameRateLimitHz <= 1000 ? frameRateLimitHz : 60;
    }
}
