/*
 * Defines the storage scan and cleanup contract: only scan must be implemented, and every cleanup
 * method has a default that deletes nothing.
 */
package dev.obnofen.core.domain

/**
 * Callers of clearSelectedCaches must be ready for UnsupportedOperationException when an
 * implementation keeps that default.
 */
interface StorageInventoryPort {
    suspend fun scan(): StorageInventorySnapshot
    /** 只读预扫描；默认不提供清理候选。 */
    suspend fun previewCleanup(): CacheCleanupPreview? = null
    /** 清理默认分类的缓存；默认无可清理项。 */
    suspend fun clearCaches(): StorageCleanupReport = StorageCleanupReport(0, "无缓存需清理", 0, 0)
    /** 只清理用户选定的分类；默认不支持，不执行删除。 */
    suspend fun clearSelectedCaches(categories: Set<CacheCategory>): StorageCleanupReport =
        throw UnsupportedOperationException("分类清理不可用，未执行删除")
    /** 清理孤立的游戏残留；默认无可清理项。 */
    suspend fun cleanOrphanedGameResidue(): StorageCleanupReport = StorageCleanupReport(0, "无残留需清理", 0, 0)
}
