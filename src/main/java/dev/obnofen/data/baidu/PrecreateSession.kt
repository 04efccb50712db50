package dev.obnofen.data.baidu

import dev.obnofen.core.backup.provider.ArchivePrecreateRequest
import dev.obnofen.core.backup.provider.ArchivePrecreateSession
import java.util.UUID

internal suspend fun BaiduGameArchiveProvider.precreateSession(
    request: ArchivePrecreateRequest,
    credential: BaiduCredentialLease,
): ArchivePrecreateSession {
    request.scope?.let { requireScope(it, credential) }
    // Lookup and insert share one lock, so concurrent calls with one key create a single session.
    synchronized(idempotency) {
        // A repeated key returns the stored session only if the request matches. A key whose
        // session is gone fails with METADATA_REQUIRED.
        idempotency[request.context.idempotencyKey]?.let { handle ->
            val existing = sessions[handle] ?: fail(BaiduFailureCode.METADATA_REQUIRED)
            if (existing.matches(request)) return existing.publicSession(handle)
            fail(BaiduFailureCode.INVALID_ARGUMENT)
        }
        // At most 64 sessions are held at once.
        if (sessions.size >= 64) fail(BaiduFailureCode.CAPABILITY_DISABLED)
        val plan = uploadPlan(request)
        val created = client.precreate(plan, credential)
        val handle = UUID.randomUUID().toString()
        val stored = Session(
            request.copy(parts = request.parts.map { part -> part.copy(providerChecksums = part.providerChecksums.toMap()) }),
            created,
        )
        sessions[handle] = stored
        idempotency[request.context.idempotencyKey] = handle
        return stored.publicSession(handle)
    }
}
