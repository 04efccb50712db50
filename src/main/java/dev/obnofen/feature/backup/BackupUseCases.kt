/*
 * Adjusts cloud archive permissions to match backend capabilities, and turns raw task target
 * identifiers into readable game titles.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.game.CloudArchiveState

/**
 * 按控制能力校准 canDownload/canDelete：下载需有候选备份，删除需归档不在 UPLOADING/VERIFYING 中；
 * 两者都要求百度网盘对应能力与任务执行器可用。
 */
internal fun CloudGameArchiveUi.withCapabilities(capabilities: BackupCapabilities?): CloudGameArchiveUi {
    // A null capabilities value fails the `== true` check first, so taskExecutorAvailable is read
    // only when it is non-null.
    val canDownload = downloadCandidateBackupId != null &&
        capabilities?.baidu?.archiveTransferAvailable == true &&
        capabilities.taskExecutorAvailable
    // Archives in these states cannot be deleted, whatever the capabilities allow.
    val unavailableStates = setOf(CloudArchiveState.UPLOADING, CloudArchiveState.VERIFYING)

    return copy(
        canDownload = canDownload,
        canDelete = state !in unavailableStates &&
            capabilities?.baidu?.archiveDeleteAvailable == true &&
            capabilities.taskExecutorAvailable,
    )
}

/**
 * 把 target 标识转成可读的游戏名：Steam 按内建映射取名，本地 key 首字母大写，
 * "target-" 开头的取前 12 个字符，其余原样返回。
 */
internal fun cleanTaskGameTitle(value: String): String = when {
    // For example, app id 1091500 maps to a built-in title, while an unlisted id such as 730
    // becomes "Steam 游戏 (730)".
    value.startsWith("winns.game.steam.") -> {
        val appId = value.removePrefix("winns.game.steam.")
        when (appId) {
            "1091500" -> "赛博朋克 2077 (Cyberpunk 2077)"
            "1593500" -> "战神4 (God of War)"
            "2322010" -> "战神5：诸神黄昏 (God of War Ragnarök)"
            else -> "Steam 游戏 ($appId)"
        }
    }
    value.startsWith("winns.game.local.") -> {
        val key = value.removePrefix("winns.game.local.")
        // Only the first character changes, so "eldenRing" becomes "EldenRing".
        key.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase() else c.toString() }
    }
    // take(12) includes the 7-character prefix, so only 5 characters of the id remain:
    // "target-abcdef99" shows "target-abcde".
    value.startsWith("target-") -> "游戏传输任务 (${value.take(12)})"
    else -> value
}
