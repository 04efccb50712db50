/*
 * Size, modified millis and file key; equality compares all three, and only the size is public.
 */
package com.caltania.winns.backup.archive

internal data class RegularFileIdentity(
    val sizeBytes: Long,
    private val modifiedAtMillis: Long,
    private val fileKey: String?,
)
