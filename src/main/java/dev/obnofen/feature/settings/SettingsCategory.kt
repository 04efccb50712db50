/*
 * Lists the settings categories in declaration order, from appearance to about, each carrying the
 * string resource for its label; ordinals follow this order.
 */
package dev.obnofen.feature.settings

import androidx.annotation.StringRes

enum class SettingsCategory(@param:StringRes val labelRes: Int) {
    APPEARANCE(R.string.settings_category_appearance),
    GAME_DEFAULTS(R.string.settings_category_game_defaults),
    CONTROLLERS(R.string.settings_category_controllers),
    RUNTIME(R.string.settings_category_runtime),
    STORAGE(R.string.settings_category_storage),
    PRIVACY(R.string.settings_category_privacy),
    ACCESSIBILITY(R.string.settings_category_accessibility),
    ABOUT(R.string.settings_category_about),
}
