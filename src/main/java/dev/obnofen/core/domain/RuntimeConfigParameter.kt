/*
 * Holds one editable runtime setting and checks it on construction: a non-negative group, a
 * non-blank key and label, one of three editors, and options that fit that editor.
 */
package dev.obnofen.core.domain

data class RuntimeConfigParameter(
    val group: Int,
    val key: String,
    val label: String,
    val value: String,
    val editor: RuntimeConfigEditor,
    val options: List<RuntimeConfigOption> = emptyList()
) {
    init {
        require(group >= 0)
        require(key.isNotBlank())
        require(label.isNotBlank())
        require(editor == RuntimeConfigEditor.CHOICE ||
            editor == RuntimeConfigEditor.TOGGLE ||
            editor == RuntimeConfigEditor.TEXT
        )
        if (editor == RuntimeConfigEditor.TEXT) {
            require(options.isEmpty())
        } else {
            // Choice and toggle editors need the current value among their options, so an empty
            // option list always fails here.
            require(options.any { it.value == value })
        }
    }
}
