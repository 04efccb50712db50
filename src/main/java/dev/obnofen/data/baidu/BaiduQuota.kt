/*
 * Pairs a quota's total byte count with its used byte count.
 */
package dev.obnofen.data.baidu

internal data class BaiduQuota(val totalBytes: Long, val usedBytes: Long)
