/*
 * Wraps an operation id string. Any value failing OPERATION_ID_PATTERN throws.
 */
package com.caltania.winns.backup.save

@JvmInline
internal value class OssSaveOperationId(val value: String) {
    init {
        require(value.matches(OPERATION_ID_PATTERN))
    }
}
