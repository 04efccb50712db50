package com.caltania.winns.backup.save

import dev.obnofen.data.saveclient.SaveVaultFailure

/**
 * Outcome of opening a server-verified save profile; only Opened carries a session.
 */
internal sealed interface OssCloudSaveProfileOpenResult {
    data class Opened(val session: OssCloudSaveProfileSession) : OssCloudSaveProfileOpenResult
    data class Rejected(val reason: OssSaveProfileRejection) : OssCloudSaveProfileOpenResult
    data class ServerFailed(val failure: SaveVaultFailure) : OssCloudSaveProfileOpenResult
    data class Unavailable(val reason: OssCloudSaveUnavailableReason) : OssCloudSaveProfileOpenResult
}
