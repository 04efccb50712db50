/*
 * Consistency levels for a capture group; a COMPLETE group cannot use UNCONFIRMED.
 */
package dev.obnofen.core.backup.save

enum class SaveCaptureConsistency {
    APPLICATION_QUIESCED, CRASH_CONSISTENT, UNCONFIRMED
}
