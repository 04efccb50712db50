/*
 * Resolves a runtime GAME target whose id starts with "shortcut:" into a canonical game identity,
 * using identity extras stored on the matching container shortcut. The lookup function returns
 * either the five stored fields or one of two sentinel instances, and resolve checks for those
 * sentinels by reference before it validates the fields. Checks run from "nothing recorded"
 * (Unbound) to "partly or inconsistently recorded" (Invalid). Only a fully consistent record
 * becomes Bound, together with the runtime game id.
 */
package com.caltania.winns.runtime

import android.content.Context
import com.caltania.container.ContainerManager
import dev.obnofen.core.domain.localLibraryGameIdentity
import dev.obnofen.core.domain.steamLibraryGameIdentity
import dev.obnofen.core.model.GameId

class CaltaniaShortcutCanonicalGameIdentityPort(
    private val lookup: (String) -> ExplicitShortcutIdentityFields?,
) : RuntimeCanonicalGameIdentityPort {
    constructor(context: Context) : this(
        lookup = { id ->
            val manager = ContainerManager(context.applicationContext)
            val shortcuts = manager.loadShortcuts(null)
                .filterNot { it.file.isDirectory }
                .filter { "shortcut:${it.container.id}:${it.file.name}" == id }
            when (shortcuts.size) {
                0 -> ExplicitShortcutIdentityFields.MISSING_SHORTCUT
                1 -> {
                    val shortcut = shortcuts.single()
                    // Every extra is read with an empty-string default, so resolve treats a
                    // missing key the same as a blank value.
                    ExplicitShortcutIdentityFields(
                        canonicalGameId = shortcut.getExtra("winnsCanonicalGameId", ""),
                        compatibilityGroup = shortcut.getExtra("winnsSaveCompatibilityGroup", ""),
                        provider = shortcut.getExtra("winnsGameIdentityProvider", ""),
                        externalId = shortcut.getExtra("winnsGameIdentityExternalId", ""),
                        runtimeGameId = shortcut.getExtra("winnsRuntimeGameId", ""),
                    )
                }
                else -> ExplicitShortcutIdentityFields.AMBIGUOUS_SHORTCUT
            }
        },
    )

    override fun resolve(target: RuntimeTarget): RuntimeCanonicalGameIdentityResolution {
        if (target.kind != RuntimeTargetKind.GAME || !target.id.startsWith("shortcut:")) {
            return RuntimeCanonicalGameIdentityResolution.Unbound
        }
        // A null result or any exception from the lookup is reported as Unavailable, not Unbound.
        val explicit = try {
            lookup(target.id) ?: return RuntimeCanonicalGameIdentityResolution.Unavailable
        } catch (_: Exception) {
            return RuntimeCanonicalGameIdentityResolution.Unavailable
        }
        // The sentinels are compared by reference (===), so a real shortcut whose fields happen to
        // equal a sentinel's is not taken for one.
        if (explicit === ExplicitShortcutIdentityFields.AMBIGUOUS_SHORTCUT) {
            return RuntimeCanonicalGameIdentityResolution.Unavailable
        }
        if (explicit === ExplicitShortcutIdentityFields.MISSING_SHORTCUT) {
            return RuntimeCanonicalGameIdentityResolution.Unbound
        }
        // With none of the four identity fields set, the shortcut carries no identity, and a
        // stored runtime game id on its own does not bind it.
        if (
            explicit.canonicalGameId.isBlank() &&
            explicit.compatibilityGroup.isBlank() &&
            explicit.provider.isBlank() &&
            explicit.externalId.isBlank()
        ) {
            return RuntimeCanonicalGameIdentityResolution.Unbound
        }
        // As soon as any identity field is present, both the canonical id and the compatibility
        // group are required.
        if (explicit.canonicalGameId.isBlank() || explicit.compatibilityGroup.isBlank()) {
            return RuntimeCanonicalGameIdentityResolution.Invalid
        }
        val canonicalGameId = try {
            GameId(explicit.canonicalGameId)
        } catch (_: IllegalArgumentException) {
            return RuntimeCanonicalGameIdentityResolution.Invalid
        }
        // Provider and external id must either both be set or both be blank, or the provider may
        // appear alone with a canonical id that carries that provider's prefix. For example,
        // provider local with canonical "winns.game.local.abc" derives external id "abc". Any
        // other combination yields null.
        val catalogIdentity = if (explicit.provider.isBlank() && explicit.externalId.isBlank()) {
            libraryIdentityFromCanonical(canonicalGameId)
        } else if (explicit.provider.isNotBlank() && explicit.externalId.isNotBlank()) {
            when {
                explicit.provider.equals("STEAM", true) ->
                    steamLibraryGameIdentity(explicit.externalId)
                explicit.provider.equals("LOCAL", true) ->
                    localLibraryGameIdentity(explicit.externalId)
                else -> return RuntimeCanonicalGameIdentityResolution.Invalid
            }
        } else if (explicit.provider.equals("LOCAL", true) && explicit.canonicalGameId.startsWith("winns.game.local.")) {
            localLibraryGameIdentity(explicit.canonicalGameId.removePrefix("winns.game.local."))
        } else if (explicit.provider.equals("STEAM", true) && explicit.canonicalGameId.startsWith("winns.game.steam.")) {
            steamLibraryGameIdentity(explicit.canonicalGameId.removePrefix("winns.game.steam."))
        } else {
            null
        }
        // A null catalog identity is accepted only when neither provider nor external id was
        // given. Otherwise, for example provider STEAM with a local-prefixed canonical, the record
        // is Invalid.
        if ((explicit.provider.isNotBlank() || explicit.externalId.isNotBlank()) && catalogIdentity == null) {
            return RuntimeCanonicalGameIdentityResolution.Invalid
        }
        // The identity rebuilt from provider and external id must reproduce the stored canonical
        // string exactly, so a pair that maps to a different canonical id is rejected.
        if (catalogIdentity != null && catalogIdentity.canonicalGameId.value != explicit.canonicalGameId) {
            return RuntimeCanonicalGameIdentityResolution.Invalid
        }
        // A blank stored runtime id falls back to the id derived from the target. A non-blank one
        // must pass isRuntimeTargetGameId and GameId construction.
        val runtimeGameId = if (explicit.runtimeGameId.isBlank()) {
            target.toGameId()
        } else {
            val explicitRuntimeGameId = explicit.runtimeGameId.takeIf(::isRuntimeTargetGameId)
                ?: return RuntimeCanonicalGameIdentityResolution.Invalid
            runCatching { GameId(explicitRuntimeGameId) }.getOrNull()
                ?: return RuntimeCanonicalGameIdentityResolution.Invalid
        }
        // If the identity or Bound constructors throw IllegalArgumentException, the result is
        // Invalid instead of an exception escaping resolve.
        return try {
            RuntimeCanonicalGameIdentityResolution.Bound(
                identity = RuntimeCanonicalGameIdentity(
                    gameId = canonicalGameId,
                    compatibilityGroup = explicit.compatibilityGroup,
                    catalogIdentity = catalogIdentity,
                ),
                runtimeGameId = runtimeGameId,
            )
        } catch (_: IllegalArgumentException) {
            RuntimeCanonicalGameIdentityResolution.Invalid
        }
    }
}
