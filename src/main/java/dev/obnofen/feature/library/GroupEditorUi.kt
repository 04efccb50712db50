/*
 * Holds editor form state; the defaults give a blank name with no group id and no error.
 */
package dev.obnofen.feature.library

import dev.obnofen.core.model.GameGroupId

data class GroupEditorUi(
    val groupId: GameGroupId? = null,
    val name: String = "",
    val validationError: String? = null,
)
