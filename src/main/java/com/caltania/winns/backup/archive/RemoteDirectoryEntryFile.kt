/*
 * Fetches metadata for an entry found in a directory listing, using its file id with the caller's
 * relative path, and returns it as a remote file.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.data.baidu.BaiduAccessTokenLease
import dev.obnofen.data.baidu.BaiduRemoteEntry
import dev.obnofen.data.baidu.BaiduRemoteFile

internal suspend fun WinNsBaiduUserFileCoordinator.remoteDirectoryEntryFile(
  remoteEntry: BaiduRemoteEntry,
  relPath: String,
  lease: BaiduAccessTokenLease
): BaiduRemoteFile? = client.metadata(remoteEntry.fileId, relPath, lease)
