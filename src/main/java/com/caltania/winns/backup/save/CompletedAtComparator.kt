/*
 * Orders terminal-record and descriptor pairs by the record's completion time, earliest first.
 */
package com.caltania.winns.backup.save

internal val CompletedAtComparator =
    compareBy<Pair<OssSaveOperationStore.TerminalRecord, OssSaveOperationDescriptor>> {
        it.first.completedAtEpochMillis
    }
