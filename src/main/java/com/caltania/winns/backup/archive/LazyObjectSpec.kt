/*
 * Plain size of one object and the file ranges packed into it.
 */
package com.caltania.winns.backup.archive

internal data class LazyObjectSpec(
    val plainBytes: Long,
    val fragments: List<LazyObjectFragment>,
)
