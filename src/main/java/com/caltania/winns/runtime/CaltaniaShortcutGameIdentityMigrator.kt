/*
 * Rewrites the identity extras of a container shortcut in place, so that each GAME shortcut target
 * ends up with a consistent canonical id, provider, external id and stored runtime game id.
 * migrate validates the target id and resolves it to one shortcut file. It then gives
 * AtomicShortcutExtraDataFile an update lambda that reads the current key/value map, asks decide
 * for an identity and returns the keys to replace, or null when nothing changes. decide tries, in
 * order, an already complete identity, a steam- or local-prefixed canonical, a legacy canonical
 * and a fully empty record, and returns null when the fields conflict. The keys written here are
 * the same extras that CaltaniaShortcutCanonicalGameIdentityPort reads.
 */
package com.caltania.winns.runtime

import android.content.Context
import com.caltania.container.ContainerManager
import dev.obnofen.core.domain.LibraryGameIdentity
import dev.obnofen.core.domain.LibraryGameIdentityProvider
import dev.obnofen.core.domain.localLibraryGameIdentity
import dev.obnofen.core.domain.steamLibraryGameIdentity
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.catalog.SaveMetadataStatus
import dev.obnofen.core.domain.catalog.toLibraryGameIdentityOrNull
import dev.obnofen.core.model.GameId
import java.nio.file.Path
import java.security.MessageDigest

/**
 * The whole string must match: the literal prefix followed by 1 to 32 characters drawn from
 * lowercase letters, digits, dot, underscore and hyphen.
 */
private val LEGACY_GAMERSKY_CANONICAL_PATTERN =
    Regex("winns\\.game\\.gamersky_[a-z0-9._-]{1,32}")
/**
 * The whole string must be 8 to 128 characters and start with a lowercase letter or digit.
 * "abcdefgh" passes, while "abc" and "-abcdefg" fail.
 */
internal val SAVE_COMPATIBILITY_GROUP_PATTERN =
    Regex("[a-z0-9][a-z0-9._-]{7,127}")

internal fun isLegacyGamerskyCanonical(value: String): Boolean =
    LEGACY_GAMERSKY_CANONICAL_PATTERN.matches(value)

/**
 * An already complete legacy canonical is returned unchanged, and any other value gets the prefix,
 * so "foo" becomes "winns.game.gamersky_foo". uniqueSteamCandidate compares catalog aliases
 * through this function, so both stored forms match.
 */
internal fun legacyCanonicalFor(externalId: String): String =
    if (isLegacyGamerskyCanonical(externalId)) {
        externalId
    } else {
        "winns.game.gamersky_$externalId"
    }

/**
 * The lookup is injected through the private constructor. The public constructor binds it to the
 * shortcuts loaded from ContainerManager and roots file updates at the app's files directory.
 */
internal class CaltaniaShortcutGameIdentityMigrator private constructor(
    private val trustedRoot: Path,
    private val lookup: (String) -> ShortcutIdentityPathLookup,
) {
    constructor(context: Context) : this(
        trustedRoot = context.applicationContext.filesDir.toPath(),
        lookup = { targetId -> lookupShortcut(context, targetId) },
    )

    fun migrate(
        target: RuntimeTarget,
        catalogEntries: List<CatalogGameEntry>,
    ): RuntimeLibraryGameIdentityResolution {
        // Targets that are not well-formed shortcut ids are never touched and keep the id derived
        // from the target.
        if (target.kind != RuntimeTargetKind.GAME || !target.id.isValidShortcutTargetId()) {
            return RuntimeLibraryGameIdentityResolution.Unbound(target.toGameId())
        }
        // Missing means there is no shortcut to migrate, which gives Unbound. Ambiguous or failed
        // lookups give Unavailable, because no single file can be chosen to rewrite.
        val path = when (val found = safeLookup(target.id)) {
            is ShortcutIdentityPathLookup.Found -> found.path
            ShortcutIdentityPathLookup.Missing ->
                return RuntimeLibraryGameIdentityResolution.Unbound(target.toGameId())
            ShortcutIdentityPathLookup.Ambiguous,
            ShortcutIdentityPathLookup.Unavailable,
            -> return RuntimeLibraryGameIdentityResolution.Unavailable
        }
        // This is written from inside the update lambda. It stays null only if the lambda never
        // ran, and that case is reported as Unavailable.
        var outcome: IdentityMigrationOutcome? = null
        // Inside the lambda, a stored runtime game id is kept only if it passes
        // isRuntimeTargetGameId and GameId construction. Otherwise the lambda falls back to the
        // target's own id.
        val result = AtomicShortcutExtraDataFile(trustedRoot).update(path) { source ->
            val runtimeGameId = source[RUNTIME_GAME_ID_KEY]
                ?.takeIf(::isRuntimeTargetGameId)
                ?.let { runCatching { GameId(it) }.getOrNull() }
                ?: target.toGameId()
            // A null decision means no identity is assigned, but the runtime game id can still be
            // written.
            val decision = decide(target.id, source, catalogEntries)
            val replacements = buildMap {
                putAll(decision?.replacements.orEmpty())
                // The runtime id is written only when the stored value differs, so a shortcut that
                // is already migrated produces an empty map.
                if (source[RUNTIME_GAME_ID_KEY] != runtimeGameId.value) {
                    put(RUNTIME_GAME_ID_KEY, runtimeGameId.value)
                }
            }
            outcome = IdentityMigrationOutcome(runtimeGameId, decision?.identity)
            // An empty map is returned as null, which tells the updater there is nothing to write.
            replacements.takeIf { it.isNotEmpty() }
        }
        val resolved = outcome
            ?: return RuntimeLibraryGameIdentityResolution.Unavailable
        // Completed and Unchanged differ only in the third Bound argument: true after a Completed
        // update, false when Unchanged. Both fall back to Unbound with the runtime id when no
        // identity was decided.
        return when (result) {
            is ShortcutExtraDataUpdate.Completed ->
                resolved.identity?.let {
                    RuntimeLibraryGameIdentityResolution.Bound(resolved.runtimeGameId, it, true)
                } ?: RuntimeLibraryGameIdentityResolution.Unbound(resolved.runtimeGameId)

            is ShortcutExtraDataUpdate.Unchanged -> resolved.identity?.let {
                RuntimeLibraryGameIdentityResolution.Bound(resolved.runtimeGameId, it, false)
            } ?: RuntimeLibraryGameIdentityResolution.Unbound(resolved.runtimeGameId)

            is ShortcutExtraDataUpdate.Rejected ->
                RuntimeLibraryGameIdentityResolution.Unavailable
        }
    }

    /**
     * Returns the identity to bind together with the replacement extras, or null when the stored
     * fields conflict and no identity is chosen. The replacement map is null when the stored
     * record is already complete.
     */
    private fun decide(
        targetId: String,
        source: Map<String, String>,
        catalogEntries: List<CatalogGameEntry>,
    ): IdentityMigrationDecision? {
        val canonical = source[CANONICAL_KEY].orEmpty()
        val provider = source[PROVIDER_KEY].orEmpty()
        val externalId = source[EXTERNAL_ID_KEY].orEmpty()
        val sourceSteamAppId = source[LEGACY_STEAM_APP_ID_KEY].orEmpty()
        val gamerSkyOrigin = source[LEGACY_CANONICAL_KEY]?.takeIf(::isLegacyGamerskyCanonical)
        // Only catalog entries whose own identity resolves to the STEAM provider count as steam
        // candidates.
        val steamCandidates = catalogEntries.mapNotNull { entry ->
            entry.toLibraryGameIdentityOrNull()
                ?.takeIf { it.provider == LibraryGameIdentityProvider.STEAM }
                ?.let { VerifiedSteamEntry(entry, it) }
        }
        // A self-consistent provider and canonical pair wins first. The exception is a LOCAL
        // identity recorded with a legacy origin: it is switched to steam when exactly one steam
        // candidate matches that origin or the stored app id.
        parseCompleteIdentity(canonical, provider, externalId)?.let { identity ->
            if (identity.provider == LibraryGameIdentityProvider.LOCAL && gamerSkyOrigin != null) {
                steamCandidates.uniqueSteamCandidate(gamerSkyOrigin, sourceSteamAppId)?.let {
                    return steamDecision(it, gamerSkyOrigin)
                }
            }
            // Replacements are produced only to fill in a blank provider or external id. A fully
            // written record returns a null map, so no identity keys are rewritten.
            return IdentityMigrationDecision(
                identity = identity,
                replacements = if (externalId.isBlank() || provider.isBlank()) {
                    identity.replacements()
                } else {
                    null
                },
            )
        }
        // For example, "shortcut:3:My Game!.desktop" yields the slug "mygame".
        val targetSlug = targetId.substringAfterLast(':')
            .removeSuffix(".desktop")
            .lowercase()
            .replace(Regex("[^a-z0-9]"), "")
        // If the provider or external id disagrees with the steam canonical, the record is
        // contradictory, so decide returns null instead of overwriting it.
        steamIdentityFromCanonical(canonical)?.let { identity ->
            if ((provider.isNotBlank() && !provider.equals("STEAM", true)) ||
                (externalId.isNotBlank() && externalId != identity.externalId)
            ) {
                return null
            }
            return IdentityMigrationDecision(
                identity = identity,
                replacements = identity.replacements() + mapOf(LEGACY_STEAM_APP_ID_KEY to null),
            )
        }
        localIdentityFromCanonical(canonical)?.let { identity ->
            if (isRandomLocalCanonical(canonical) && targetSlug.isNotBlank()) {
                val stableIdentity = catalogEntries.firstOrNull { entry ->
                    entry.gameId == "winns.game.local.$targetSlug" ||
                        entry.sourceExternalId.equals(targetSlug, true) ||
                        entry.title.lowercase().replace(Regex("[^a-z0-9]"), "") == targetSlug
                }?.toLibraryGameIdentityOrNull()
                    ?: localLibraryGameIdentity(targetSlug)
                stableIdentity?.let {
                    return IdentityMigrationDecision(it, it.replacements())
                }
            }
            if ((provider.isNotBlank() && !provider.equals("LOCAL", true)) ||
                (externalId.isNotBlank() && externalId != identity.externalId)
            ) {
                return null
            }
            return IdentityMigrationDecision(identity, identity.replacements())
        }
        // An explicit app id is taken from the legacy app-id key first, then from the external id
        // when the provider is STEAM. A non-STEAM provider or external id with no app id leaves
        // the record alone.
        if (isLegacyGamerskyCanonical(canonical)) {
            val explicitProviderAppId = externalId
                .takeIf { provider.equals(LibraryGameIdentityProvider.STEAM.name, true) }
            val explicitSteamAppId = sourceSteamAppId.ifBlank { explicitProviderAppId.orEmpty() }
            if ((provider.isBlank() && externalId.isBlank()) || explicitSteamAppId.isNotBlank()) {
                // With an explicit app id, exactly one steam candidate must carry that id. Zero or
                // several candidates give null, with no fallback to aliases or to a local
                // identity.
                if (explicitSteamAppId.isNotBlank()) {
                    return steamCandidates.filter { it.identity.externalId == explicitSteamAppId }
                        .singleOrNull()
                        ?.let { steamDecision(it, canonical) }
                }
                steamCandidates.uniqueSteamCandidate(canonical, "")?.let {
                    return steamDecision(it, canonical)
                }
                // When no steam candidate matches, the legacy record becomes a hashed local
                // identity seeded by the legacy canonical.
                return localDecision(targetId, canonical, catalogEntries)
            }
            return null
        }
        // Only a record with all four fields blank gets a fresh local identity. Any other
        // unrecognized shape is left untouched.
        if (canonical.isBlank() && provider.isBlank() && externalId.isBlank() && sourceSteamAppId.isBlank()) {
            return localDecision(targetId, null, catalogEntries)
        }
        return null
    }

    // Local ids generated from random tokens consist of 32 lowercase hex digits.
    private fun isRandomLocalCanonical(canonical: String): Boolean =
        Regex("^winns\\.game\\.local\\.[0-9a-f]{32}$").matches(canonical)

    /**
     * singleOrNull returns null for both no match and several matches, so a candidate is used only
     * when it is unambiguous. Without an explicit app id, an entry matches through a GAMERSKY
     * alias whose id, normalized by legacyCanonicalFor, equals the legacy canonical.
     */
    private fun List<VerifiedSteamEntry>.uniqueSteamCandidate(
        legacyCanonical: String,
        explicitSteamAppId: String,
    ): VerifiedSteamEntry? =
        if (explicitSteamAppId.isNotBlank()) {
            filter { it.identity.externalId == explicitSteamAppId }.singleOrNull()
        } else {
            filter { entry ->
                entry.entry.identities.any { identity ->
                    identity.provider.equals("GAMERSKY", true) &&
                        legacyCanonicalFor(identity.externalId) == legacyCanonical
                }
            }.singleOrNull()
        }

    /**
     * The decision records the legacy canonical, pairs the legacy app-id key with null and stamps
     * migration version "1". It copies the catalog compatibility group only when the metadata is
     * schema 1, has a revision above 0, is ACTIVE and issue-free, and the group matches
     * SAVE_COMPATIBILITY_GROUP_PATTERN. Otherwise the group key is paired with null.
     */
    private fun steamDecision(
        candidate: VerifiedSteamEntry,
        legacyCanonical: String,
    ): IdentityMigrationDecision =
        IdentityMigrationDecision(
            identity = candidate.identity,
            replacements = candidate.identity.replacements() + mapOf(
                LEGACY_CANONICAL_KEY to legacyCanonical,
                LEGACY_STEAM_APP_ID_KEY to null,
                SAVE_COMPATIBILITY_GROUP_KEY to candidate.entry.saveMetadata?.let { metadata ->
                    metadata.compatibilityGroup?.takeIf { group ->
                        metadata.schemaVersion == 1 && metadata.revision > 0L &&
                            metadata.status == SaveMetadataStatus.ACTIVE && metadata.issues.isEmpty() &&
                            SAVE_COMPATIBILITY_GROUP_PATTERN.matches(group)
                    }
                },
                IDENTITY_MIGRATION_VERSION_KEY to "1",
            ),
        )

    /**
     * Picks a local identity in this order: a hash of legacy canonical plus target id when a
     * legacy canonical exists; otherwise a catalog entry matching the slug, then the slug itself,
     * then a hash of the target id. If localLibraryGameIdentity rejects a hashed token,
     * checkNotNull throws IllegalStateException.
     */
    private fun localDecision(
        targetId: String,
        legacyCanonical: String?,
        catalogEntries: List<CatalogGameEntry>,
    ): IdentityMigrationDecision {
        val currentSlug = targetId.substringAfterLast(':')
            .removeSuffix(".desktop")
            .lowercase()
            .replace(Regex("[^a-z0-9]"), "")
        // Stable tokens are the first 16 bytes of a SHA-256 digest, hex encoded.
        val identity = if (legacyCanonical != null) {
            // The same legacy canonical and target id always hash to the same token, so repeated
            // migrations of one shortcut agree. The NUL separator keeps pairs such as ("ab","c")
            // and ("a","bc") apart.
            val seed = listOfNotNull(legacyCanonical, targetId).joinToString("\u0000")
            val token = MessageDigest.getInstance("SHA-256")
                .digest(seed.toByteArray(Charsets.UTF_8))
                .take(16)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            checkNotNull(localLibraryGameIdentity(token))
        } else {
            catalogEntries.firstOrNull { entry ->
                currentSlug.isNotBlank() && (
                    entry.gameId == "winns.game.local.$currentSlug" ||
                        entry.sourceExternalId.equals(currentSlug, true) ||
                        entry.title.lowercase().replace(Regex("[^a-z0-9]"), "") == currentSlug
                    )
            }?.toLibraryGameIdentityOrNull()
                ?: currentSlug.takeIf(String::isNotBlank)?.let(::localLibraryGameIdentity)
                ?: checkNotNull(
                    localLibraryGameIdentity(
                        MessageDigest.getInstance("SHA-256")
                            .digest(targetId.toByteArray(Charsets.UTF_8))
                            .take(16)
                            .joinToString("") { "%02x".format(it.toInt() and 0xff) },
                    ),
                )
        }
        // Local decisions always pair the save compatibility group key with null. They also record
        // the legacy canonical, which is null for a record that had none.
        return IdentityMigrationDecision(
            identity = identity,
            replacements = identity.replacements() + mapOf(
                LEGACY_CANONICAL_KEY to legacyCanonical,
                LEGACY_STEAM_APP_ID_KEY to null,
                SAVE_COMPATIBILITY_GROUP_KEY to null,
                IDENTITY_MIGRATION_VERSION_KEY to "1",
            ),
        )
    }

    /**
     * Builds the three identity extras as one map, writing the provider as its enum name.
     */
    private fun LibraryGameIdentity.replacements(): Map<String, String?> = mapOf(
        CANONICAL_KEY to canonicalGameId.value,
        PROVIDER_KEY to provider.name,
        EXTERNAL_ID_KEY to externalId,
    )

    private fun parseCompleteIdentity(
        canonical: String,
        provider: String,
        externalId: String,
    ): LibraryGameIdentity? {
        // A blank external id is recovered from the canonical suffix when the prefix fits the
        // provider. For example, provider "steam" with canonical "winns.game.steam.42" gives "42".
        val effectiveExternalId = externalId.ifBlank {
            when {
                provider.equals(LibraryGameIdentityProvider.STEAM.name, true) &&
                    canonical.startsWith("winns.game.steam.") ->
                    canonical.removePrefix("winns.game.steam.")

                provider.equals("LOCAL", true) &&
                    canonical.startsWith("winns.game.local.") ->
                    canonical.removePrefix("winns.game.local.")

                else -> externalId
            }
        }
        // The rebuilt identity must reproduce the stored canonical exactly, otherwise the record
        // does not count as complete.
        return when {
            provider.equals(LibraryGameIdentityProvider.STEAM.name, ignoreCase = true) ->
                steamLibraryGameIdentity(effectiveExternalId)
                    ?.takeIf { it.canonicalGameId.value == canonical }
            provider.equals("LOCAL", ignoreCase = true) ->
                localLibraryGameIdentity(effectiveExternalId)
                    ?.takeIf { it.canonicalGameId.value == canonical }
            else -> null
        }
    }

    /**
     * This is a round-trip check: the suffix is turned back into an identity, whose canonical must
     * equal the input.
     */
    private fun steamIdentityFromCanonical(canonical: String): LibraryGameIdentity? {
        if (!canonical.startsWith("winns.game.steam.")) return null
        return steamLibraryGameIdentity(canonical.removePrefix("winns.game.steam."))
            ?.takeIf { it.canonicalGameId.value == canonical }
    }

    private fun localIdentityFromCanonical(canonical: String): LibraryGameIdentity? {
        if (!canonical.startsWith("winns.game.local.")) return null
        return localLibraryGameIdentity(canonical.removePrefix("winns.game.local."))
            ?.takeIf { it.canonicalGameId.value == canonical }
    }

    /**
     * Any exception from the lookup becomes Unavailable instead of escaping migrate.
     */
    private fun safeLookup(targetId: String): ShortcutIdentityPathLookup = try {
        lookup(targetId)
    } catch (_: Exception) {
        ShortcutIdentityPathLookup.Unavailable
    }

    /**
     * Accepts "shortcut:<positive int>:<name>.desktop" with no slash or backslash in the name.
     * "shortcut:3:game.desktop" passes, while "shortcut:0:game.desktop", "shortcut:3:a/b.desktop"
     * and "shortcut:3:.desktop" fail. The container part ends at the first colon, so the name
     * itself may contain colons.
     */
    private fun String.isValidShortcutTargetId(): Boolean {
        if (!startsWith("shortcut:")) return false
        val rest = removePrefix("shortcut:")
        val separator = rest.indexOf(':')
        if (separator <= 0 || separator == rest.lastIndex) return false
        val containerId = rest.substring(0, separator).toIntOrNull() ?: return false
        val fileName = rest.substring(separator + 1)
        return containerId > 0 && fileName.endsWith(".desktop") &&
            !fileName.contains('/') && !fileName.contains('\\') && fileName != ".desktop"
    }

    /**
     * A null replacements map means the identity is already fully recorded.
     */
    private data class IdentityMigrationDecision(
        val identity: LibraryGameIdentity,
        val replacements: Map<String, String?>?,
    )

    private data class VerifiedSteamEntry(
        val entry: CatalogGameEntry,
        val identity: LibraryGameIdentity,
    )

    /**
     * Carries the results out of the update lambda and back into migrate.
     */
    private data class IdentityMigrationOutcome(
        val runtimeGameId: GameId,
        val identity: LibraryGameIdentity?,
    )

    /**
     * Found carries the single matching file. migrate maps Missing to Unbound, and Ambiguous and
     * Unavailable to Unavailable.
     */
    private sealed interface ShortcutIdentityPathLookup {
        data class Found(val path: Path) : ShortcutIdentityPathLookup
        data object Missing : ShortcutIdentityPathLookup
        data object Ambiguous : ShortcutIdentityPathLookup
        data object Unavailable : ShortcutIdentityPathLookup
    }

    private companion object {
        private const val RUNTIME_GAME_ID_KEY = "winnsRuntimeGameId"
        private const val CANONICAL_KEY = "winnsCanonicalGameId"
        private const val PROVIDER_KEY = "winnsGameIdentityProvider"
        private const val EXTERNAL_ID_KEY = "winnsGameIdentityExternalId"
        private const val LEGACY_CANONICAL_KEY = "winnsLegacyCanonicalGameId"
        private const val LEGACY_STEAM_APP_ID_KEY = "winnsSteamAppId"
        private const val SAVE_COMPATIBILITY_GROUP_KEY = "winnsSaveCompatibilityGroup"
        private const val IDENTITY_MIGRATION_VERSION_KEY = "winnsIdentityMigrationVersion"

        /**
         * Matches shortcuts the same way CaltaniaShortcutCanonicalGameIdentityPort does, but
         * returns the file path so the file can be rewritten.
         */
        private fun lookupShortcut(context: Context, targetId: String): ShortcutIdentityPathLookup {
            val matches = ContainerManager(context.applicationContext).loadShortcuts(null)
                .filterNot { it.file.isDirectory }
                .filter { shortcut ->
                    "shortcut:${shortcut.container.id}:${shortcut.file.name}" == targetId
                }
            return when (matches.size) {
                0 -> ShortcutIdentityPathLookup.Missing
                1 -> ShortcutIdentityPathLookup.Found(matches.single().file.toPath())
                else -> ShortcutIdentityPathLookup.Ambiguous
            }
        }
    }
}
