/*
 * Breaks ties in a terminal-record pair comparator by the operation id string.
 */
package com.caltania.winns.backup.save

internal fun Comparator<Pair<OssSaveOperationStore.TerminalRecord, OssSaveOperationDescriptor>>.thenByOperationId():
    Comparator<Pair<OssSaveOperationStore.TerminalRecord, OssSaveOperationDescriptor>> =
    thenBy { it.first.operationId.value }
