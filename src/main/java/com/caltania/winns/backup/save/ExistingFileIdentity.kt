package com.caltania.winns.backup.save

/**
 * What readStableIdentity found at a path: nothing, something unsafe to trust, or a regular file
 * with its size and digest.
 */
internal sealed interface ExistingFileIdentity {
    data object Missing : ExistingFileIdentity

    data object Unsafe : ExistingFileIdentity

    data class Found(val identity: OssSaveFileIdentity) : ExistingFileIdentity
}
