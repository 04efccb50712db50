/*
 * Records where a save rule came from, keeping its unparsed fields.
 */
package dev.obnofen.core.domain.catalog

data class SaveRuleSource(
    val provider: String,
    val url: String?,
    val revision: String?,
    val license: String?,
    val rawFields: Map<String, Any?>,
)
