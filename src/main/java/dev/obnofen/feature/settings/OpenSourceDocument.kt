/*
 * Pairs a label string resource and a usage string resource with an asset path.
 */
package dev.obnofen.feature.settings

import androidx.annotation.StringRes

internal data class OpenSourceDocument(
    @param:StringRes val labelRes: Int,
    @param:StringRes val usageRes: Int,
    val assetPath: String,
)
