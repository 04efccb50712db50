/*
 * Pairs an account scope with a file fingerprint, both held as plain strings.
 */
package dev.obnofen.core.domain

data class SupportDraftRecovery(val accountScope: String, val fileFingerprint: String)
