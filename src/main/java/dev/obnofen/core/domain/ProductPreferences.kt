/*
 * User-facing app settings with defaults; construction rejects dead-zone percentages outside the
 * range 0 to 35.
 */
package dev.obnofen.core.domain

data class ProductPreferences(
    val appearance: AppearancePreference = AppearancePreference.SYSTEM,
    val appLanguage: AppLanguagePreference = AppLanguagePreference.SYSTEM,
    val reduceMotion: Boolean = false,
    val showActionHints: Boolean = true,
    val confirmButton: ConfirmButtonPreference = ConfirmButtonPreference.SOUTH,
    val confirmBeforeLaunch: Boolean = true,
    val stickDeadZonePercent: Int = 12,
    val triggerDeadZonePercent: Int = 5,
    val darkHomeBackground: String = "",
    val lightHomeBackground: String = "",
) {
    /**
     * Because the checks run in init, copy() with an out-of-range value also throws
     * IllegalArgumentException; e.g. a stick dead zone of 36 fails, while 35 passes.
     */
    init {
        require(stickDeadZonePercent in 0..35) {
            "Stick dead zone must be between 0 and 35 percent"
        }
        require(triggerDeadZonePercent in 0..35) {
            "Trigger dead zone must be between 0 and 35 percent"
        }
    }
}
