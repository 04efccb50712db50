/*
 * Builds the list of local save profiles from the runtime snapshot. Each game target is resolved
 * to a canonical identity, matched against its catalog entry, and checked for active, issue-free
 * save metadata. Its save rules are then resolved into scan plans that the executor must accept. A
 * failure reading the snapshot, identity, catalog or save location makes the whole read
 * Unavailable, while a target that merely fails a check is skipped.
 */
package com.caltania.winns.backup.save

import com.caltania.winns.runtime.RuntimeCanonicalGameIdentityPort
import com.caltania.winns.runtime.RuntimeCanonicalGameIdentityResolution
import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeTarget
import com.caltania.winns.runtime.RuntimeTargetKind
import dev.obnofen.core.domain.LibraryGameIdentity
import dev.obnofen.core.domain.LibraryGameIdentityProvider
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.domain.catalog.SaveLocationRequest
import dev.obnofen.core.domain.catalog.SaveLocationResolution
import dev.obnofen.core.domain.catalog.SaveLocationResolverPort
import dev.obnofen.core.domain.catalog.SaveMetadataStatus
import dev.obnofen.core.domain.catalog.SavePathContext
import dev.obnofen.core.domain.catalog.SaveRuleResolution
import dev.obnofen.core.domain.catalog.SaveScanPlan
import dev.obnofen.core.domain.catalog.SaveStore
import dev.obnofen.core.domain.catalog.VerifiedGameInstallationRoot
import dev.obnofen.core.domain.catalog.toLibraryGameIdentityOrNull

/**
 * The defaults accept every plan list and resolve saves with a null installation root.
 */
class OssSaveProfileInspector(
    private val catalog: CatalogRepository,
    private val runtime: RuntimeEngine,
    private val resolver: SaveLocationResolverPort,
    private val identities: RuntimeCanonicalGameIdentityPort,
    private val plansSupportedByExecutor: (List<SaveScanPlan>) -> Boolean = { true },
    private val installationRootForTarget: (RuntimeTarget) -> VerifiedGameInstallationRoot? = { null },
) {

    // Completed carries only the number of profiles that survived every check in readProfiles.
    suspend fun inspect(): OssSaveProfileInspection =
        when (val read = readProfiles()) {
            is LocalOssSaveProfilesRead.Loaded -> OssSaveProfileInspection.Completed(read.profiles.size)
            LocalOssSaveProfilesRead.Unavailable -> OssSaveProfileInspection.Unavailable
        }

    suspend fun readProfiles(): LocalOssSaveProfilesRead {
        // A throwing snapshot and a snapshot that is not ready both give Unavailable, never an
        // empty Loaded.
        val snapshot = try {
            runtime.snapshot()
        } catch (error: Exception) {
            return LocalOssSaveProfilesRead.Unavailable
        }
        if (!snapshot.ready) return LocalOssSaveProfilesRead.Unavailable

        val profiles = mutableListOf<LocalOssSaveProfile>()
        snapshot.targets
            .filter { it.kind == RuntimeTargetKind.GAME }
            .forEach { target ->
                val containerId = target.containerIdOrNull() ?: return@forEach
                val resolution = identities.resolve(target)
                val identity = when (resolution) {
                    is RuntimeCanonicalGameIdentityResolution.Bound -> resolution.identity
                    RuntimeCanonicalGameIdentityResolution.Unbound,
                    RuntimeCanonicalGameIdentityResolution.Invalid -> return@forEach
                    // An unavailable identity port aborts the whole read, unlike Unbound or
                    // Invalid, which only skip this target.
                    RuntimeCanonicalGameIdentityResolution.Unavailable -> return LocalOssSaveProfilesRead.Unavailable
                }
                val entry = try {
                    catalog.getCatalogEntry(identity.gameId.value)
                } catch (error: Exception) {
                    return LocalOssSaveProfilesRead.Unavailable
                } ?: return@forEach
                // The entry must agree with the bound identity on game id and catalog identity,
                // and a null catalog identity always skips.
                if (entry.gameId != identity.gameId.value || identity.catalogIdentity == null || entry.toLibraryGameIdentityOrNull() != identity.catalogIdentity) {
                    return@forEach
                }
                val metadata = entry.saveMetadata ?: return@forEach
                // Metadata qualifies only with the same compatibility group, schema version 1, a
                // positive revision, ACTIVE status, no issues, and at least one rule where every
                // rule is eligible.
                if (metadata.compatibilityGroup != identity.compatibilityGroup ||
                    metadata.schemaVersion != 1 ||
                    metadata.revision <= 0L ||
                    metadata.status != SaveMetadataStatus.ACTIVE ||
                    metadata.issues.isNotEmpty() ||
                    metadata.rules.isEmpty() ||
                    metadata.rules.any { !it.isEligibleForResolution() }
                ) {
                    return@forEach
                }
                // The installation root lookup sits inside the try, so an exception from it aborts
                // the read the same way as a resolver error.
                val resolved = try {
                    val root = installationRootForTarget(target)
                    resolver.resolve(
                        SaveLocationRequest(metadata, containerId, root, identity.catalogIdentity.savePathContext()),
                    )
                } catch (error: Exception) {
                    return LocalOssSaveProfilesRead.Unavailable
                }
                // The casts below depend on this check, since a resolution that is not Evaluated,
                // or a rule that is not Planned, would throw ClassCastException.
                if (!resolved.fullyPlans(metadata.revision, metadata.rules.map { it.ruleId })) return@forEach
                val plans = (resolved as SaveLocationResolution.Evaluated).rules.map {
                    (it as SaveRuleResolution.Planned).plan
                }
                // The executor judges the whole plan list at once, so one unsupported plan skips
                // the entire game.
                if (!plansSupportedByExecutor(plans)) return@forEach
                profiles += LocalOssSaveProfile(
                    resolution.runtimeGameId,
                    target = target,
                    identity = identity,

                    metadata = metadata,
                    resolution = resolved,
                    plans = plans,
                )
            }
        // Titles are compared in lowercase, and sortedBy is stable, so equal titles keep their
        // snapshot order.
        return LocalOssSaveProfilesRead.Loaded(
            profiles.sortedBy { it.target.title.lowercase() },
        )
    }

}

/**
 * The store a game comes from, as its library identity names it (the shortcut's
 * winnsGameIdentityProvider): a Steam game also gives its app id as the store game id.
 */
internal fun LibraryGameIdentity?.savePathContext(): SavePathContext = when (this?.provider) {
    LibraryGameIdentityProvider.STEAM -> SavePathContext(store = SaveStore.STEAM, storeGameId = externalId)
    LibraryGameIdentityProvider.LOCAL -> SavePathContext(store = SaveStore.STANDALONE)
    // A null identity, or one with no provider, gives a SavePathContext with all default values.
    null -> SavePathContext()
}
