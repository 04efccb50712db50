/*
 * Builds and applies the choice of which verified catalog game a shortcut runtime target is bound
 * to for cloud saves. loadOptions resolves the target, reads its current binding, and keeps only
 * catalog entries whose save metadata fully resolves into plans the executor supports. bind
 * recomputes those same options, so a stale selection cannot be written. After writing, it checks
 * through a fresh OssSaveProfileInspector that exactly one matching profile appears, and rolls the
 * binding back if not. Blocking work runs on Dispatchers.IO, and failures come back as Unavailable
 * or Rejected results carrying a user-facing reason.
 */
package com.caltania.winns.backup.save

import android.content.Context

import com.caltania.winns.backup.archive.CaltaniaArchiveTargetResolver
import com.caltania.winns.runtime.RuntimeCanonicalGameBindingPort
import com.caltania.winns.runtime.RuntimeCanonicalGameBindingResult
import com.caltania.winns.runtime.RuntimeCanonicalGameIdentity
import com.caltania.winns.runtime.RuntimeCanonicalGameIdentityPort
import com.caltania.winns.runtime.RuntimeCanonicalGameIdentityResolution
import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeTarget
import com.caltania.winns.runtime.RuntimeTargetKind
import com.caltania.winns.runtime.CaltaniaShortcutCanonicalGameBindingPort
import com.caltania.winns.runtime.CaltaniaShortcutCanonicalGameIdentityPort
import com.caltania.winns.save.WineSavePathResolver

import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.domain.catalog.SaveLocationRequest
import dev.obnofen.core.domain.catalog.SaveLocationResolution
import dev.obnofen.core.domain.catalog.SaveLocationResolverPort
import dev.obnofen.core.domain.catalog.SaveMetadataStatus
import dev.obnofen.core.domain.catalog.SaveRuleResolution
import dev.obnofen.core.domain.catalog.SaveScanPlan
import dev.obnofen.core.domain.catalog.VerifiedGameInstallationRoot
import dev.obnofen.core.domain.catalog.toLibraryGameIdentityOrNull
import dev.obnofen.core.model.GameId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * The function parameters let callers supply target lookup, installation roots and executor
 * support as plain lambdas.
 */
class OssSaveShortcutBindingCoordinator(
    private val catalog: CatalogRepository,
    private val runtime: RuntimeEngine,
    private val resolver: SaveLocationResolverPort,
    private val identities: RuntimeCanonicalGameIdentityPort,
    private val bindings: RuntimeCanonicalGameBindingPort,
    private val plansSupportedByExecutor: (Collection<SaveScanPlan>) -> Boolean,
    private val targetIdForGameId: (GameId) -> String?,
    private val installationRootForTarget: (RuntimeTarget) -> VerifiedGameInstallationRoot?,
) {
    /**
     * Derives Android-backed defaults from applicationContext, so the coordinator does not hold an
     * Activity context. Save paths are resolved under filesDir.
     */
    constructor(
        context: Context,
        catalog: CatalogRepository,
        runtime: RuntimeEngine,
        targetIdForGameId: (GameId) -> String?,
    ) : this(
        catalog = catalog,
        runtime = runtime,
        resolver = WineSavePathResolver(context.applicationContext.filesDir.toPath()),
        identities = CaltaniaShortcutCanonicalGameIdentityPort(context.applicationContext),
        bindings = CaltaniaShortcutCanonicalGameBindingPort(context.applicationContext),
        plansSupportedByExecutor = AppPrivateSavePlanPolicy(context.applicationContext)::supports,
        targetIdForGameId = targetIdForGameId,
        installationRootForTarget = CaltaniaArchiveTargetResolver(context.applicationContext).let { roots ->
            { target: RuntimeTarget -> roots.resolveSaveInstallationRoot(target.id) }
        },
    )

    suspend fun loadOptions(
        gameId: GameId,
        refreshCatalog: Boolean,
    ): OssSaveShortcutBindingOptions = withContext(Dispatchers.IO) {
        loadOptionsOnWorker(gameId, refreshCatalog)
    }

    private suspend fun loadOptionsOnWorker(
        gameId: GameId,
        refreshCatalog: Boolean,
    ): OssSaveShortcutBindingOptions {
        // A failed refresh is ignored, and options are then built from whatever entries the
        // catalog already emits.
        if (refreshCatalog) {
            try {
                catalog.refreshCatalog()
            } catch (e: Exception) {
            }
        }
        // A null here means the target id is unknown, the runtime is not ready, or the id no
        // longer matches exactly one target.
        val target = resolveExactTarget(gameId)
            ?: return OssSaveShortcutBindingOptions.Unavailable("所选快捷方式已变化，请刷新游戏库")
        // Only GAME targets whose id starts with "shortcut:" can be bound; any other target gets
        // NotAShortcut rather than an error.
        if (target.kind != RuntimeTargetKind.GAME || !target.id.startsWith("shortcut:")) {
            return OssSaveShortcutBindingOptions.NotAShortcut
        }
        // Unbound and Invalid both mean no current binding, so every option shows as unselected;
        // Unavailable aborts because the current state cannot be read.
        val current = when (val resolved = identities.resolve(target)) {
            is RuntimeCanonicalGameIdentityResolution.Bound -> resolved.identity
            RuntimeCanonicalGameIdentityResolution.Unbound,
            RuntimeCanonicalGameIdentityResolution.Invalid,
            -> null
            RuntimeCanonicalGameIdentityResolution.Unavailable ->
                return OssSaveShortcutBindingOptions.Unavailable("无法安全读取当前快捷方式绑定")
        }
        // Takes only the first emission as a snapshot, so later catalog changes do not affect this
        // call.
        val entries = try {
            catalog.observeCatalogEntries().first()
        } catch (e: Exception) {
            return OssSaveShortcutBindingOptions.Unavailable("无法读取已验证游戏目录")
        }
        // Entries sharing a game id are ambiguous and never offered.
        val duplicateIds = entries.groupingBy(CatalogGameEntry::gameId).eachCount()
            .filterValues { it != 1 }
            .keys
        // Sorting is by title ignoring case, then by id, so "alpha" and "Alpha" keep a stable
        // order decided by canonicalGameId.
        val options = entries.asSequence()
            .filterNot { it.gameId in duplicateIds }
            .mapNotNull { entry -> toEligibleOption(entry, target, current) }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER, OssSaveShortcutBindingOption::title)
                .thenBy(OssSaveShortcutBindingOption::canonicalGameId))
            .toList()
        // If no option or more than one option is marked selected, currentTitle is null even when
        // currentCanonicalGameId is set.
        val selected = options.singleOrNull(OssSaveShortcutBindingOption::selected)?.title
        return OssSaveShortcutBindingOptions.Ready(
            currentCanonicalGameId = current?.gameId?.value,
            currentTitle = selected,
            options = options,
        )
    }

    suspend fun bind(
        gameId: GameId,
        selectedCanonicalGameId: String?,
    ): OssSaveShortcutBindResult = withContext(Dispatchers.IO) {
        bindOnWorker(gameId, selectedCanonicalGameId)
    }

    private suspend fun bindOnWorker(
        gameId: GameId,
        selectedCanonicalGameId: String?,
    ): OssSaveShortcutBindResult {
        // The target is resolved separately so that a vanished target is rejected before any
        // catalog work.
        val target = resolveExactTarget(gameId)
            ?: return OssSaveShortcutBindResult.Rejected("所选快捷方式已变化，请刷新游戏库")
        // Recomputes eligibility without refreshing, so the selection is checked against the
        // current catalog and binding and not against what the UI showed.
        val options = loadOptionsOnWorker(gameId, refreshCatalog = false)
        // Unavailable passes its own reason through; NotAShortcut has no reason and falls back to
        // the generic shortcut-only message.
        val readyOptions = (options as? OssSaveShortcutBindingOptions.Ready)
            ?: return OssSaveShortcutBindResult.Rejected(
                (options as? OssSaveShortcutBindingOptions.Unavailable)?.reason
                    ?: "只能绑定 Caltania 游戏快捷方式",
            )
        // A selected id that is absent from the recomputed options, or that matches more than one,
        // is rejected.
        val selected = readyOptions.options.singleOrNull { it.canonicalGameId == selectedCanonicalGameId }
            ?: return OssSaveShortcutBindResult.Rejected("所选目录条目不再具备可执行的云存档资料")
        // The identity constructor signals invalid fields with IllegalArgumentException, which
        // becomes a rejection and not a crash.
        val identity = try {
            RuntimeCanonicalGameIdentity(
                gameId = GameId(selected.canonicalGameId),
                compatibilityGroup = selected.compatibilityGroup,
                catalogIdentity = selected.catalogIdentity,
            )
        } catch (e: IllegalArgumentException) {
            return OssSaveShortcutBindResult.Rejected("所选目录条目的身份字段无效")
        }
        val written = bindings.bind(target, identity)
        if (written is RuntimeCanonicalGameBindingResult.Rejected) {
            return OssSaveShortcutBindResult.Rejected(written.reason)
        }
        // After the Rejected check, the code treats Bound as the only remaining result, and it
        // needs the rollback receipt from it.
        written as RuntimeCanonicalGameBindingResult.Bound
        // The new binding must yield exactly one matching save profile, otherwise it is rolled back.
        val discoverable = when (val profiles = profileInspector().readProfiles()) {
            is LocalOssSaveProfilesRead.Loaded -> profiles.profiles.singleOrNull { profile ->
                profile.target.id == target.id && profile.identity == identity
            } != null
            // An unreadable profile list counts as not discoverable, so it also triggers rollback.
            LocalOssSaveProfilesRead.Unavailable -> false
        }
        if (!discoverable) {
            // The rollback outcome decides the message: restored, or unknown state that the user
            // must recheck in the details view.
            val rollback = bindings.rollback(written.rollbackReceipt)
            return OssSaveShortcutBindResult.Rejected(
                if (rollback) "绑定后的云存档候选校验失败，已恢复原绑定"
                else "绑定后的云存档候选校验失败，请重新进入详情确认状态",
            )
        }
        // The copy marks the option as selected, because the one from the recomputed list was
        // built before this binding existed.
        return OssSaveShortcutBindResult.Bound(selected.copy(selected = true))
    }

    /**
     * Returns null as soon as any check fails, so an entry is offered only when every step below
     * succeeds.
     */
    private fun toEligibleOption(
        entry: CatalogGameEntry,
        target: RuntimeTarget,
        current: RuntimeCanonicalGameIdentity?,
    ): OssSaveShortcutBindingOption? {
        val identity = entry.toLibraryGameIdentityOrNull() ?: return null
        val canonicalId = identity.canonicalGameId
        val metadata = entry.saveMetadata ?: return null
        val compatibility = metadata.compatibilityGroup ?: return null
        // This candidate carries the entry's catalog identity, as bind stores it, and is only
        // compared with the current binding to mark the selected option.
        val bindingCandidate = try {
            RuntimeCanonicalGameIdentity(canonicalId, compatibility, identity)
        } catch (e: IllegalArgumentException) {
            return null
        }
        // Eligible metadata needs schema version 1, a positive revision, ACTIVE status, no issues,
        // and at least one rule, with every rule eligible for resolution.
        if (metadata.schemaVersion != 1
            || metadata.revision <= 0L
            || metadata.status != SaveMetadataStatus.ACTIVE
            || metadata.issues.isNotEmpty()
            || metadata.rules.isEmpty()
            || metadata.rules.any { !it.isEligibleForResolution() }
        ) return null
        // Targets without a container id cannot have their Wine save paths resolved.
        val containerId = target.containerIdOrNull() ?: return null
        val resolution = try {
            // A null installation root is passed as is, and any resolver exception drops the
            // entry.
            resolver.resolve(
                SaveLocationRequest(
                    metadata = metadata,
                    containerId = containerId,
                    installationRoot = installationRootForTarget(target),
                    context = identity.savePathContext(),
                ),
            )
        } catch (e: Exception) {
            return null
        }
        // Requires the resolution to match this metadata revision and to plan every listed rule
        // id.
        if (!resolution.fullyPlans(
                expectedRevision = metadata.revision,

                expectedRuleIds = metadata.rules.map { it.ruleId },
            )
        ) return null
        // The casts rely on fullyPlans returning true only for an Evaluated resolution whose rules
        // are all Planned.
        val plans = (resolution as SaveLocationResolution.Evaluated).rules
            .map { (it as SaveRuleResolution.Planned).plan }
        if (!plansSupportedByExecutor(plans)) {
            return null
        }
        // selected is true only when the current binding equals the candidate, including its
        // compatibility group and catalog identity.
        return OssSaveShortcutBindingOption(
            canonicalGameId = canonicalId.value,
            title = entry.title,
            publisher = entry.publisher,
            compatibilityGroup = compatibility,
            selected = current == bindingCandidate,
            catalogIdentity = identity,
        )
    }

    /**
     * Returns null when the game id has no target id, the snapshot throws or is not ready, or zero
     * or several targets share that id.
     */
    private fun resolveExactTarget(gameId: GameId): RuntimeTarget? {
        val targetId = targetIdForGameId(gameId) ?: return null
        val snapshot = try {
            runtime.snapshot()
        } catch (e: Exception) {
            return null
        }
        if (!snapshot.ready) return null
        return snapshot.targets.singleOrNull { it.id == targetId }
    }

    /**
     * A fresh inspector is built on each call from the same ports. It gets no binding port and
     * only reads profiles.
     */
    private fun profileInspector(): OssSaveProfileInspector = OssSaveProfileInspector(
        catalog = catalog,
        runtime = runtime,
        resolver = resolver,
        identities = identities,
        plansSupportedByExecutor = plansSupportedByExecutor,
        installationRootForTarget = installationRootForTarget,
    )
}
