/*
 * Kinds of editor a runtime config entry uses, each checked by the entry's init block.
 */
package dev.obnofen.core.domain

enum class RuntimeConfigEditor {
    CHOICE,
    TEXT,
    TOGGLE,
    MULTI_CHOICE,
    STRUCTURED,
}
