/*
 * Reports a failed container creation to the user with a long toast and clears the importing flag.
 */
package com.caltania.winns.ui

import android.widget.Toast

private class ContainerCreateFailedNotifier(
    private val context: android.content.Context,
    private val isImporting: androidx.compose.runtime.MutableState<Boolean>,
) {
    fun showFailure() {
        Toast.makeText(context, "创建容器失败，请检查存储空间", Toast.LENGTH_LONG).show()
        isImporting.value = false
    }
}
