package com.caltania.winns.runtime

import dev.obnofen.core.model.GameId
import java.security.MessageDigest

/**
 * matches() must cover the whole string: exactly 32 lowercase hex digits, the form
 * runtimeTargetGameId produces.
 */
private val RUNTIME_TARGET_GAME_ID_PATTERN = Regex("target-[a-f0-9]{32}")

fun RuntimeTarget.toGameId(): GameId = runtimeTargetGameId(id)

/** Resolve only an already persisted id; this intentionally performs no path work. */
fun runtimeTargetGameId(targetId: String): GameId {
  // Shortcut ids keep only their trailing segment, lowercased, so mixed-case
  // saves of the same shortcut converge on one id.
  val identityTargetId = targetId
    .takeIf { it.startsWith("shortcut:") }
    ?.let { "shortcut:${it.substringAfterLast(':').lowercase()}" }
    ?: targetId

  // The first 16 bytes of the SHA-256 digest form a 32-character hex suffix;
  // the digest is an opaque routing key, not a security boundary.
  val digest = MessageDigest.getInstance("SHA-256")
    .digest(identityTargetId.toByteArray(Charsets.UTF_8))
  // Masking with 0xff turns a signed byte such as -1 into 255, printed "ff"; padStart makes 10
  // print "0a".
  val suffix = digest.take(16).joinToString("") { byte -> Integer.toString(byte.toInt() and 0xff, 16).padStart(2, '0') }
  return GameId("target-$suffix")
}

/**
 * Matches runtime-only target ids: the `target-` digest form produced by
 * [runtimeTargetGameId] and ids with the `winns.game.local.` prefix.
 */
fun isRuntimeTargetGameId(value: String): Boolean =
  RUNTIME_TARGET_GAME_ID_PATTERN.matches(value) || value.startsWith("winns.game.local.")
