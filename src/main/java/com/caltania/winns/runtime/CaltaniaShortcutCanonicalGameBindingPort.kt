/*
 * Records a canonical game identity in the extra-data fields of one Caltania .desktop shortcut and
 * can later undo that write. bind checks the target id, resolves it to exactly one shortcut file
 * through the lookup function, and writes the identity fields through updateFields, returning a
 * receipt that holds the values it replaced. rollback finds the same file and restores those
 * values only while the file still carries the bound identity. Both run under the shared companion
 * lock, and lookup failures become a Rejected result or false instead of an exception.
 */
package com.caltania.winns.runtime

import android.content.Context
import com.caltania.container.ContainerManager
import java.nio.file.Path

/**
 * trustedRoot is handed to AtomicShortcutExtraDataFile on every update, and lookup turns a target
 * id into the outcome of finding its shortcut file.
 */
class CaltaniaShortcutCanonicalGameBindingPort private constructor(
    private val trustedRoot: Path,
    private val lookup: (String) -> ShortcutBindingFileLookup,
) : RuntimeCanonicalGameBindingPort {

    /**
     * Shortcuts are reloaded on every lookup and matched on an id built the same way
     * validShortcutTargetId parses it, so container 3 with file Game.desktop matches
     * "shortcut:3:Game.desktop"; directories are skipped.
     */
    constructor(context: Context) : this(
        trustedRoot = context.applicationContext.filesDir.toPath(),
        lookup = { targetId ->
            val applicationContext = context.applicationContext
            val matches = ContainerManager(applicationContext).loadShortcuts(null)
                .filterNot { it.file.isDirectory }
                .filter { shortcut -> "shortcut:${shortcut.container.id}:${shortcut.file.name}" == targetId }
            when (matches.size) {
                // Two or more matches give Ambiguous rather than picking one, so a write never
                // lands on an uncertain file.
                0 -> ShortcutBindingFileLookup.Missing
                1 -> ShortcutBindingFileLookup.Found(matches.single().file.toPath())
                else -> ShortcutBindingFileLookup.Ambiguous
            }
        },
    )

    override fun bind(
        target: RuntimeTarget,
        identity: RuntimeCanonicalGameIdentity,
    ): RuntimeCanonicalGameBindingResult = synchronized(WRITE_LOCK) {
        // Only GAME targets whose id passes the format check reach the file lookup.
        if (target.kind != RuntimeTargetKind.GAME || !validShortcutTargetId(target.id)) {
            return@synchronized RuntimeCanonicalGameBindingResult.Rejected("只能绑定明确的 Caltania 游戏快捷方式")
        }
        when (val lookup = safeLookup(target.id)) {
            is ShortcutBindingFileLookup.Found -> {
                // With no expectation, bind overwrites any existing binding; provider and
                // externalId are null when the identity has no catalog part, and the runtime game
                // id is only seeded when the file lacks one.
                when (val update = updateFields(
                    path = lookup.path,
                    expectedCurrent = null,
                    canonicalGameId = identity.gameId.value,
                    compatibilityGroup = identity.compatibilityGroup,
                    provider = identity.catalogIdentity?.provider?.name,
                    externalId = identity.catalogIdentity?.externalId,
                    runtimeGameIdIfAbsent = target.toGameId().value,
                )) {
                    is ShortcutBindingUpdate.Completed -> RuntimeCanonicalGameBindingResult.Bound(
                        identity,
                        RuntimeCanonicalGameBindingRollbackReceipt(
                            targetId = target.id,
                            boundIdentity = identity,
                            previousCanonicalGameId = update.previous[EXTRA_CANONICAL_GAME_ID],
                            previousCompatibilityGroup = update.previous[EXTRA_COMPATIBILITY_GROUP],
                            previousProvider = update.previous[EXTRA_IDENTITY_PROVIDER],
                            previousExternalId = update.previous[EXTRA_IDENTITY_EXTERNAL_ID],
                        ),
                    )
                    is ShortcutBindingUpdate.Rejected ->
                        RuntimeCanonicalGameBindingResult.Rejected(update.reason)
                }
            }
            // Missing is reported separately so the message can point to a stale game library.
            ShortcutBindingFileLookup.Missing ->
                RuntimeCanonicalGameBindingResult.Rejected("所选快捷方式已不存在，请刷新游戏库")
            ShortcutBindingFileLookup.Ambiguous,
            ShortcutBindingFileLookup.Unavailable,
            -> RuntimeCanonicalGameBindingResult.Rejected("无法唯一确认所选快捷方式")
        }
    }

    override fun rollback(receipt: RuntimeCanonicalGameBindingRollbackReceipt): Boolean =
        synchronized(WRITE_LOCK) {
            // A rollback that cannot find exactly one file reports false and writes nothing.
            val lookup = safeLookup(receipt.targetId) as? ShortcutBindingFileLookup.Found
                ?: return@synchronized false
            // The receipt's bound identity is the expectation: a null expected value requires the
            // key to be absent, so if another bind changed the fields since, the callback returns
            // null and rollback does not count as completed.
            updateFields(
                path = lookup.path,
                expectedCurrent = mapOf(
                    EXTRA_CANONICAL_GAME_ID to receipt.boundIdentity.gameId.value,
                    EXTRA_COMPATIBILITY_GROUP to receipt.boundIdentity.compatibilityGroup,
                    EXTRA_IDENTITY_PROVIDER to receipt.boundIdentity.catalogIdentity?.provider?.name,
                    EXTRA_IDENTITY_EXTERNAL_ID to receipt.boundIdentity.catalogIdentity?.externalId,
                ),
                canonicalGameId = receipt.previousCanonicalGameId,
                compatibilityGroup = receipt.previousCompatibilityGroup,
                provider = receipt.previousProvider,
                externalId = receipt.previousExternalId,
                runtimeGameIdIfAbsent = null,
            ) is ShortcutBindingUpdate.Completed
        }

    /**
     * Any Exception from the lookup, such as a failure loading shortcuts, becomes Unavailable,
     * which bind rejects as not uniquely resolvable.
     */
    private fun safeLookup(targetId: String): ShortcutBindingFileLookup = try {
        lookup(targetId)
    } catch (e: Exception) {
        ShortcutBindingFileLookup.Unavailable
    }

    /**
     * Returns Completed with the field values from before the write, which bind copies into the
     * rollback receipt.
     */
    private fun updateFields(
        path: Path,
        expectedCurrent: Map<String, String?>?,
        canonicalGameId: String?,
        compatibilityGroup: String?,
        provider: String?,
        externalId: String?,
        runtimeGameIdIfAbsent: String?,
    ): ShortcutBindingUpdate = when (val result = AtomicShortcutExtraDataFile(trustedRoot).update(path) { fields ->
        if (
            expectedCurrent != null &&
            expectedCurrent.any { (key, expected) -> if (expected == null) key in fields else fields[key] != expected }
        ) {
            // Returning null from the callback gives up the write when the file no longer holds
            // the expected binding.
            return@update null
        }
        // Every write sets all five keys; the runtime game id keeps its existing value and falls
        // back to runtimeGameIdIfAbsent only when none is stored.
        mapOf(
            EXTRA_CANONICAL_GAME_ID to canonicalGameId,
            EXTRA_COMPATIBILITY_GROUP to compatibilityGroup,
            EXTRA_IDENTITY_PROVIDER to provider,
            EXTRA_IDENTITY_EXTERNAL_ID to externalId,
            EXTRA_RUNTIME_GAME_ID to (fields[EXTRA_RUNTIME_GAME_ID] ?: runtimeGameIdIfAbsent),
        )
    }) {
        is ShortcutExtraDataUpdate.Completed -> ShortcutBindingUpdate.Completed(result.previous)
        is ShortcutExtraDataUpdate.Unchanged -> {
            // The expectation is checked again against the fields Unchanged reports, so a mismatch
            // becomes Rejected while a match counts as Completed with those fields as the previous
            // values.
            val expectationMismatch = expectedCurrent != null && expectedCurrent.any { (key, expected) ->
                if (expected == null) key in result.fields else result.fields[key] != expected
            }
            if (expectationMismatch) {
                ShortcutBindingUpdate.Rejected("快捷方式绑定已被其他操作更改")
            } else {
                ShortcutBindingUpdate.Completed(result.fields)
            }
        }
        is ShortcutExtraDataUpdate.Rejected -> ShortcutBindingUpdate.Rejected(result.reason)
    }

    /**
     * For example, "shortcut:12:My Game.desktop" passes, while a zero or non-numeric container id,
     * a slash or backslash in the name, or a bare ".desktop" name fails.
     */
    private fun validShortcutTargetId(value: String): Boolean {
        if (!value.startsWith("shortcut:")) return false
        val payload = value.removePrefix("shortcut:")
        val separator = payload.indexOf(':')
        // The separator is the first colon, so a position of zero means an empty container id and
        // the last index means an empty file name; later colons stay in the file name.
        if (separator <= 0 || separator == payload.lastIndex) return false
        val containerId = payload.substring(0, separator).toIntOrNull() ?: return false
        val fileName = payload.substring(separator + 1)
        return containerId > 0 &&
            fileName.endsWith(".desktop") &&
            '/' !in fileName &&
            '\\' !in fileName &&
            fileName != ".desktop"
    }

    /**
     * Only Found carries a path; each other outcome leads bind to reject and rollback to return
     * false.
     */
    private sealed interface ShortcutBindingFileLookup {
        data class Found(val path: Path) : ShortcutBindingFileLookup
        data object Missing : ShortcutBindingFileLookup
        data object Ambiguous : ShortcutBindingFileLookup
        data object Unavailable : ShortcutBindingFileLookup
    }

    /**
     * Completed.previous may map a key to null, which the receipt keeps as a field that was not
     * set.
     */
    private sealed interface ShortcutBindingUpdate {
        data class Completed(val previous: Map<String, String?>) : ShortcutBindingUpdate
        data class Rejected(val reason: String) : ShortcutBindingUpdate
    }

    private companion object {
        /**
         * These keys name the fields stored in shortcut files, and the rollback expectation
         * compares fields by these names.
         */
        const val EXTRA_RUNTIME_GAME_ID = "winnsRuntimeGameId"
        const val EXTRA_CANONICAL_GAME_ID = "winnsCanonicalGameId"
        const val EXTRA_COMPATIBILITY_GROUP = "winnsSaveCompatibilityGroup"
        const val EXTRA_IDENTITY_PROVIDER = "winnsGameIdentityProvider"
        const val EXTRA_IDENTITY_EXTERNAL_ID = "winnsGameIdentityExternalId"

        /** Serializes binding and rollback writes across all instances. */
        val WRITE_LOCK = Any()
    }
}
