/*
 * Retention classes; SaveSnapshot requires any class other than STANDARD to be locked.
 */
package dev.obnofen.data.saveclient

enum class SaveRetentionClass {
    STANDARD,
    LOCKED,
    LEGAL_HOLD,
}
