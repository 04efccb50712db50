/*
 * Result of reading local profiles: either the loaded list or unavailable.
 */
package com.caltania.winns.backup.save

sealed interface LocalOssSaveProfilesRead {
    data class Loaded(val profiles: List<LocalOssSaveProfile>) : LocalOssSaveProfilesRead

    data object Unavailable : LocalOssSaveProfilesRead
}
