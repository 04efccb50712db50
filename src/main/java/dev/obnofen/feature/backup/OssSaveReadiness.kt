/*
 * Possible readiness outcomes for save backup. Only READY makes OssSaveConnectionState require
 * full backend capability and a verified profile.
 */
package dev.obnofen.feature.backup

enum class OssSaveReadiness {
    WINNS_LOGIN_REQUIRED,
    SERVER_UNAVAILABLE,
    PROTOCOL_UNSUPPORTED,
    OSS_NOT_CONFIGURED,
    OSS_DISABLED,
    BACKEND_OPERATION_DISABLED,
    PROFILE_STATUS_UNAVAILABLE,
    NO_VERIFIED_PROFILE,
    LOCAL_EXECUTOR_UNAVAILABLE,
    READY,
}
