package com.caltania.winns.backup

import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope

/**
 * 百度 provider、归档 scope 与对应 scope 仓库的组合。
 */
internal data class ConnectedBaiduArchive(
    val provider: GameArchiveProviderPort,
    val scope: ProviderArchiveScope,
    val bundle: ArchiveScopeBundle,
)
