package com.caltania.winns.backup

/**
 * Passes the flag on to inspectBaiduArchiveAccess and adds nothing of its own.
 */
private suspend fun WinNsBackupServices.inspectBaiduArchiveWithKey(
    appKeyPresent: Boolean,
) = inspectBaiduArchiveAccess(appKeyPresent)
