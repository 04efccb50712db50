/*
 * Extension that returns the result of inspecting the services' OSS save profiles.
 */
package com.caltania.winns.backup

internal suspend fun WinNsBackupServices.inspectOssSaveProfiles() =
    ossSaveProfiles.inspect()
