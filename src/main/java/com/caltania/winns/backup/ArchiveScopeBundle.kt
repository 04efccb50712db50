package com.caltania.winns.backup

import com.caltania.winns.backup.archive.GameArchiveLocalRelease
import com.caltania.winns.backup.archive.GameArchiveTaskController
import com.caltania.winns.backup.archive.WinNsBaiduGameArchiveCoordinator

import dev.obnofen.data.backup.FileBackupRepositories

/**
 * Baidu archive runtime for one accepted scope: the managed-local archive repositories together with
 * their remote-selection coordinator, task controller and local release.
 */
internal data class ArchiveScopeBundle(
    val repositories: FileBackupRepositories,
    val coordinator: WinNsBaiduGameArchiveCoordinator,
    val taskController: GameArchiveTaskController,
    val localRelease: GameArchiveLocalRelease,
)
