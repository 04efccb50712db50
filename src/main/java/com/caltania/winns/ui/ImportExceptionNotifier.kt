/*
 * Shows the exception's message in a long toast after an import error and clears the importing
 * flag.
 */
package com.caltania.winns.ui

import android.widget.Toast

private class ImportExceptionNotifier(
    private val context: android.content.Context,
    private val e: Exception,
    private val isImporting: androidx.compose.runtime.MutableState<Boolean>,
) {
    fun showException() {
        Toast.makeText(context, "导入异常: ${e.message}", Toast.LENGTH_LONG).show()
        isImporting.value = false
    }
}
