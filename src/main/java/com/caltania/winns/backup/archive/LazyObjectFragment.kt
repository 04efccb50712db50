/*
 * Maps a byte range of an object onto one file, by index.
 */
package com.caltania.winns.backup.archive

internal data class LazyObjectFragment(
    val fileIndex: Int,
    val fileOffset: Long,
    val objectOffset: Long,
    val length: Long,
)
