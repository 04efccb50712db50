/*
 * Extension that passes the app-key presence flag to inspectBaiduArchiveAccess unchanged.
 */
package com.caltania.winns.backup

internal suspend fun WinNsBackupServices.inspectBaiduArchiveWithKey(
    appKeyPresent: Boolean,
) = inspectBaiduArchiveAccess(appKeyPresent)
