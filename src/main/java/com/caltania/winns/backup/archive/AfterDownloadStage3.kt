/*
 * Fetches metadata for a user file item after download; the file id and the relative path both
 * come from the item itself.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.data.baidu.BaiduAccessTokenLease
import dev.obnofen.data.baidu.BaiduRemoteEntry

internal suspend fun WinNsBaiduUserFileCoordinator.afterDownloadStage3(
  fileItem: BaiduUserFileItem,
  lease: BaiduAccessTokenLease
): BaiduRemoteEntry? = client.metadata(fileItem.fileId, fileItem.relativePath, lease)
