package dev.obnofen.core.designsystem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared, capture-free content lambdas of the handheld settings layout.
 */
internal object `ComposableSingletons$HandheldSettingsLayoutKt` {

    // Empty row content used as the default slot
    internal val emptyRow: @Composable RowScope.() -> Unit = {
    }
}
