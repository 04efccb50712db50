/*
 * Lists the download, extract, upload and restore phases.
 */
package com.caltania.winns.storage

enum class StorageSpacePhase { DOWNLOAD, EXTRACT, UPLOAD, RESTORE }
