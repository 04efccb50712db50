package com.caltania.xenvironment;

import android.content.Context;

import java.io.File;

/** The runtime's root file system under the app's files folder; valid once its install marker exists. */
public class RootFS {
    private final File rootDir;

    private RootFS(File rootDir) {
        this.rootDir = rootDir;
    }

    public static RootFS find(Context context) {
        return new RootFS(new File(context.getFilesDir(), "rootfs"));
    }

    public File getRootDir() {
        return rootDir;
    }

    /** The main Wine build, relative to rootDir. */
    public String getWinePath() {
        return "/opt/wine";
    }

    public File getInstalledWineDir() {
        return new File(rootDir, "opt/installed-wine");
    }

    File getInstalledMarker() {
        return new File(rootDir, ".installed");
    }

    public boolean isValid() {
        return rootDir.isDirectory() && getInstalledMarker().isFile();
    }
}
