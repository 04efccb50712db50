/*
 * Inspection result whose Eligible values are recorded at authorization and must match again at
 * release.
 */
package com.caltania.winns.backup.archive

import java.nio.file.Path

sealed interface GameArchiveMoveInspection {
    data class Eligible(
        val root: Path,
        val rootIdentity: String,
        val saveProof: String,
    ) : GameArchiveMoveInspection

    data class Ineligible(val reason: String) : GameArchiveMoveInspection
}
