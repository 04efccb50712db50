package com.caltania.winns.backup

/**
 * Delegates to ossSaveProfiles.inspect without handling its result or errors.
 */
private suspend fun WinNsBackupServices.inspectOssSaveProfiles() =
    ossSaveProfiles.inspect()
