/*
 * Bundles the configuration entries for one target and rejects a blank label or two entries for
 * the same field, so entry lookup returns at most one match.
 */
package dev.obnofen.core.domain

data class RuntimeConfigSnapshot(
    val targetKind: RuntimeConfigTargetKind,
    val targetLabel: String,
    val entries: List<RuntimeConfigEntry>
) {
    init {
        require(targetLabel.isNotBlank())
        require(entries.map { it.field }.distinct().size == entries.size)
    }

    fun entry(field: RuntimeConfigField): RuntimeConfigEntry? = entries.firstOrNull { it.field == field }
}
