/*
 * Profile inspection result: a non-negative count of fully resolved profiles, or unavailable.
 */
package com.caltania.winns.backup.save

sealed interface OssSaveProfileInspection {
    data class Completed(
        val fullyResolvedProfileCount: Int,
    ) : OssSaveProfileInspection {
        init {
            require(fullyResolvedProfileCount >= 0)
        }
    }

    data object Unavailable : OssSaveProfileInspection
}
