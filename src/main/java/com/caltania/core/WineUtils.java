package com.caltania.core;

import com.caltania.container.Container;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Maps between DOS paths and the Unix paths of a container's drives. */
public abstract class WineUtils {
    /**
     * C: is the prefix's drive_c, Z: is the Unix root, other letters come from the container's
     * drives. For example "C:\Games\a.exe" gives "<rootDir>/.wine/drive_c/Games/a.exe". A path
     * without a drive letter, or with an unconfigured one, gives "".
     */
    public static String dosToUnixPath(String dosPath, Container container) {
        if (dosPath == null) return "";
        String path = dosPath.trim();
        if (path.length() < 2 || path.charAt(1) != ':' || !Character.isLetter(path.charAt(0))) return "";
        String root = driveRoots(container).get(Character.toUpperCase(path.charAt(0)));
        if (root == null) return "";
        String rest = path.substring(2).replace('\\', '/');
        while (rest.startsWith("/")) rest = rest.substring(1);
        if (rest.isEmpty()) return root;
        return root.endsWith("/") ? root + rest : root + "/" + rest;
    }

    /**
     * The drive with the longest root holding the path wins, so a path under a configured drive
     * never maps to Z:. Gives null for a relative path.
     */
    public static String unixToDOSPath(String unixPath, Container container) {
        if (unixPath == null || !unixPath.startsWith("/")) return null;
        String bestRoot = null;
        char bestLetter = 0;
        for (Map.Entry<Character, String> drive : driveRoots(container).entrySet()) {
            String root = drive.getValue();
            String prefix = root.endsWith("/") ? root : root + "/";
            boolean holds = unixPath.equals(root) || unixPath.startsWith(prefix);
            if (holds && (bestRoot == null || root.length() > bestRoot.length())) {
                bestRoot = root;
                bestLetter = drive.getKey();
            }
        }
        if (bestRoot == null) return null;
        String rest = unixPath.length() > bestRoot.length() ? unixPath.substring(bestRoot.length()) : "";
        while (rest.startsWith("/")) rest = rest.substring(1);
        return bestLetter + ":\\" + rest.replace('/', '\\');
    }

    /**
     * Links .wine/dosdevices/c: to ../drive_c, each configured drive to its path and z: to /. With
     * clearExisting, entries of drives no longer configured go too.
     */
    public static void createDosdevicesSymlinks(Container container, boolean clearExisting) {
        File dosdevices = new File(container.getRootDir(), ".wine/dosdevices");
        if (!dosdevices.isDirectory() && !dosdevices.mkdirs()) return;
        if (clearExisting) FileUtils.clear(dosdevices);
        for (Map.Entry<Character, String> drive : driveRoots(container).entrySet()) {
            String letter = Character.toString(drive.getKey()).toLowerCase(Locale.ROOT);
            String target = drive.getKey() == 'C' ? "../drive_c" : drive.getValue();
            try {
                java.nio.file.Path link = new File(dosdevices, letter + ":").toPath();
                Files.deleteIfExists(link);
                Files.createSymbolicLink(link, Paths.get(target));
            }
            catch (IOException | RuntimeException ignored) {
                // A drive that cannot be linked stays unavailable inside Wine; the others still work.
            }
        }
    }

    private static Map<Character, String> driveRoots(Container container) {
        Map<Character, String> roots = new LinkedHashMap<>();
        roots.put('C', new File(container.getRootDir(), ".wine/drive_c").getPath());
        for (Container.Drive drive : container.drivesIterator()) {
            if (drive.letter.length() != 1 || drive.path.isEmpty()) continue;
            char letter = Character.toUpperCase(drive.letter.charAt(0));
            if (letter != 'C' && letter != 'Z') roots.put(letter, drive.path);
        }
        roots.put('Z', "/");
        return roots;
    }
}
