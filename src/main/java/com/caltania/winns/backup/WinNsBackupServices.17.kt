package com.caltania.winns.backup

import android.content.Context
import android.util.Log
import dev.obnofen.core.backup.provider.GameArchiveNamespace
import dev.obnofen.core.backup.provider.ProviderAccountState
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderFailureCode
import dev.obnofen.data.baidu.BaiduGameArchiveProvider
import dev.obnofen.data.baidu.BaiduRedirectObservationSink
import dev.obnofen.data.cloudauth.BaiduBrokerResult
import dev.obnofen.data.cloudauth.BaiduBrokerStatus
import dev.obnofen.feature.backup.ApplicationApproval
import dev.obnofen.feature.backup.BackupAccountState
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupQuota
import dev.obnofen.feature.backup.BackupServices
import dev.obnofen.feature.backup.BaiduConnectRequirement

class WinNsBackupServices(
    context: Context,
) : BackupServices {

    // Checks broker, Baidu account and archive scope. With allowScopeActivation the scope is
    // activated for the signed-in WinNS user; otherwise only an existing matching binding is used.
    private suspend fun doInspectBaiduArchiveAccess(
        appKeyPresent: Boolean,
        allowScopeActivation: Boolean,
    ): BaiduArchiveAccessInspection {
        val baseCapability = initialBackupCapabilities(appKeyPresent).baidu
        // With no broker client, the base capability is returned with no issue attached.
        val client = brokerClient ?: return BaiduArchiveAccessInspection(
            capability = baseCapability,
            archive = null,
        )

        if (winnsSessions.currentBearerToken() == null) {
            return BaiduArchiveAccessInspection(
                capability = baseCapability.copy(
                    connectRequirement = BaiduConnectRequirement.WINNS_LOGIN_REQUIRED,
                ),
                archive = null,
            )
        }

        val capabilityResult = client.inspectCapability()
        val capability = when (capabilityResult) {
            is BaiduBrokerResult.Success -> capabilityResult.value

            is BaiduBrokerResult.Failure -> return BaiduArchiveAccessInspection(
                capability = baseCapability.copy(
                    connectRequirement = capabilityResult.failure.toConnectRequirement(),
                ),
                archive = null,
                issue = capabilityResult.failure.toBackupIssue(),
            )
        }

        // Only ENABLED counts as approved. Unconfigured and unknown both map to an unknown
        // approval and to broker-unavailable.
        val approval = when (capability.status) {
            BaiduBrokerStatus.ENABLED -> ApplicationApproval.APPROVED
            BaiduBrokerStatus.DISABLED_PENDING_APP_REVIEW -> ApplicationApproval.PENDING
            BaiduBrokerStatus.DISABLED_UNCONFIGURED,
            BaiduBrokerStatus.UNKNOWN,
            -> ApplicationApproval.UNKNOWN
        }
        val availabilityRequirement = when (capability.status) {
            BaiduBrokerStatus.ENABLED -> BaiduConnectRequirement.READY
            BaiduBrokerStatus.DISABLED_PENDING_APP_REVIEW -> BaiduConnectRequirement.APP_REVIEW_REQUIRED
            BaiduBrokerStatus.DISABLED_UNCONFIGURED,
            BaiduBrokerStatus.UNKNOWN,
            -> BaiduConnectRequirement.BROKER_UNAVAILABLE
        }
        val availabilityState = baseCapability.copy(
            brokerAvailable = true,
            appApproval = approval,
            accountState = if (capability.connected) {
                BackupAccountState.CONNECTED
            } else {
                BackupAccountState.NOT_CONNECTED
            },
            connectRequirement = availabilityRequirement,
        )
        // Enabled but not connected means the broker lost the Baidu link. Unless this call may
        // activate a scope, the current binding is only fenced rather than detached. The local
        // access token is dropped either way, but a pending authorization survives so an in-flight
        // connect can still finish.
        if (!capability.enabled || !capability.connected) {
            if (capability.enabled && !capability.connected) {
                if (allowScopeActivation) {
                    archiveScopes.detach()
                } else {
                    archiveScopes.fenceCurrent()
                }
                baiduLocalAuthorizationArtifacts.clearAccessTokenPreservingPendingAuthorization()
            }
            return BaiduArchiveAccessInspection(
                capability = availabilityState,
                archive = null,
                issue = when {
                    // Every disabled status reports the app-review issue here, including
                    // unconfigured and unknown.
                    !capability.enabled -> BackupIssue.BAIDU_APP_REVIEW_REQUIRED
                    else -> BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED
                },
            )
        }

        // A connected broker with no opaque account id cannot be matched against the provider
        // account, so it is reported as a mismatch.
        val expectedBrokerAccountId = capability.accountOpaqueId ?: return BaiduArchiveAccessInspection(
            capability = availabilityState.copy(
                accountState = BackupAccountState.REAUTHORIZATION_REQUIRED,
            ),
            archive = null,
            issue = BackupIssue.BAIDU_ACCOUNT_MISMATCH,
        )
        // Without a lease manager, no provider can be built and transfers are unavailable.
        val leaseManager = baiduAccessTokenLeases ?: return BaiduArchiveAccessInspection(
            capability = availabilityState,
            archive = null,
            issue = BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE,
        )
        val provider = BaiduGameArchiveProvider(
            driveClient = baiduDriveClient,
            leases = leaseManager,
            redirectObservationSink = BaiduRedirectObservationSink { observation ->
                Log.w(
                    "WinNS-Baidu",
                    "download_redirect_rejected status=${observation.httpStatus} host=${observation.targetHost}",
                )
            },
        )
        val proposedScope = ProviderArchiveScope(
            provider = provider.providerId,
            accountOpaqueId = expectedBrokerAccountId,
            namespace = GameArchiveNamespace.WINNS_V1,
        )
        // A bearer token can exist without account state. In that case WinNS login is requested
        // against the base capability, dropping the broker availability already gathered.
        val winnsUserId = winnsSessions.currentAccountState()?.userId
            ?: return BaiduArchiveAccessInspection(
                capability = baseCapability.copy(
                    connectRequirement = BaiduConnectRequirement.WINNS_LOGIN_REQUIRED,
                ),
                archive = null,
                issue = BackupIssue.WINNS_LOGIN_REQUIRED,
            )
        val boundScope = accountBoundArchiveScopeKey(winnsUserId, proposedScope)
        val archiveBundle = if (allowScopeActivation) {
            // A thrown exception and any non-Active result are treated the same way: no archive
            // and TASK_STORE_UNAVAILABLE.
            val activation = runCatching {
                archiveScopes.activate(boundScope)
            }.getOrNull()
            if (activation !is AccountBoundArchiveActivation.Active) {
                return BaiduArchiveAccessInspection(
                    capability = availabilityState.copy(
                        accountState = BackupAccountState.REAUTHORIZATION_REQUIRED,
                    ),
                    archive = null,
                    issue = BackupIssue.TASK_STORE_UNAVAILABLE,
                )
            }
            // A token cached for a different Baidu account than the broker reports must not be
            // used under the new scope, so it is cleared. A null cached id leaves the tokens
            // alone.
            val cachedAccountLabel = baiduTokens.currentAccountOpaqueId()
            if (cachedAccountLabel != null && cachedAccountLabel != expectedBrokerAccountId) {
                baiduTokens.clear()
            }
            scopeBundle(boundScope)
        } else {
            val currentScope = when (val currentBinding = archiveScopeStore.read()) {
                is AccountBoundArchiveBinding.Bound -> {
                    // A stored binding for another user or account is fenced rather than reused.
                    // The inspection then reports an account mismatch instead of reading under the
                    // wrong scope.
                    if (currentBinding.key == boundScope) {
                        boundScope
                    } else {
                        archiveScopes.fenceMismatch(boundScope)
                        null
                    }
                }

                AccountBoundArchiveBinding.Unavailable,
                is AccountBoundArchiveBinding.Invalidating,
                AccountBoundArchiveBinding.Unbound,
                -> null
            }
            currentScope?.let(::scopeBundle)
                ?: return BaiduArchiveAccessInspection(
                    capability = availabilityState.copy(
                        accountState = BackupAccountState.REAUTHORIZATION_REQUIRED,
                    ),
                    archive = null,
                    issue = BackupIssue.BAIDU_ACCOUNT_MISMATCH,
                )
        }

        val account = when (val result = provider.inspectAccount()) {
            is ProviderCallResult.Failure -> return BaiduArchiveAccessInspection(
                capability = availabilityState.copy(
                    accountState = if (result.failure.code in setOf(
                            ProviderFailureCode.AUTHORIZATION_REQUIRED,
                            ProviderFailureCode.ACCOUNT_MISMATCH,
                        )
                    ) {
                        BackupAccountState.REAUTHORIZATION_REQUIRED
                    } else {
                        BackupAccountState.CONNECTED
                    },
                ),
                archive = null,
                issue = result.failure.toBackupIssue(),
            )

            is ProviderCallResult.Success -> result.value
        }
        // The provider must confirm the same provider, the same opaque account id the broker
        // reported, and a connected state. Only then is the scope marked as the verified cache
        // owner.
        if (
            account.providerId != provider.providerId ||
            account.accountOpaqueId != expectedBrokerAccountId ||
            account.state != ProviderAccountState.CONNECTED
        ) {
            return BaiduArchiveAccessInspection(
                capability = availabilityState.copy(
                    accountState = BackupAccountState.REAUTHORIZATION_REQUIRED,
                ),
                archive = null,
                issue = BackupIssue.BAIDU_ACCOUNT_MISMATCH,
            )
        }
        archiveScopeStore.markVerifiedCacheOwner(boundScope, winnsUserId)

        // Missing any required capability disables both upload and restore and yields no archive.
        val requiredCapabilitiesAvailable = REQUIRED_ARCHIVE_CAPABILITIES.all(
            provider.capabilities::supports,
        )
        val quota = if (requiredCapabilitiesAvailable) {
            // A failed quota read leaves quota null without failing the inspection.
            when (val result = provider.readQuota()) {
                is ProviderCallResult.Success -> BackupQuota(
                    totalBytes = result.value.totalBytes,
                    usedBytes = result.value.usedBytes,
                )

                is ProviderCallResult.Failure -> null
            }
        } else {
            null
        }
        // The archive carries the unbound provider scope, while its bundle comes from the
        // user-bound scope key.
        val archive = if (requiredCapabilitiesAvailable) {
            ConnectedBaiduArchive(
                provider = provider,
                scope = proposedScope,
                scopeBundle = archiveBundle,
            )
        } else {
            null
        }
        return BaiduArchiveAccessInspection(
            capability = availabilityState.copy(
                quota = quota,
                canUpload = requiredCapabilitiesAvailable,
                canRestore = requiredCapabilitiesAvailable,
            ),
            archive = archive,
            issue = if (requiredCapabilitiesAvailable) {
                null
            } else {
                BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE
            },
        )
    }

}
