/*
 * Saves and reads back a StoredReleaseState, whose load result may be null.
 */
package dev.obnofen.data.catalog

interface CatalogReleaseStore {
    fun loadReleaseState(): StoredReleaseState?
    fun saveReleaseState(state: StoredReleaseState)
}
