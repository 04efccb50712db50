/*
 * Returns the given producer's creation extras. When no producer was supplied, it falls back to
 * the activity's default view model creation extras, read on every call.
 */
package com.caltania.winns

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class WinNsCreationExtrasProvider6(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
