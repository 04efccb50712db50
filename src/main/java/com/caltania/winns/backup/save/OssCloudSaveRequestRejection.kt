/*
 * Reasons a cloud save request is refused, carried by the Rejected upload and download results.
 */
package com.caltania.winns.backup.save

internal enum class OssCloudSaveRequestRejection {
    SNAPSHOT_PROFILE_MISMATCH,
    SNAPSHOT_NOT_DOWNLOADABLE,
    SNAPSHOT_LIMIT_EXCEEDED,
    MULTI_PARENT_UPLOAD_UNSUPPORTED,
    UPLOAD_INTENT_MISMATCH,
    SERVER_RESPONSE_MISMATCH,
}
