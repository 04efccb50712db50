/*
 * Turns save-location rules for one container into per-rule scan plans. Each rule's path is
 * resolved under either that container's Wine prefix or an authorized installation root, and each
 * is checked against the filesystem before a plan is issued. resolve validates the request and
 * metadata once, then runs resolveRule for every rule. resolveRule filters rules by status, OS,
 * kind and conditions (through matchConditions and matchStoreAndEdition), expands the template
 * with SavePathPolicy and picks a base directory from the root token. inspectChain then probes
 * every path component through the injected SavePathProbe. Any condition that cannot be evaluated
 * becomes Unsupported or NeedsConfirmation, never a silent "missing".
 */
package com.caltania.winns.save

import dev.obnofen.core.domain.catalog.GameSaveRule
import dev.obnofen.core.domain.catalog.SaveGuestArchitecture
import dev.obnofen.core.domain.catalog.SaveGuestOs
import dev.obnofen.core.domain.catalog.SaveLocationObservation
import dev.obnofen.core.domain.catalog.SaveLocationReason
import dev.obnofen.core.domain.catalog.SaveLocationRequest
import dev.obnofen.core.domain.catalog.SaveLocationResolution
import dev.obnofen.core.domain.catalog.SaveLocationResolverPort
import dev.obnofen.core.domain.catalog.SaveMetadataIssue
import dev.obnofen.core.domain.catalog.SaveMetadataStatus
import dev.obnofen.core.domain.catalog.SavePathContext
import dev.obnofen.core.domain.catalog.SavePathKind
import dev.obnofen.core.domain.catalog.SavePathRoot
import dev.obnofen.core.domain.catalog.SaveRuleResolution
import dev.obnofen.core.domain.catalog.SaveScanPlan
import dev.obnofen.core.domain.catalog.SaveStore

import java.nio.file.Path
import java.nio.file.Paths

/**
 * Resolves save-location rules against one container's Wine prefix or an authorized installation root.
 * Conditions that cannot be evaluated yield an unsupported or confirmation result instead of a false negative.
 */
class WineSavePathResolver(
    private val filesDir: Path,
    private val probe: SavePathProbe = NioSavePathProbe,
) : SaveLocationResolverPort {

    /**
     * Checks the request and metadata in a fixed order and returns the first failure as one
     * Unavailable result. Only when all checks pass is each rule resolved on its own into the
     * Evaluated list, which keeps the metadata's rule order.
     */
    override fun resolve(request: SaveLocationRequest): SaveLocationResolution {
        // filesDir must already be absolute and normalized, so a root such as "/data/app/../files"
        // is refused. Every later startsWith boundary check relies on this.
        if (request.containerId <= 0 || !filesDir.isAbsolute || filesDir != filesDir.normalize()) {
            return unavailable(SaveLocationReason.INVALID_CONTAINER, "A positive container ID and trusted absolute files root are required")
        }
        val metadata = request.metadata ?: return unavailable(SaveLocationReason.NO_METADATA, "No save-location metadata is available")
        if (metadata.schemaVersion != 1 || metadata.revision <= 0L || metadata.issues.isNotEmpty()) {
            return unavailable(SaveLocationReason.UNSUPPORTED_METADATA, "The metadata schema or validation state is unsupported")
        }
        if (metadata.status != SaveMetadataStatus.ACTIVE) {
            return unavailable(SaveLocationReason.INACTIVE_METADATA, "The save-location metadata is not active")
        }
        if (metadata.rules.isEmpty()) {
            return unavailable(SaveLocationReason.NO_RULES, "No location rules have been supplied; save existence is unknown")
        }
        // Detects duplicate IDs by comparing the list size with the set size. For example, IDs
        // ["a", "a", "b"] give 3 against 2, so the whole metadata is refused.
        if (metadata.rules.map { it.ruleId }.let { it.size != it.toSet().size }) {
            return unavailable(SaveLocationReason.UNSUPPORTED_METADATA, "Duplicate rule identities are ambiguous")
        }
        return SaveLocationResolution.Evaluated(
            metadataRevision = metadata.revision,
            rules = metadata.rules.map { rule ->
                try {
                    resolveRule(rule, metadata.revision, request)
                } catch (e: Exception) {
                    SaveRuleResolution.Rejected(rule.ruleId, SaveLocationReason.INACCESSIBLE_PATH, "The path could not be inspected safely")
                }
            },
        )
    }

    private fun resolveRule(rule: GameSaveRule, metadataRevision: Long, request: SaveLocationRequest): SaveRuleResolution {
        fun unsupported(reason: SaveLocationReason, detail: String) =
            SaveRuleResolution.Unsupported(rule.ruleId, reason, detail)
        fun needsConfirmation(reason: SaveLocationReason, detail: String) =
            SaveRuleResolution.NeedsConfirmation(rule.ruleId, reason, detail)

        // This runs before the general malformed-rule check on purpose. A rule whose only issue is
        // UNSUPPORTED_CONDITION would also match the non-empty issues test below, and would then
        // be reported as UNSUPPORTED_RULE.
        if (SaveMetadataIssue.UNSUPPORTED_CONDITION in rule.issues || rule.conditions.any { SaveGuestArchitecture.UNKNOWN in it.architectures }) {
            return unsupported(SaveLocationReason.UNSUPPORTED_CONDITION, "The rule contains an unsupported condition or guest architecture")
        }
        if (rule.ruleId.isBlank() || rule.revision <= 0L || rule.issues.isNotEmpty() || rule.kind == SavePathKind.UNKNOWN) {
            return unsupported(SaveLocationReason.UNSUPPORTED_RULE, "The rule is malformed or contains unsupported fields")
        }
        // Inactive rules are NotApplicable rather than Unsupported, but only once they have passed
        // the structural checks above.
        if (rule.status != SaveMetadataStatus.ACTIVE) return SaveRuleResolution.NotApplicable(rule.ruleId, SaveLocationReason.INACTIVE_RULE)
        if (rule.guestOs != SaveGuestOs.WINDOWS) {
            return unsupported(SaveLocationReason.UNSUPPORTED_OS, "This adapter resolves Windows guest locations only")
        }
        if (rule.kind == SavePathKind.REGISTRY) {
            return unsupported(SaveLocationReason.REGISTRY_NOT_IMPLEMENTED, "Registry save export is not implemented")
        }

        // A null result means the rule applies to this context. Any non-null value is the final
        // answer for this rule.
        val conditionState = matchConditions(rule, request.context)
        if (conditionState != null) return conditionState
        // A placeholder missing from the player context asks for confirmation, and an unknown
        // placeholder is unsupported. Any other non-Expanded result is rejected.
        val expanded = SavePathPolicy.expand(rule.pathTemplate, request.context)
        if (expanded is SaveTemplateResult.Missing) return needsConfirmation(SaveLocationReason.PLACEHOLDER_REQUIRED, "Missing player context: ${expanded.placeholder}")
        if (expanded is SaveTemplateResult.Unknown) return unsupported(SaveLocationReason.UNKNOWN_PLACEHOLDER, "Unsupported placeholder: ${expanded.placeholder}")
        if (expanded !is SaveTemplateResult.Expanded) {
            return SaveRuleResolution.Rejected(rule.ruleId, SaveLocationReason.UNSAFE_PATH, "The template or player value is not a safe relative path")
        }
        val glob = rule.glob
        // Glob and exclude patterns go through the same SavePathPolicy.safeRelativePath check with
        // true as the second argument, and a single failing pattern rejects the rule.
        if ((glob != null && !SavePathPolicy.safeRelativePath(glob, true)) ||
            rule.excludes.any { !SavePathPolicy.safeRelativePath(it, true) }
        ) return SaveRuleResolution.Rejected(rule.ruleId, SaveLocationReason.UNSAFE_PATH, "Glob and exclusions must remain relative to the target")

        // For container 7, the user base starts as
        // filesDir/rootfs/home/xuser-7/.wine/drive_c/users/xuser. By default, rootBoundary is the
        // .wine directory, and probing starts at filesDir.
        val containerUserHome = filesDir.resolve("rootfs/home/xuser-${request.containerId}/.wine")
        val containerDriveC = containerUserHome.resolve("drive_c")
        var userBase = containerDriveC.resolve("users/xuser")
        var rootBoundary = containerUserHome
        var inspectionAnchor = filesDir
        var authorizationId: String? = null
        when (rule.rootToken) {
            SavePathRoot.WIN_USER_PROFILE -> Unit
            SavePathRoot.WIN_DOCUMENTS -> userBase = userBase.resolve("Documents")
            SavePathRoot.WIN_APP_DATA -> userBase = userBase.resolve("AppData/Roaming")
            SavePathRoot.WIN_LOCAL_APP_DATA -> userBase = userBase.resolve("AppData/Local")
            SavePathRoot.WIN_LOCAL_APP_DATA_LOW -> userBase = userBase.resolve("AppData/LocalLow")
            SavePathRoot.WIN_SAVED_GAMES -> userBase = userBase.resolve("Saved Games")
            SavePathRoot.WIN_PUBLIC -> userBase = containerDriveC.resolve("users/Public")
            SavePathRoot.WIN_PROGRAM_DATA -> userBase = containerDriveC.resolve("ProgramData")
            // GAME_INSTALL_DIR needs both an installation root and a non-blank authorization ID.
            // If either is absent, the rule asks for confirmation instead of guessing a location.
            SavePathRoot.GAME_INSTALL_DIR -> {
                val verified = request.installationRoot ?: return needsConfirmation(
                    SaveLocationReason.INSTALLATION_AUTHORIZATION_REQUIRED,
                    "Select and authorize this game's installation root",
                )
                if (verified.authorizationId.isBlank()) return needsConfirmation(
                    SaveLocationReason.INSTALLATION_AUTHORIZATION_REQUIRED,
                    "Select and authorize this game's installation root",
                )
                userBase = Paths.get(verified.absolutePath)
                // The authorized root must be absolute, already normalized and not a bare
                // filesystem root (nameCount 0). That root then becomes both the base and the
                // boundary.
                if (!userBase.isAbsolute || userBase != userBase.normalize() || userBase.nameCount == 0) {
                    return SaveRuleResolution.Rejected(rule.ruleId, SaveLocationReason.UNSAFE_PATH, "The authorized installation root is invalid")
                }
                rootBoundary = userBase
                // Probing starts at filesDir when the install root lies inside it, and otherwise
                // at the filesystem root, so every ancestor of the target is inspected.
                inspectionAnchor = if (userBase.startsWith(filesDir)) filesDir else userBase.root
                authorizationId = verified.authorizationId
            }
            SavePathRoot.STEAM_USER_DATA -> return unsupported(SaveLocationReason.UNSUPPORTED_ROOT, "A verified Steam userdata root is not available")
            SavePathRoot.REGISTRY_CURRENT_USER,
            SavePathRoot.REGISTRY_LOCAL_MACHINE -> return unsupported(SaveLocationReason.REGISTRY_NOT_IMPLEMENTED, "Registry roots cannot be scanned as files")
            SavePathRoot.UNKNOWN -> return unsupported(SaveLocationReason.UNSUPPORTED_ROOT, "The path root is unknown")
        }
        // Normalizing collapses ".." before the boundary checks. With base
        // .../users/xuser/Documents and the value "../../Public/x", the target becomes
        // .../users/Public/x. That is still inside the .wine boundary but outside the base, so the
        // rule is rejected.
        val target = userBase.resolve(expanded.value).normalize()
        if (!target.startsWith(rootBoundary) || !target.startsWith(userBase.normalize())) return SaveRuleResolution.Rejected(
            rule.ruleId, SaveLocationReason.UNSAFE_PATH, "The path escaped its authorized root",
        )
        val inspected = inspectChain(inspectionAnchor, target, rootBoundary)
        inspected.problem?.let { reason ->
            return when (reason) {
                // A missing container prefix or install root is reported as needing confirmation,
                // since the root may only be unmounted. Every other inspection problem rejects the
                // rule.
                SaveLocationReason.ROOT_UNAVAILABLE -> needsConfirmation(reason, "The container or authorized installation root is unavailable")
                else -> SaveRuleResolution.Rejected(rule.ruleId, reason, "A path component cannot be used without following a link or crossing an invalid entry")
            }
        }
        val observation = when (inspected.node) {
            SavePathNode.MISSING -> SaveLocationObservation.MISSING
            SavePathNode.DIRECTORY -> SaveLocationObservation.DIRECTORY
            SavePathNode.REGULAR_FILE -> SaveLocationObservation.REGULAR_FILE
            else -> return SaveRuleResolution.Rejected(rule.ruleId, SaveLocationReason.UNEXPECTED_FILE_TYPE, "The target is not a regular file or directory")
        }
        // A glob or a DIRECTORY rule needs a directory at the target. A FILE rule without a glob
        // must not find a directory. A MISSING target passes both checks and is still planned.
        if (observation == SaveLocationObservation.REGULAR_FILE && (rule.kind == SavePathKind.DIRECTORY || rule.glob != null)) {
            return SaveRuleResolution.Rejected(rule.ruleId, SaveLocationReason.UNEXPECTED_FILE_TYPE, "The scan requires a directory at this target")
        }
        if (observation == SaveLocationObservation.DIRECTORY && rule.kind == SavePathKind.FILE && rule.glob == null) {
            return SaveRuleResolution.Rejected(rule.ruleId, SaveLocationReason.UNEXPECTED_FILE_TYPE, "The rule identifies a file but the target is a directory")
        }
        return SaveRuleResolution.Planned(
            ruleId = rule.ruleId,
            plan = SaveScanPlan(
                containerId = request.containerId,
                ruleId = rule.ruleId,
                metadataRevision = metadataRevision,
                allowedRoot = rootBoundary.toString(),
                targetPath = target.toString(),
                kind = rule.kind,
                glob = rule.glob,
                recursive = rule.recursive,
                excludes = rule.excludes.toList(),
                observation = observation,
                installationAuthorizationId = authorizationId,

            ),
        )
    }

    /**
     * node is the type of the last path probed, and problem is null when every component was
     * acceptable.
     */
    private data class Inspection(val node: SavePathNode, val problem: SaveLocationReason? = null)

    // Probes every component from the anchor down to the target so links and non-directories on the way are rejected.
    private fun inspectChain(anchor: Path, target: Path, requiredRoot: Path): Inspection {
        /**
         * The target has to lie under the anchor, because the component list below is built by
         * relativizing from the anchor.
         */
        if (!target.startsWith(anchor)) return Inspection(SavePathNode.OTHER, SaveLocationReason.UNSAFE_PATH)
        /**
         * For anchor /a and target /a/b/c, the list is [/a, /a/b, /a/b/c], so every ancestor of
         * the target is probed from the top down.
         */
        val paths = buildList {
            var current = anchor
            add(current)
            for (component in anchor.relativize(target)) {
                current = current.resolve(component)
                add(current)
            }
        }
        var parentIsMissing = false
        var lastNode = SavePathNode.MISSING
        for (path in paths) {
            // Once one component is missing, its descendants are marked missing without calling
            // the probe.
            val node = if (parentIsMissing) SavePathNode.MISSING else probe.inspect(path)
            lastNode = node
            when (node) {
                SavePathNode.MISSING -> {
                    // A missing path at or above the required root makes the whole root
                    // unavailable. Below the root, a missing component just means the target does
                    // not exist yet.
                    if (path == requiredRoot || requiredRoot.startsWith(path)) return Inspection(node, SaveLocationReason.ROOT_UNAVAILABLE)
                    parentIsMissing = true
                }
                SavePathNode.DIRECTORY -> Unit
                // A regular file is accepted only as the final component, and a file in the middle
                // of the chain fails.
                SavePathNode.REGULAR_FILE -> if (path != target) return Inspection(node, SaveLocationReason.UNEXPECTED_FILE_TYPE)
                // Links are rejected at any depth, including the target itself, so no probe result
                // ever leads through a link.
                SavePathNode.SYMBOLIC_LINK -> return Inspection(node, SaveLocationReason.SYMLINK)
                SavePathNode.INACCESSIBLE -> return Inspection(node, SaveLocationReason.INACCESSIBLE_PATH)
                SavePathNode.OTHER -> return Inspection(node, SaveLocationReason.UNEXPECTED_FILE_TYPE)
            }
        }
        return Inspection(lastNode)
    }

    /**
     * Any UNKNOWN store, UNKNOWN OS or UNKNOWN architecture, and any condition field outside the
     * allowlist, makes the rule Unsupported before matching starts.
     */
    private fun matchConditions(rule: GameSaveRule, context: SavePathContext): SaveRuleResolution? {
        if (
            context.store == SaveStore.UNKNOWN ||
            SaveStore.UNKNOWN in rule.stores ||
            rule.conditions.any { SaveStore.UNKNOWN in it.stores }
        ) return SaveRuleResolution.Unsupported(rule.ruleId, SaveLocationReason.UNSUPPORTED_STORE, "The store is unknown")
        val supportedConditionKeys = setOf(
            "guestOs", "os", "stores", "store", "editions", "edition", "architectures", "architecture",
        )
        if (rule.conditions.any { condition ->
                condition.guestOs == SaveGuestOs.UNKNOWN ||
                    SaveGuestArchitecture.UNKNOWN in condition.architectures ||
                    condition.architectures.isNotEmpty() && context.architecture == SaveGuestArchitecture.UNKNOWN ||
                    condition.rawFields.keys.any { it !in supportedConditionKeys }
            }) return SaveRuleResolution.Unsupported(rule.ruleId, SaveLocationReason.UNSUPPORTED_CONDITION, "A condition cannot be evaluated by this adapter")
        val requestedArchitecture = context.architecture
        // Store and edition limits at rule level apply alongside the conditions, and when both
        // give a result the rule-level one wins.
        val rootState = matchStoreAndEdition(context, rule.stores, rule.editions)
        // Each condition yields null for a match or a reason otherwise. If any condition matches,
        // conditionState is null. If none match, the first reason that is not a mismatch wins:
        // [MISMATCH, EDITION_REQUIRED] gives EDITION_REQUIRED, while [MISMATCH, MISMATCH] gives
        // CONDITION_MISMATCH.
        val conditionState = if (rule.conditions.isEmpty()) null
        else rule.conditions.map { condition ->
            when {
                condition.guestOs != null && condition.guestOs != SaveGuestOs.WINDOWS -> SaveLocationReason.CONDITION_MISMATCH
                condition.architectures.isNotEmpty() && requestedArchitecture == null -> SaveLocationReason.UNSUPPORTED_CONDITION
                condition.architectures.isNotEmpty() && requestedArchitecture !in condition.architectures -> SaveLocationReason.CONDITION_MISMATCH
                else -> matchStoreAndEdition(context, condition.stores, condition.editions)
            }
        }.let { states -> if (states.all { it != null }) states.firstNotNullOfOrNull { it.takeUnless { reason -> reason == SaveLocationReason.CONDITION_MISMATCH } }
            ?: SaveLocationReason.CONDITION_MISMATCH else null }
        val state = rootState ?: conditionState
        // A definite mismatch makes the rule NotApplicable. A missing store, edition or
        // architecture asks the player for that context instead.
        return when (state) {
            null -> null
            SaveLocationReason.CONDITION_MISMATCH -> SaveRuleResolution.NotApplicable(rule.ruleId, state)
            else -> SaveRuleResolution.NeedsConfirmation(rule.ruleId, state, "Store, edition, or guest architecture context is required before choosing save paths")
        }
    }

    /**
     * Empty sets mean the field is unconstrained. The store is checked before the edition, so a
     * store mismatch is reported even when the edition is also missing. A blank edition counts as
     * absent.
     */
    private fun matchStoreAndEdition(
        context: SavePathContext,
        stores: Set<SaveStore>,
        editions: Set<String>,
    ): SaveLocationReason? {
        if (stores.isNotEmpty()) {
            val store = context.store ?: return SaveLocationReason.STORE_REQUIRED
            if (store !in stores) return SaveLocationReason.CONDITION_MISMATCH
        }
        if (editions.isNotEmpty()) {
            val edition = context.edition
            if (edition.isNullOrBlank()) return SaveLocationReason.EDITION_REQUIRED
            if (edition !in editions) return SaveLocationReason.CONDITION_MISMATCH
        }
        return null
    }

    /**
     * Wraps a request-level failure that stops every rule from being evaluated.
     */
    private fun unavailable(reason: SaveLocationReason, detail: String) =
        SaveLocationResolution.Unavailable(reason, detail)
}
