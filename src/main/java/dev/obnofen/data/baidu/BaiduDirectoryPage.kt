/*
 * One page of directory entries; nextOffset is null on the final page.
 */
package dev.obnofen.data.baidu

internal data class BaiduDirectoryPage(val entries: List<BaiduRemoteEntry>, val nextOffset: Int?)
