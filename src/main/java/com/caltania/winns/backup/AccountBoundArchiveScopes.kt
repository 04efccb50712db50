package com.caltania.winns.backup

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchiveProviderId
import dev.obnofen.core.backup.provider.ProviderArchiveScope

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

internal fun accountBoundArchiveScopeKey(
    winnsUserId: String,
    scope: ProviderArchiveScope,
): AccountBoundArchiveScopeKey {
    val canonical = ByteArrayOutputStream().use { bytes ->
        DataOutputStream(bytes).use { output ->
            output.writeInt(1)
            // Each field is length-prefixed, so ("ab","c") and ("a","bc") give different digests.
            output.writeScopeText(winnsUserId)
            output.writeScopeText(scope.providerId.value)
            output.writeScopeText(scope.accountOpaqueId)
            output.writeScopeText(scope.namespace.name)
        }
        bytes.toByteArray()
    }
    return AccountBoundArchiveScopeKey(Sha256Digest.ofBytes(canonical).value)
}

/** Non-reversible digest of the verified WinNS owner of archive cache rows. */
internal fun accountBoundArchiveOwnerDigest(winnsUserId: String): Sha256Digest {
    // Blank or longer than 512 chars throws; the length counts UTF-16 chars, not bytes.
    require(winnsUserId.isNotBlank() && winnsUserId.length <= 512)
    return Sha256Digest.ofBytes(("WINNS_ARCHIVE_CACHE_OWNER_V1:$winnsUserId").toByteArray(Charsets.UTF_8))
}

/**
 * A signed-in account row may read only its current owner; a signed-out row, which has no opaque
 * Baidu account identity, is accepted only when its owner is that same verified WinNS user.
 */
internal fun canReadBoundArchiveCache(
    binding: AccountBoundArchiveBinding,
    winnsUserId: String,
    baiduAccountOpaqueId: String?,
    providerId: ArchiveProviderId,
): Boolean {
    val bound = binding as? AccountBoundArchiveBinding.Bound ?: return false
    // A recorded owner digest that differs rejects at once, on either branch below.
    val ownerDigest = bound.verifiedWinnsUserSha256?.also {
        if (it != accountBoundArchiveOwnerDigest(winnsUserId)) return false
    }
    return if (baiduAccountOpaqueId != null) {
        bound.key == accountBoundArchiveScopeKey(winnsUserId, ProviderArchiveScope(providerId, baiduAccountOpaqueId))
    } else {
        // With no recorded digest, null never equals a digest, so this returns false.
        ownerDigest == accountBoundArchiveOwnerDigest(winnsUserId)
    }
}

private fun DataOutputStream.writeScopeText(value: String) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    // Empty text, text over 512 UTF-8 bytes, or any control char throws.
    require(bytes.size in 1..512)
    require(value.none(Char::isISOControl))
    // Big-endian 4-byte prefix; "é" writes 0,0,0,2, then its two bytes.
    writeInt(bytes.size)
    write(bytes)
}
