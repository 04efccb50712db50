/*
 * Records per language whether support is listed and the evidence for interface, subtitles and
 * full audio, tagged with source, snapshot and parser version.
 */
package dev.obnofen.core.domain.catalog

data class GameLanguageCapability(
    private val languageCode: String,
    private val languageName: String,
    private val supportListed: Boolean,
    private val interfaceSupport: EvidenceState,
    private val subtitleSupport: EvidenceState,
    private val fullAudioSupport: EvidenceState,
    private val sourceType: String,
    private val sourceSnapshotId: String,
    private val parserVersion: Int,
)
