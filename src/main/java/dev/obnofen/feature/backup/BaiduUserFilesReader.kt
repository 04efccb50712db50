/*
 * Lists the Baidu user files in one fixed directory by delegating to the view model's services.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.provider.BaiduUserFileItem

internal class BaiduUserFilesReader(
    private val model: BackupViewModel,
    private val directory: String,
) {
    suspend operator fun invoke(): List<BaiduUserFileItem> =
        model.services.readBaiduUserFiles(directory)
}
