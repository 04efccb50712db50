/*
 * Lists the states a rule's scan outcome can report.
 */
package dev.obnofen.data.save.scan

enum class SaveRuleScanState {
    READY,
    CAPTURED,
    EMPTY,
    MISSING,
    UNKNOWN,
    UNSUPPORTED,
    FAILED,
}
