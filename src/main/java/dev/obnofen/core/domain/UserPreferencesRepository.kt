package dev.obnofen.core.domain

import kotlinx.coroutines.flow.Flow

interface UserPreferencesRepository {
    fun observeProductPreferences(): Flow<ProductPreferences>
    /**
     * Takes a transform of the current preferences rather than a replacement value, and returns
     * the preferences as stored.
     */
    suspend fun updateProductPreferences(transform: (ProductPreferences) -> ProductPreferences): ProductPreferences
}
