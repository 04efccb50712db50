/*
 * Outcome of a pending-operation scan: the loaded descriptors, a fenced account scope, or an
 * unavailable store.
 */
package com.caltania.winns.backup.save

internal sealed interface OssSaveOperationScanResult {
    data class Loaded(val descriptors: List<OssSaveOperationDescriptor>) : OssSaveOperationScanResult

    data object Fenced : OssSaveOperationScanResult

    data object Unavailable : OssSaveOperationScanResult
}
