/*
 * Describes one game folder found by a scan, with its chosen executable, Wine DOS path, inferred
 * title and import state, plus catalog, installer, engine, PE and Steam details.
 */
package dev.obnofen.core.domain

import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.pe.GameEngineType
import dev.obnofen.core.domain.pe.InstallerType
import dev.obnofen.core.domain.pe.WindowsPeMetadata
import java.io.File

/**
 * The catalog match, PE metadata and Steam app ID are nullable, so consumers must handle a scan
 * that found none of them.
 */
data class ScannedGameCandidate(
    val folder: File, // 根目录
    val mainExe: File, // 锁定的启动文件
    val dosExePath: String, // 转换为 DOS 路径供 Wine 执行
    val deducedTitle: String, // 逻辑推断出的原名
    val alreadyImported: Boolean, // 是否已导入
    
    val matchedCatalogEntry: CatalogGameEntry?,
    val isInstaller: Boolean,
    val installerType: InstallerType,
    val engineType: GameEngineType,
    
    val peMetadata: WindowsPeMetadata?,
    val steamAppId: String?
)
