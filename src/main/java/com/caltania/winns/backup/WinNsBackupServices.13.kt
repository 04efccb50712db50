package com.caltania.winns.backup

import com.caltania.winns.backup.archive.WinNsBaiduGameArchiveCoordinator
import com.caltania.winns.backup.archive.readCloudRecordForRemoval
import dev.obnofen.core.backup.provider.RemoteArchiveObjectIdentity
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.model.GameId
import dev.obnofen.data.baidu.BaiduProviderException
import dev.obnofen.feature.backup.BackupArchiveActionResult
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupServices
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WinNsBackupServices : BackupServices {
	private val listedArchiveScopes = ConcurrentHashMap<String, AccountBoundArchiveScopeKey>()
	private val ambiguousArchiveListings = ConcurrentHashMap.newKeySet<String>()

	// Removes a listed cloud archive record after re-checking that the signed-in account still owns it.
	override suspend fun requestGameArchiveDelete(gameId: GameId, archiveName: String): BackupArchiveActionResult = withContext(Dispatchers.IO) {
		// Holding the shared mutex keeps this removal from overlapping other cloud mutations
		// guarded by the same lock.
		cloudMutationMutex.withLock {
			var preparedCoordinator: WinNsBaiduGameArchiveCoordinator? = null
			var removalPrepared = false
			try {
				val key = archiveListingKey(gameId, archiveName)
				// A name flagged as ambiguous when listed is refused as an account mismatch before
				// any scope lookup.
				if (key in ambiguousArchiveListings) {
					return@withContext BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_ACCOUNT_MISMATCH)
				}
				val expectedScope = listedArchiveScopes[key] ?: return@withContext BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
				val signedInState = winnsSessions.currentAccountState() ?: return@withContext BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED)
				val userId = signedInState.userId ?: return@withContext BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED)
				// The flag tells whether a Baidu app key is configured.
				val access = inspectBaiduArchiveAccess("YOUR_BAIDU_APP_KEY".isNotBlank())
				val connection = access.connection ?: return@withContext BackupArchiveActionResult.Rejected(access.issue ?: BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED)
				if (expectedScope != accountBoundArchiveScopeKey(userId, connection.scope)) {
					return@withContext BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_ACCOUNT_MISMATCH)
				}
				val repositories = connection.bundle.repositories
				val scan = (repositories.scan(coldStart = false) as? RepositoryScanResult.Completed)?.scan
					?: return@withContext BackupArchiveActionResult.Rejected(BackupIssue.TASK_STORE_UNAVAILABLE)
				// Any quarantined record, or any record for this game, blocks removal.
				if (scan.quarantined.isNotEmpty() || scan.records.any { it.gameId == gameId }) {
					return@withContext BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_RECORD_BUSY)
				}
				val currentRecord = readCloudRecordForRemoval(provider = connection.provider, scope = connection.scope, gameId = gameId, archiveName = archiveName)
					?: return@withContext BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
				val lease = baiduAccessTokenLeases?.acquire(null) ?: return@withContext BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED)
				// Checked again after the lease is taken: the lease, token store, session user and
				// bearer token must all still match the listed account.
				val ownershipConfirmed = lease.accountOpaqueId == connection.scope.accountOpaqueId
					&& baiduTokens.currentAccountOpaqueId() == connection.scope.accountOpaqueId
					&& winnsSessions.currentAccountState()?.userId == userId
					&& winnsSessions.currentBearerToken() != null
				if (!ownershipConfirmed) {
					return@withContext BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_ACCOUNT_MISMATCH)
				}
				// A missing sha256 throws here before removalPrepared is set, so it reports
				// ARCHIVE_ACTION_REJECTED.
				connection.bundle.coordinator.prepareCloudRecordRemoval(gameId, requireNotNull(currentRecord.remoteIndex.sha256))
				preparedCoordinator = connection.bundle.coordinator
				removalPrepared = true
				baiduDriveClient.removeGameArchiveRecordAfterRecheck(
					gameId = gameId,
					expectedRemoteIdentity = RemoteArchiveObjectIdentity.from(currentRecord.remoteIndex),
					backupOwnerOpaqueId = connection.scope.accountOpaqueId,
					accessTokenLease = lease,
				)
				connection.bundle.coordinator.acknowledgeRemovedCloudRecord(gameId)
				// Dropping the listing entry makes a repeat request fail until the archive is
				// listed again.
				listedArchiveScopes.remove(archiveListingKey(gameId, archiveName))
				BackupArchiveActionResult.Acknowledged
			} catch (cancellation: CancellationException) {
				throw cancellation
			} catch (cause: BaiduProviderException) {
				// Preparation is undone only when the provider rules out a remote change;
				// otherwise it stays and the result is uncertain.
				if (!cause.remoteMutationMayHaveOccurred) {
					runCatching { preparedCoordinator?.cancelCloudRecordRemovalBeforeMutation(gameId) }
				}
				BackupArchiveActionResult.Rejected(
					if (cause.remoteMutationMayHaveOccurred) BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN else BackupIssue.ARCHIVE_ACTION_REJECTED,
				)
			} catch (cause: Exception) {
				// After preparation, any other failure may have followed the remote delete, so it
				// is reported as uncertain.
				BackupArchiveActionResult.Rejected(
					if (removalPrepared) BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN else BackupIssue.ARCHIVE_ACTION_REJECTED,
				)
			}
		}
	}

}
