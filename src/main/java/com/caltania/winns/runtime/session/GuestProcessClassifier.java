/*
 * Reduces a command line or path to a lowercase executable file name. It uses that name to
 * separate launched applications from shell, Wine, emulator, crash-reporting and anti-cheat
 * helpers, and to match a process against a target executable. Both checks pass their input
 * through executableName first, so raw command lines and bare names can be given alike.
 */
package com.caltania.winns.runtime.session;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Distinguishes real Windows applications from known infrastructure processes. */
public abstract class GuestProcessClassifier {
    /**
     * Entries are lowercase because lookups use names already passed through normalize.
     */
    private static final Set INFRASTRUCTURE_PROCESS_NAMES = new HashSet(Arrays.asList(
        "cmd.exe", "conhost.exe", "control.exe", "explorer.exe", "plugplay.exe",
        "rpcss.exe", "rundll32.exe", "services.exe", "start.exe", "svchost.exe",
        "wfm.exe", "wineboot.exe", "winedevice.exe", "winefile.exe", "winhandler.exe",
        "wineserver", "crs-handler.exe", "crashpad_handler.exe", "unitycrashhandler32.exe",
        "unitycrashhandler64.exe", "werfault.exe", "werfaultsecure.exe", "wermgr.exe",
        "crashreport.exe", "crashreporter.exe", "crashsender.exe", "ucrashpad.exe",
        "unrealcefsubprocess.exe", "steamerrorreporter.exe", "steamerrorreporter64.exe",
        "eac_launcher.exe", "easyanticheat.exe", "easyanticheat_eos.exe",
        "battleye_launcher.exe", "beservice.exe", "tabtip.exe", "ctfmon.exe"));

    /**
     * A quoted value keeps the text inside the first pair of quotes. An unquoted value is cut just
     * after the first ".exe", in any case, which drops arguments. The directory is then stripped
     * at the last slash or backslash. Example: C:\Games\Foo.EXE -w becomes C:\Games\Foo.EXE, then
     * foo.exe. Null gives an empty string.
     */
    public static String executableName(String commandOrPath) {
        if (commandOrPath == null) return "";
        String value = commandOrPath.trim();
        if (value.startsWith("\"")) {
            int closingQuote = value.indexOf('"', 1);
            // Empty quotes or a missing closing quote leave the value untouched, leading quote
            // included.
            if (closingQuote > 1) value = value.substring(1, closingQuote);
        } else {
            int executableSuffix = value.toLowerCase(Locale.ROOT).indexOf(".exe");
            if (executableSuffix >= 0) value = value.substring(0, executableSuffix + 4);
        }
        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        return normalize(slash >= 0 ? value.substring(slash + 1) : value);
    }

    public static boolean isApplicationProcess(String processName) {
        String normalized = executableName(processName);
        if (normalized.isEmpty() || INFRASTRUCTURE_PROCESS_NAMES.contains(normalized)) return false;
        // Any name with a wine or box64 prefix is treated as runtime machinery.
        if (normalized.startsWith("wine") || normalized.startsWith("box64")) return false;
        if (normalized.contains("crashhandler") || normalized.contains("crashreporter")
            || normalized.contains("crashpad") || normalized.contains("werfault")) return false;
        return true;
    }

    public static boolean matchesTarget(String processName, String targetExecutableName) {
        String process = executableName(processName);
        String target = executableName(targetExecutableName);
        if (process.isEmpty() || target.isEmpty()) return false;
        if (process.equals(target)) return true;

        // Some Windows processes report a truncated image name. Accept only
        // an unambiguous truncated prefix, not a shared product/company prefix.
        int commonLength = Math.min(process.length(), target.length());
        // Requires the shorter name to be a prefix of the longer one and at least 8 characters
        // long. Example: process mygamelau (9 characters) against target mygamelauncher.exe gives
        // a common length of 9, equal prefixes, and the process length equals 9, so the result is
        // true. Names shorter than 8 characters match only exactly.
        return commonLength >= 8
            && process.substring(0, commonLength).equals(target.substring(0, commonLength))
            && (process.length() == commonLength || target.length() == commonLength);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
