/*
 * Turns the results of inspecting the account, the cloud save service, the save profiles and the
 * local executor into one connection state for the UI. Checks run in a fixed order, and the first
 * one that blocks sets the readiness. The file also reads a container id out of a shortcut runtime
 * target id. It also checks that a save location resolution plans every expected rule at the
 * expected revision inside its root.
 */
package com.caltania.winns.backup.save

import com.caltania.winns.runtime.RuntimeTarget

import dev.obnofen.core.domain.catalog.SaveLocationResolution
import dev.obnofen.core.domain.catalog.SaveRuleResolution
import dev.obnofen.feature.backup.BackupQuota
import dev.obnofen.feature.backup.OssSaveConnectionState
import dev.obnofen.feature.backup.OssSaveReadiness
import dev.obnofen.feature.backup.WinnsAccountStatus

import java.nio.file.Paths

/**
 * Checks run in this order: login, service present, service reason, the four backend operations,
 * profile status, profile count, then executor. Every returned state carries verifiedProfileCount,
 * which is null unless profile inspection completed.
 */
internal fun mapOssSaveConnectionState(
    accountStatus: WinnsAccountStatus,
    service: OssCloudSaveServiceInspection?,
    profiles: OssSaveProfileInspection,
    localExecutorAvailable: Boolean,
): OssSaveConnectionState {
    val profileCount = (profiles as? OssSaveProfileInspection.Completed)?.fullyResolvedProfileCount
    if (accountStatus != WinnsAccountStatus.SIGNED_IN) {
        return OssSaveConnectionState(
            readiness = OssSaveReadiness.WINNS_LOGIN_REQUIRED,
            verifiedProfileCount = profileCount,
        )
    }
    if (service == null) {
        return OssSaveConnectionState(
            readiness = OssSaveReadiness.SERVER_UNAVAILABLE,
            verifiedProfileCount = profileCount,
        )
    }
    val unavailable = service as? OssCloudSaveServiceInspection.Unavailable
    if (unavailable != null) {
        return OssSaveConnectionState(
            readiness = unavailable.reason.toUiReadiness(),
            verifiedProfileCount = profileCount,
        )
    }
    // Reached only when service is neither null nor Unavailable.
    val available = service as OssCloudSaveServiceInspection.Available
    // Readiness starts as BACKEND_OPERATION_DISABLED, so this base state is returned unchanged
    // when any of the four backend operations is off.
    val common = OssSaveConnectionState(
        readiness = OssSaveReadiness.BACKEND_OPERATION_DISABLED,
        backendVaultAvailable = available.createVaultAvailable,
        backendUploadAvailable = available.uploadAvailable,
        backendDownloadAvailable = available.downloadAvailable,
        backendExportAvailable = available.exportAvailable,
        verifiedProfileCount = profileCount,
        // The server may report usage over the limit; the quota shown is capped at full.
        quota = BackupQuota(available.quotaLimitBytes, minOf(available.quotaUsedBytes, available.quotaLimitBytes)),

    )
    if (!available.createVaultAvailable || !available.uploadAvailable ||
        !available.downloadAvailable || !available.exportAvailable
    ) {
        return common
    }
    if (profiles is OssSaveProfileInspection.Unavailable) {
        return common.copy(
            readiness = OssSaveReadiness.PROFILE_STATUS_UNAVAILABLE,
        )
    }
    // Only a completed inspection with zero profiles stops here. A null count falls through to the
    // executor check.
    if (profileCount == 0) {
        return common.copy(readiness = OssSaveReadiness.NO_VERIFIED_PROFILE)
    }
    if (!localExecutorAvailable) {
        return common.copy(readiness = OssSaveReadiness.LOCAL_EXECUTOR_UNAVAILABLE)
    }
    return common.copy(readiness = OssSaveReadiness.READY)
}

private fun OssCloudSaveUnavailableReason.toUiReadiness(): OssSaveReadiness =
    when (this) {
        OssCloudSaveUnavailableReason.AUTHENTICATION_REQUIRED ->
            OssSaveReadiness.WINNS_LOGIN_REQUIRED
        OssCloudSaveUnavailableReason.SERVER_UNAVAILABLE ->
            OssSaveReadiness.SERVER_UNAVAILABLE
        OssCloudSaveUnavailableReason.PROTOCOL_UNSUPPORTED ->
            OssSaveReadiness.PROTOCOL_UNSUPPORTED
        OssCloudSaveUnavailableReason.OSS_NOT_CONFIGURED ->
            OssSaveReadiness.OSS_NOT_CONFIGURED
        OssCloudSaveUnavailableReason.OSS_NOT_ENABLED ->
            OssSaveReadiness.OSS_DISABLED
        OssCloudSaveUnavailableReason.OPERATION_DISABLED ->
            OssSaveReadiness.BACKEND_OPERATION_DISABLED
    }

/**
 * Examples: "shortcut:12:x" gives 12, and "shortcut:7" gives 7. "shortcut:0", "shortcut:-3" and
 * "shortcut:abc" give null, as does any id without the "shortcut:" prefix.
 */
internal fun RuntimeTarget.containerIdOrNull(): Int? {
    if (!id.startsWith("shortcut:")) return null
    return id.substringAfter(':')
        .substringBefore(':')
        .toIntOrNull()
        ?.takeIf { it > 0 }
}

// True only when every expected rule is planned and each plan stays inside its absolute, normalized root.
internal fun SaveLocationResolution.fullyPlans(
    expectedRevision: Long,
    expectedRuleIds: List<String>,
): Boolean {
    val result = this as? SaveLocationResolution.Evaluated ?: return false
    // Rule ids are compared as ordered lists, so the same ids in another order, or with
    // duplicates, fail.
    if (result.metadataRevision != expectedRevision ||
        result.rules.map(SaveRuleResolution::ruleId) != expectedRuleIds ||
        result.rules.any { it !is SaveRuleResolution.Planned }
    ) return false
    // An empty rule list fails, even when the expected ids are empty too.
    return result.rules.isNotEmpty() && result.rules.all { rule ->
            val plan = (rule as SaveRuleResolution.Planned).plan
            try {
                // Paths.get throws on malformed path strings. The catch below turns that into
                // false.
                val root = Paths.get(plan.allowedRoot)
                val target = Paths.get(plan.targetPath)
                // The normalization checks reject paths such as "/data/a/../b". startsWith
                // compares whole path components, so "/data/app2" is not inside "/data/app".
                root.isAbsolute && target.isAbsolute &&
                    root == root.normalize() &&
                    target == target.normalize() &&
                    target.startsWith(root) &&
                    plan.metadataRevision == expectedRevision &&
                    !plan.followSymbolicLinks
            } catch (_: Exception) {
                false
            }
        }
}
