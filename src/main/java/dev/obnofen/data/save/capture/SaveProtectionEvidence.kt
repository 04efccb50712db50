/*
 * Binds a finished snapshot record to the subject digests of the plans that authorized it; the
 * digests are stored sorted by value, so plan order does not matter.
 */
package dev.obnofen.data.save.capture

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.save.SaveSnapshotRecord

internal class SaveProtectionEvidence(
    @Suppress("unused")
    private val snapshot: SaveSnapshotRecord,
    planSubjectDigests: Collection<Sha256Digest>,
) {
    @Suppress("unused")
    private val planSubjectDigests: List<Sha256Digest> =
        planSubjectDigests.sortedBy { it.value }.toList()

    /**
     * Empty or repeated subjects throw IllegalArgumentException, which the executor maps to
     * INTERNAL_VALIDATION.
     */
    init {
        require(
            this.planSubjectDigests.isNotEmpty() &&
                this.planSubjectDigests.distinct().size == this.planSubjectDigests.size,
        ) {
            "Save protection evidence requires unique authorized plan subjects"
        }
    }
}
