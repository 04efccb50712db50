/*
 * Fetches fresh metadata for an entry after download, using the entry's file id with a
 * caller-supplied relative path and lease.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.data.baidu.BaiduAccessTokenLease
import dev.obnofen.data.baidu.BaiduRemoteEntry

internal suspend fun WinNsBaiduUserFileCoordinator.afterDownloadStage2(
  remoteEntry: BaiduRemoteEntry,
  relPath: String,
  lease: BaiduAccessTokenLease
): BaiduRemoteEntry? = client.metadata(remoteEntry.fileId, relPath, lease)
