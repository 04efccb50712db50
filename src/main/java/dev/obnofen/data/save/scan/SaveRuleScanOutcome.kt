/*
 * Holds one rule's scan result and rejects, at construction, negative totals or a state and
 * failure that disagree.
 */
package dev.obnofen.data.save.scan

data class SaveRuleScanOutcome(
    val ruleId: String,
    val state: SaveRuleScanState,
    private val matchedFileCount: Int = 0,
    private val matchedBytes: Long = 0L,
    val failure: SaveScanFailure? = null,
) {
    init {
        require(matchedFileCount >= 0 && matchedBytes >= 0L) {
            "Save scan totals cannot be negative"
        }
        // FAILED, UNSUPPORTED and UNKNOWN require a failure; READY, CAPTURED, EMPTY and MISSING
        // require none.
        require((state == SaveRuleScanState.FAILED || state == SaveRuleScanState.UNSUPPORTED ||
            state == SaveRuleScanState.UNKNOWN) ==
            (failure != null)
        ) { "Save scan failure evidence does not match its state" }
    }
}
