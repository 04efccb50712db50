/*
 * Gets a directory item's remote files by listing recursively from the item's relative path, and
 * returns each entry paired with a string from that listing.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.data.baidu.BaiduAccessTokenLease
import dev.obnofen.data.baidu.BaiduRemoteEntry

internal suspend fun WinNsBaiduUserFileCoordinator.filesToDownload(
  fileItem: BaiduUserFileItem,
  lease: BaiduAccessTokenLease
): List<Pair<BaiduRemoteEntry, String>> = listAllRemoteFilesRecursively(client, fileItem.relativePath, lease)
