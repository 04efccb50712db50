/*
 * Holds one runtime config setting and throws IllegalArgumentException at construction when its
 * parts disagree with the editor kind. Choice and toggle need the value among the options, text
 * and structured allow no options, and structured needs parameters.
 */
package dev.obnofen.core.domain

data class RuntimeConfigEntry(
    val field: RuntimeConfigField,
    val value: String,
    val label: String,
    val source: RuntimeConfigSource,
    val editor: RuntimeConfigEditor,
    val options: List<RuntimeConfigOption>,
    val selectedValues: Set<String>,
    val parameters: List<RuntimeConfigParameter>,
) {
    init {
        require(label.isNotBlank())
        when (editor) {
            RuntimeConfigEditor.CHOICE, RuntimeConfigEditor.TOGGLE -> {
                require(options.any { it.value == value })
            }
            RuntimeConfigEditor.TEXT -> require(options.isEmpty())
            // An empty selection always passes.
            RuntimeConfigEditor.MULTI_CHOICE -> require(selectedValues.all { selected -> options.any { it.value == selected } })
            RuntimeConfigEditor.STRUCTURED -> {
                require(options.isEmpty())
                require(parameters.isNotEmpty())
            }
        }
    }
}
