/*
 * Adapts the activity so that callers pass a block to run once archive transfer permissions have
 * been handled.
 */
package com.caltania.winns

class ArchiveTransferPermissionsRunner(
    private val activity: WinNsActivity,
) : (() -> Unit) -> Unit {
    override fun invoke(block: () -> Unit) {
        activity.runAfterArchiveTransferPermissions(block)
    }
}
