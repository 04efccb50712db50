/*
 * Defines, as a closed set, the actions of the support feature: opening history or a new draft,
 * showing details and attachments, building a draft with screenshots, diagnostics and consent,
 * reviewing, submitting, discarding, recovering and withdrawing. Variants without data are
 * singleton objects, while those needing an id, attachment, edits or receipt are data classes, so
 * their equality compares that payload.
 */
package dev.obnofen.feature.captures

import dev.obnofen.core.domain.SupportAttachment
import dev.obnofen.core.domain.SupportImageEdits
import dev.obnofen.core.domain.SupportReceipt

/**
 * Being sealed, a `when` over these actions can be exhaustive without an else branch, and adding a
 * variant makes such expressions fail to compile until they handle it.
 */
sealed interface SupportAction {
    data object History : SupportAction
    data object Create : SupportAction
    data class Detail(val id: String) : SupportAction
    data object CloseDetail : SupportAction
    data class RemoveAttachment(val id: String) : SupportAction
    data class PreviewAttachment(val attachment: SupportAttachment) : SupportAction
    data object CloseAttachment : SupportAction
    data object CloseDraft : SupportAction
    data object AddScreenshot : SupportAction
    data object AddDiagnostic : SupportAction
    data object RemoveRuntimeContext : SupportAction
    data object ToggleConsent : SupportAction
    data class SelectScreenshot(val id: String) : SupportAction
    data object CancelScreenshot : SupportAction
    data object ChooseScreenshot : SupportAction
    data class EditScreenshot(val edits: SupportImageEdits) : SupportAction
    data class Edit(
        val category: String,
        val description: String,
        val reproduction: String
    ) : SupportAction
    data object Review : SupportAction
    data object EditAgain : SupportAction
    data object Submit : SupportAction
    /**
     * Discard, recovery and withdrawal each have a separate cancel and confirm variant.
     */
    data object RequestDiscard : SupportAction
    data object CancelDiscard : SupportAction
    data object ConfirmDiscard : SupportAction
    data object RecoverDraft : SupportAction
    data object CancelRecovery : SupportAction
    data object ConfirmRecovery : SupportAction
    data class Withdraw(val receipt: SupportReceipt) : SupportAction
    data object CancelWithdrawal : SupportAction
    data object ConfirmWithdrawal : SupportAction
}
