/*
 * Records one snapshot's verification outcome and rejects, at construction, any combination where
 * the state, verification level, check time and last-known-good flag disagree.
 */
package dev.obnofen.core.backup.save

import dev.obnofen.core.backup.SaveSnapshotId

data class SaveSnapshotHealth(
    val schemaVersion: Int = 1,
    val snapshotId: SaveSnapshotId,
    val state: SaveSnapshotHealthState,
    val verificationLevel: SaveVerificationLevel,
    val checkedAtEpochMillis: Long?,
    val lastKnownGood: Boolean,
    val detailCode: String? = null,
    val revision: Long = 0L,
) {
    init {
        require(schemaVersion == 1) { "Unsupported save health schema version" }
        require(checkedAtEpochMillis == null || checkedAtEpochMillis >= 0L) { "Save health timestamp cannot be negative" }
        require(detailCode == null || DETAIL_CODE_PATTERN.matches(detailCode)) { "Save health detail code is invalid" }
        require(revision >= 0L) { "Save health revision cannot be negative" }
        require(
            state != SaveSnapshotHealthState.UNVERIFIED ||
                verificationLevel == SaveVerificationLevel.DECLARED_ONLY && checkedAtEpochMillis == null,
        ) { "An unverified snapshot cannot claim verification evidence" }
        // Level comparison uses enum declaration order, so any level declared at or after
        // CONTENT_HASH_VERIFIED qualifies.
        require(
            state != SaveSnapshotHealthState.HEALTHY ||
                verificationLevel >= SaveVerificationLevel.CONTENT_HASH_VERIFIED && checkedAtEpochMillis != null,
        ) { "A healthy snapshot requires checked content-hash evidence" }
        // Combined with the HEALTHY rule, lastKnownGood also implies that checkedAtEpochMillis is
        // set.
        require(
            !lastKnownGood ||
                state == SaveSnapshotHealthState.HEALTHY && verificationLevel == SaveVerificationLevel.GAME_LOAD_CONFIRMED,
        ) { "Only a game-load-confirmed healthy snapshot can be last-known-good" }
    }

    companion object {
        /**
         * A lowercase letter or digit, then 2 to 127 lowercase letters, digits, dots, underscores
         * or hyphens: 3 to 128 characters in all.
         */
        private val DETAIL_CODE_PATTERN = Regex("[a-z0-9][a-z0-9._-]{2,127}")
    }
}
