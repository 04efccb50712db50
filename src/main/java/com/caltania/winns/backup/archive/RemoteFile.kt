/*
 * Looks up remote file metadata for a user file item using the item's own file id and relative
 * path; the result may be null.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.data.baidu.BaiduAccessTokenLease
import dev.obnofen.data.baidu.BaiduRemoteFile

internal suspend fun WinNsBaiduUserFileCoordinator.remoteFile(
  fileItem: BaiduUserFileItem,
  lease: BaiduAccessTokenLease
): BaiduRemoteFile? = client.metadata(fileItem.fileId, fileItem.relativePath, lease)
