/*
 * Whether cloud saves can be used: Available carries the service status, and Unavailable carries a
 * reason plus an optional server failure.
 */
package com.caltania.winns.backup.save

import dev.obnofen.data.saveclient.SaveServiceStatus
import dev.obnofen.data.saveclient.SaveVaultFailure

internal sealed interface OssCloudSaveAvailability {
    class Available internal constructor(
        private val operation: OssCloudSaveOperation,
        internal val status: SaveServiceStatus,
    ) : OssCloudSaveAvailability

    data class Unavailable(
        val reason: OssCloudSaveUnavailableReason,
        private val serverFailure: SaveVaultFailure? = null,
    ) : OssCloudSaveAvailability
}
