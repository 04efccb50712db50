/*
 * Lists the reasons a cloud save service inspection can report as unavailable.
 */
package com.caltania.winns.backup.save

enum class OssCloudSaveUnavailableReason {
    AUTHENTICATION_REQUIRED,
    SERVER_UNAVAILABLE,
    PROTOCOL_UNSUPPORTED,
    OSS_NOT_CONFIGURED,
    OSS_NOT_ENABLED,
    OPERATION_DISABLED,
}
