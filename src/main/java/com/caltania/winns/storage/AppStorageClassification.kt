/*
 * Sorts a relative path into a StorageBucket by its lowercased segments. Top-level cache and
 * code_cache map to CACHE, and any other root except files maps to PRODUCT_DATA. Under files, the
 * second segment picks the bucket.
 */
package com.caltania.winns.storage

import java.nio.file.Path

internal fun classifyAppStorage(relative: Path): StorageBucket {
    val segments = relative.map { it.toString().lowercase() }
    if (segments.firstOrNull() != "files") {
        return if (segments.firstOrNull() == "cache" || segments.firstOrNull() == "code_cache") {
            StorageBucket.CACHE
        } else {
            StorageBucket.PRODUCT_DATA
        }
    }
    return when (segments.getOrNull(1)) {
        "rootfs", "imagefs" -> when {
            // A shader segment anywhere takes priority over the xuser- home check. For example,
            // files/imagefs/home/xuser-1/.cache/mesa_shader_cache is SHADER_CACHE.
            segments.any {
                it in SHADER_SEGMENTS || it.endsWith(".dxvk-cache") || it.endsWith(".foz")
            } -> StorageBucket.SHADER_CACHE
            segments.getOrNull(2) == "home" && segments.getOrNull(3)?.startsWith("xuser-") == true ->
                StorageBucket.UNCLASSIFIED_MANAGED
            else -> StorageBucket.ENVIRONMENT
        }
        "installed_components" -> StorageBucket.ENVIRONMENT
        "pulseaudio" -> StorageBucket.ENVIRONMENT
        "captures", "diagnostics" -> StorageBucket.CAPTURE_AND_REPORT
        "game_covers" -> StorageBucket.CACHE
        else -> StorageBucket.PRODUCT_DATA
    }
}

private val SHADER_SEGMENTS = setOf(
    "shader-cache",
    "shader_cache",
    "dxvk-cache",
    "vkd3d-cache",
    "mesa_shader_cache",
    "mesa_shader_cache_db",
    "mesa_shader_cache_sf",
)
