package dev.obnofen.data.baidu

import dev.obnofen.core.backup.provider.RemoteArchiveQuery
import dev.obnofen.core.backup.provider.RemoteArchiveQueryResult

internal suspend fun BaiduGameArchiveProvider.queryArchive(
    request: RemoteArchiveQuery,
    credential: BaiduCredentialLease,
): RemoteArchiveQueryResult {
    request.scope?.let { requireScope(it, credential) }
    // A path the client does not find is reported as Missing, not as an error.
    val file = client.queryPath(request.objectKey, credential) ?: return RemoteArchiveQueryResult.Missing
    val remote = file.toRemote(request.objectKey, null)
    // Found files are recorded under the credential's account only for scoped queries.
    if (request.scope != null) {
        rememberDiscoveredFile(credential.accountOpaqueId, remote, file)
    }
    return RemoteArchiveQueryResult.Found(remote)
}
