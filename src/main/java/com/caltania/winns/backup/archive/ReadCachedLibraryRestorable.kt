/*
 * Exposes a card's last-update time in epoch milliseconds through a reflective property getter, so
 * it can be passed wherever a property reference is expected.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.game.CloudArchiveCard
import kotlin.jvm.internal.PropertyReference1Impl

/** Property reference to CloudArchiveCard.updatedAtEpochMillis, used to order restorable cards. */
private object ReadCachedLibraryRestorable :
    PropertyReference1Impl(CloudArchiveCard::class.java, "updatedAtEpochMillis", "getUpdatedAtEpochMillis()J", 0) {
    /**
     * The receiver must be a non-null CloudArchiveCard, or the cast throws; the long result is
     * returned boxed as Any.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as CloudArchiveCard).updatedAtEpochMillis
    }
}
