package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.game.CloudArchiveCard
import kotlin.jvm.internal.PropertyReference1Impl

/** Property reference to CloudArchiveCard.updatedAtEpochMillis, used to pick the latest card. */
private object ReadCachedLibraryLatest :
    PropertyReference1Impl(CloudArchiveCard::class.java, "updatedAtEpochMillis", "getUpdatedAtEpochMillis()J", 0) {
    override fun get(receiver: Any?): Any? {
        // A receiver that is not a CloudArchiveCard throws on the cast; the Long returns boxed.
        return (receiver as CloudArchiveCard).updatedAtEpochMillis
    }
}
