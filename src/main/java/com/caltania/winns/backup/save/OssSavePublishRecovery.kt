package com.caltania.winns.backup.save

/** Result of launch-time recovery of an interrupted publish. */
enum class OssSavePublishRecovery {
    /** No pending publish exists inside this installation. */
    CLEAN,

    /** An interrupted publish was recovered. */
    RECOVERED,

    /** Recovery could not proceed, e.g. another save operation holds the lease; launch must stop. */
    BLOCKED,
}
