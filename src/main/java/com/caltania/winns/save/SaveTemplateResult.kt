/*
 * Expansion outcome: the path, the missing or unknown placeholder, or unsafe.
 */
package com.caltania.winns.save

sealed interface SaveTemplateResult {
    data class Expanded(val value: String) : SaveTemplateResult
    data class Missing(val placeholder: String) : SaveTemplateResult
    data class Unknown(val placeholder: String) : SaveTemplateResult
    data object Unsafe : SaveTemplateResult
}
