/*
 * Groups an anchor path and a root path with a CacheCategory, compared by value.
 */
package com.caltania.winns.storage

import dev.obnofen.core.domain.CacheCategory

import java.nio.file.Path

data class ManagedCacheDirectory(
    val anchor: Path,
    val root: Path,
    val category: CacheCategory,
)
