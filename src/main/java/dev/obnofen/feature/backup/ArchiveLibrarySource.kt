/*
 * The three possible origins of an archive library listing, from the cloud or a cache.
 */
package dev.obnofen.feature.backup

/** 归档库列表来源。 */
enum class ArchiveLibrarySource {
    CLOUD_CONFIRMED,
    LOCAL_CACHE_ONLY,
    OFFLINE_CLOUD_CACHE,
}
