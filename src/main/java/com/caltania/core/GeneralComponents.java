package com.caltania.core;

import android.content.Context;

import com.caltania.xenvironment.RootFS;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Component versions: the ones built into the rootfs, and the ones installed beside them. */
public abstract class GeneralComponents {
    public enum Type { TURNIP, DXVK, VKD3D, WINED3D, ADRENOTOOLS_DRIVER, FEXCORE }

    /** Holds the defaults of DefaultVersion, so a default config never needs an install. */
    public static List<String> getBuiltinComponentNames(Type type) {
        switch (type) {
            case TURNIP: return Collections.singletonList(DefaultVersion.valueOf("turnip"));
            case DXVK: return Collections.singletonList(DefaultVersion.valueOf("dxvk"));
            case VKD3D: return Collections.singletonList(DefaultVersion.valueOf("vkd3d"));
            case WINED3D: return Collections.singletonList(DefaultVersion.valueOf("wined3d"));
            case ADRENOTOOLS_DRIVER: return Collections.singletonList("System");
            case FEXCORE: return Collections.singletonList("2608");
            default: return Collections.emptyList();
        }
    }

    /** The directory names under rootfs opt/installed-<type>, sorted; none when it is absent. */
    public static List<String> getInstalledComponentNames(Type type, Context context) {
        String typeName = type.name().toLowerCase(Locale.ROOT).replace('_', '-');
        File installedDir = new File(RootFS.find(context).getRootDir(), "opt/installed-" + typeName);
        List<String> names = new ArrayList<>();
        File[] children = installedDir.listFiles(File::isDirectory);
        if (children != null) for (File child : children) names.add(child.getName());
        Collections.sort(names);
        return names;
    }
}
