package com.caltania.winns

import android.Manifest

/**
 * Read and write external storage, grouped as the archive permission set.
 */
private val ARCHIVE_STORAGE_PERMISSIONS = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
)
