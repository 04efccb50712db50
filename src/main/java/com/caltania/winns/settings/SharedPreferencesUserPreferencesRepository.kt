/*
 * Keeps product preferences and an onboarding flag in one private SharedPreferences file. Each
 * read rebuilds a whole ProductPreferences from separate keys, with a default for any missing key.
 * Updates run read, transform and persist under a mutex. observeProductPreferences sends a fresh
 * snapshot when collection starts and after each change in the file, dropping repeats. The
 * onboarding flag is mirrored in a StateFlow that is read from disk once, at construction.
 */
package com.caltania.winns.settings

import android.content.Context
import android.content.SharedPreferences

import dev.obnofen.core.domain.AppLanguagePreference
import dev.obnofen.core.domain.AppearancePreference
import dev.obnofen.core.domain.ConfirmButtonPreference
import dev.obnofen.core.domain.ProductPreferences
import dev.obnofen.core.domain.UserPreferencesRepository

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SharedPreferencesUserPreferencesRepository(
    context: Context,
) : UserPreferencesRepository {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )
    private val mutex = Mutex()
    /**
     * Later changes reach this flow only through setOnboardingCompleted; writes to the same key by
     * other code leave it stale.
     */
    private val onboarding = MutableStateFlow(preferences.getBoolean(KEY_ONBOARDING, false))

    fun observeOnboardingCompleted(): Flow<Boolean> = onboarding.asStateFlow()

    suspend fun setOnboardingCompleted(completed: Boolean) {
        // apply() updates the in-memory map at once and writes to disk in the background, so the
        // flow can change before the file does.
        preferences.edit().putBoolean(KEY_ONBOARDING, completed).apply()
        onboarding.value = completed
    }

    override fun observeProductPreferences(): Flow<ProductPreferences> = callbackFlow {
        // The listener fires for every key in the file, including the onboarding key. That sends a
        // snapshot equal to the last one, which distinctUntilChanged drops.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            trySend(loadProductPreferences())
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Sends the current values at once, so collectors do not wait for the first change.
        trySend(loadProductPreferences())
        awaitClose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }.distinctUntilChanged()

    override suspend fun updateProductPreferences(
        transform: (ProductPreferences) -> ProductPreferences,
    ): ProductPreferences = mutex.withLock {
        val updated = transform(loadProductPreferences())
        persist(updated)
        updated
    }

    /**
     * Dead zones are clamped only here, when read. A stored 50 reads as 35 and a stored -3 reads
     * as 0, while persist writes the value exactly as given.
     */
    private fun loadProductPreferences(): ProductPreferences = ProductPreferences(
        appearance = preferences.enumValue(KEY_APPEARANCE, AppearancePreference.SYSTEM),
        appLanguage = preferences.enumValue(KEY_LANGUAGE, AppLanguagePreference.SYSTEM),
        reduceMotion = preferences.getBoolean(KEY_REDUCE_MOTION, false),
        showActionHints = preferences.getBoolean(KEY_ACTION_HINTS, true),
        confirmButton = preferences.enumValue(KEY_CONFIRM_BUTTON, ConfirmButtonPreference.SOUTH),
        confirmBeforeLaunch = preferences.getBoolean(KEY_CONFIRM_LAUNCH, true),
        stickDeadZonePercent = preferences.getInt(KEY_STICK_DEAD_ZONE, 12).coerceIn(0, 35),
        triggerDeadZonePercent = preferences.getInt(KEY_TRIGGER_DEAD_ZONE, 5).coerceIn(0, 35),
        darkHomeBackground = preferences.getString("home_background_dark", "").orEmpty(),
        lightHomeBackground = preferences.getString("home_background_light", "").orEmpty(),
    )

    /**
     * All fields go into one editor, so they are saved together. The listener then fires once per
     * changed key, and every snapshot it builds is identical.
     */
    private fun persist(value: ProductPreferences) {
        preferences.edit()
            .putString(KEY_APPEARANCE, value.appearance.name)
            .putString(KEY_LANGUAGE, value.appLanguage.name)
            .putBoolean(KEY_REDUCE_MOTION, value.reduceMotion)
            .putBoolean(KEY_ACTION_HINTS, value.showActionHints)
            .putString(KEY_CONFIRM_BUTTON, value.confirmButton.name)
            .putBoolean(KEY_CONFIRM_LAUNCH, value.confirmBeforeLaunch)
            .putInt(KEY_STICK_DEAD_ZONE, value.stickDeadZonePercent)
            .putInt(KEY_TRIGGER_DEAD_ZONE, value.triggerDeadZonePercent)
            .putString("home_background_dark", value.darkHomeBackground)
            .putString("home_background_light", value.lightHomeBackground)
            .apply()
    }

    // Unknown or missing stored names fall back to the given default.
    private inline fun <reified T : Enum<T>> SharedPreferences.enumValue(
        key: String,
        fallback: T,
    ): T = getString(key, fallback.name)?.let { name ->
        enumValues<T>().firstOrNull { it.name == name }
    } ?: fallback

    /**
     * Renaming any of these keys leaves existing stored values unread, so that setting falls back
     * to its default.
     */
    private companion object {
        const val PREFERENCES_NAME = "winns-product-preferences"
        const val KEY_ONBOARDING = "onboarding_completed"
        const val KEY_APPEARANCE = "appearance"
        const val KEY_LANGUAGE = "language"
        const val KEY_REDUCE_MOTION = "reduce_motion"
        const val KEY_ACTION_HINTS = "show_action_hints"
        const val KEY_CONFIRM_BUTTON = "confirm_button"
        const val KEY_CONFIRM_LAUNCH = "confirm_before_launch"
        const val KEY_STICK_DEAD_ZONE = "stick_dead_zone_percent"
        const val KEY_TRIGGER_DEAD_ZONE = "trigger_dead_zone_percent"
    }
}
