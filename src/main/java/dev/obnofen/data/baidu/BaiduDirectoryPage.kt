package dev.obnofen.data.baidu

/**
 * Entries may be empty; a null nextOffset gives no offset for another page.
 */
data class BaiduDirectoryPage(val entries: List<BaiduDriveEntry>, val nextOffset: Int?)
