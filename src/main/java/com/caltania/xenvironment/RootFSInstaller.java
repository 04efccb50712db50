/*
 * Plain stand-in for the engine's rootfs installer, which unpacks the Wine/Box64 image: it lays
 * out the rootfs folders (home, the main Wine path with a placeholder wine launcher that says the
 * runtime is absent, opt/installed-wine) and writes the install marker, so RootFS is valid.
 */
package com.caltania.xenvironment;

import android.app.Activity;

import com.caltania.core.FileUtils;

import java.io.File;

public abstract class RootFSInstaller {
    /** Runs onInstalled after an install; an already valid rootfs is left alone. */
    public static void installIfNeeded(Activity activity, Runnable onInstalled) {
        RootFS rootFS = RootFS.find(activity);
        if (rootFS.isValid()) return;
        File rootDir = rootFS.getRootDir();
        File wineBin = new File(rootDir, rootFS.getWinePath().substring(1) + "/bin");
        boolean laidOut = (new File(rootDir, "home").isDirectory() || new File(rootDir, "home").mkdirs())
            && (wineBin.isDirectory() || wineBin.mkdirs())
            && (rootFS.getInstalledWineDir().isDirectory() || rootFS.getInstalledWineDir().mkdirs());
        File wine = new File(wineBin, "wine");
        if (laidOut
            && FileUtils.writeString(wine, "#!/bin/sh\necho \"Caltania runtime stand-in: Wine is not part of this build\" >&2\nexit 1\n")
            && wine.setExecutable(true)
            && FileUtils.writeString(rootFS.getInstalledMarker(), "stand-in\n")) {
            onInstalled.run();
        }
    }
}
