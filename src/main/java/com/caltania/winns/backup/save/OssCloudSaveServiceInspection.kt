/*
 * Describes the outcome of inspecting the cloud save service. It either reports which operations
 * are available, the quota usage and the raw status, or gives an unavailable reason with an
 * optional server failure.
 */
package com.caltania.winns.backup.save

import dev.obnofen.data.saveclient.SaveServiceStatus
import dev.obnofen.data.saveclient.SaveVaultFailure

sealed interface OssCloudSaveServiceInspection {
    class Available(
        val createVaultAvailable: Boolean,
        val uploadAvailable: Boolean,
        val downloadAvailable: Boolean,
        val exportAvailable: Boolean,
        val quotaLimitBytes: Long,
        val quotaUsedBytes: Long,
        internal val status: SaveServiceStatus,
    ) : OssCloudSaveServiceInspection

    data class Unavailable(
        val reason: OssCloudSaveUnavailableReason,
        val serverFailure: SaveVaultFailure? = null,
    ) : OssCloudSaveServiceInspection
}
