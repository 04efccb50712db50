package dev.obnofen.core.domain.catalog

/**
 * Holds the optional per-user and per-store facts that travel with a save-location request: store,
 * edition, store and Steam identifiers, OS user name and guest architecture. Every property
 * defaults to null, so SavePathContext() is an empty context. Equality and hashing cover all eight
 * properties, which makes the class a value type.
 */
class SavePathContext(
    val store: SaveStore? = null,
    val edition: String? = null,
    val storeUserId: String? = null,
    val storeGameId: String? = null,
    val steamId64: String? = null,
    val steamAccountId: String? = null,
    val osUserName: String? = null,
    val architecture: SaveGuestArchitecture? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SavePathContext) return false
        if (store != other.store) return false
        if (edition != other.edition) return false
        if (storeUserId != other.storeUserId) return false
        if (storeGameId != other.storeGameId) return false
        if (steamId64 != other.steamId64) return false
        if (steamAccountId != other.steamAccountId) return false
        if (osUserName != other.osUserName) return false
        if (architecture != other.architecture) return false
        return true
    }

    override fun hashCode(): Int {
        // Each step multiplies the running value by 31 and adds the next property's hash, using 0
        // for null; with all eight properties null, as in SavePathContext(), the result is 0.
        var result = store?.hashCode() ?: 0
        result = 31 * result + (edition?.hashCode() ?: 0)
        result = 31 * result + (storeUserId?.hashCode() ?: 0)
        result = 31 * result + (storeGameId?.hashCode() ?: 0)
        result = 31 * result + (steamId64?.hashCode() ?: 0)
        result = 31 * result + (steamAccountId?.hashCode() ?: 0)
        result = 31 * result + (osUserName?.hashCode() ?: 0)
        result = 31 * result + (architecture?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // The output includes every identifier in full, including the Steam and store user ids.
        return "SavePathContext(store=$store, edition=$edition, storeUserId=$storeUserId, " +
            "storeGameId=$storeGameId, steamId64=$steamId64, steamAccountId=$steamAccountId, " +
            "osUserName=$osUserName, architecture=$architecture)"
    }
}
