package dev.obnofen.core.domain

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** In-memory preferences store for screen tests; a write can be held open or made to fail. */
class FakeUserPreferencesRepository(initial: ProductPreferences = ProductPreferences()) : UserPreferencesRepository {
    val stored = MutableStateFlow(initial)
    var failure: Exception? = null
    var gate: CompletableDeferred<Unit>? = null

    override fun observeProductPreferences(): Flow<ProductPreferences> = stored

    override suspend fun updateProductPreferences(
        transform: (ProductPreferences) -> ProductPreferences,
    ): ProductPreferences {
        gate?.await()
        failure?.let { throw it }
        return transform(stored.value).also { stored.value = it }
    }
}
