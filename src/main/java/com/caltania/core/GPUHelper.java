/*
 * Plain stand-in for the engine's native GPU queries (Vulkan/OpenGL through JNI), which are not
 * part of this build: no Vulkan API version and no GL renderer are reported.
 */
package com.caltania.core;

import android.content.Context;

public abstract class GPUHelper {
    /** 0 means no Vulkan instance could be queried. */
    public static int vkGetApiVersion() {
        return 0;
    }

    public static int vkVersionMajor(int apiVersion) {
        return (apiVersion >>> 22) & 0x7F;
    }

    public static int vkVersionMinor(int apiVersion) {
        return (apiVersion >>> 12) & 0x3FF;
    }

    public static String glGetRenderer(Context context) {
        return "";
    }

    public static boolean isAdreno(Context context) {
        return glGetRenderer(context).contains("Adreno");
    }
}
