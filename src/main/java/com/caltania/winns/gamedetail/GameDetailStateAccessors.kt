/*
 * Reads and writes single Compose MutableState holders that the caller creates and passes in, one
 * holder per call, so the file keeps no state of its own and each function touches only the holder
 * it is given. A read through a getter inside composition or a snapshot observer subscribes that
 * reader, and a later write through the matching setter invalidates it. Related flags, such as
 * loading and saving for config or for each binding dialog, live in separate holders, so nothing
 * here keeps them consistent; the caller decides the order in which they change.
 */
package com.caltania.winns.gamedetail

import androidx.compose.runtime.MutableState
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigSnapshot
import dev.obnofen.core.domain.catalog.CatalogGameEntry

// Getter and setter helpers that read and write the route's MutableState delegates.

internal fun getCatalogEntry(catalogEntryDelegate: MutableState<CatalogGameEntry?>): CatalogGameEntry? {
    // Returns whatever entry was last stored, including null; there is no fallback or lookup, so
    // null only means nothing was written or null was written.
    return catalogEntryDelegate.value
}
internal fun setCatalogEntry(catalogEntryDelegate: MutableState<CatalogGameEntry?>, entry: CatalogGameEntry?) {
    // Overwrites the holder with no check, so passing null clears the entry for every reader of
    // this holder.
    catalogEntryDelegate.value = entry
}
internal fun getConfig(configDelegate: MutableState<RuntimeConfigSnapshot?>): RuntimeConfigSnapshot? {
    return configDelegate.value
}
internal fun setConfig(configDelegate: MutableState<RuntimeConfigSnapshot?>, snapshot: RuntimeConfigSnapshot?) {
    // The snapshot is stored by reference exactly as passed; a null snapshot and the config
    // loading flag sit in different holders, so one cannot be inferred from the other here.
    configDelegate.value = snapshot
}
internal fun getConfigLoading(configLoadingDelegate: MutableState<Boolean>): Boolean {
    return configLoadingDelegate.value
}
internal fun setConfigLoading(configLoadingDelegate: MutableState<Boolean>, value: Boolean) {
    // Setting true does not clear the stored snapshot or any error text; those change only through
    // their own setters.
    configLoadingDelegate.value = value
}
internal fun getConfigSaving(configSavingDelegate: MutableState<Boolean>): Boolean {
    return configSavingDelegate.value
}
internal fun setConfigSaving(configSavingDelegate: MutableState<Boolean>, value: Boolean) {
    configSavingDelegate.value = value
}
internal fun getOptionsVisible(optionsVisibleDelegate: MutableState<Boolean>): Boolean {
    return optionsVisibleDelegate.value
}
internal fun setOptionsVisible(optionsVisibleDelegate: MutableState<Boolean>, value: Boolean) {
    optionsVisibleDelegate.value = value
}
internal fun getSelectedField(selectedFieldDelegate: MutableState<RuntimeConfigField?>): RuntimeConfigField? {
    return selectedFieldDelegate.value
}
internal fun setSelectedField(selectedFieldDelegate: MutableState<RuntimeConfigField?>, field: RuntimeConfigField?) {
    // Null is accepted and stored like any other value, with no check that the field belongs to
    // the current snapshot.
    selectedFieldDelegate.value = field
}
internal fun getOperationMessage(operationMessageDelegate: MutableState<String?>): String? {
    return operationMessageDelegate.value
}
internal fun setOperationMessage(operationMessageDelegate: MutableState<String?>, value: String?) {
    // Message and error are separate holders, so writing a message leaves a stale error in place
    // until setOperationError is called with null.
    operationMessageDelegate.value = value
}
internal fun getOperationError(operationErrorDelegate: MutableState<String?>): String? {
    return operationErrorDelegate.value
}
internal fun setOperationError(operationErrorDelegate: MutableState<String?>, value: String?) {
    operationErrorDelegate.value = value
}
internal fun getRuntimeOperationError(runtimeOperationErrorDelegate: MutableState<String?>): String? {
    return runtimeOperationErrorDelegate.value
}
internal fun setRuntimeOperationError(runtimeOperationErrorDelegate: MutableState<String?>, value: String?) {
    // Independent of the operation error holder; a write here is never seen through
    // getOperationError, and the reverse.
    runtimeOperationErrorDelegate.value = value
}
internal fun getLaunchInFlight(launchInFlightDelegate: MutableState<Boolean>): Boolean {
    return launchInFlightDelegate.value
}
/**
 * Returns the nullable Int unchanged, whether null, zero or negative, so any comparison against a
 * current generation happens in the caller.
 */
internal fun getLaunchDispatchedAtResumeGeneration(launchDispatchedAtResumeGenerationDelegate: MutableState<Int?>): Int? {
    return launchDispatchedAtResumeGenerationDelegate.value
}
internal fun getSaveBindingLoading(saveBindingLoadingDelegate: MutableState<Boolean>): Boolean {
    return saveBindingLoadingDelegate.value
}
internal fun getSaveBindingSaving(saveBindingSavingDelegate: MutableState<Boolean>): Boolean {
    return saveBindingSavingDelegate.value
}
internal fun getSaveBindingDialogVisible(saveBindingDialogVisibleDelegate: MutableState<Boolean>): Boolean {
    return saveBindingDialogVisibleDelegate.value
}
internal fun getSaveBindingCurrentCanonicalGameId(saveBindingCurrentCanonicalGameIdDelegate: MutableState<String?>): String? {
    return saveBindingCurrentCanonicalGameIdDelegate.value
}
internal fun getSaveBindingCurrentTitle(saveBindingCurrentTitleDelegate: MutableState<String?>): String? {
    return saveBindingCurrentTitleDelegate.value
}
/**
 * Returns the list reference held in the state; its element type is nullable, so consumers must
 * handle null entries.
 */
internal fun getSaveBindingOptions(saveBindingOptionsDelegate: MutableState<List<dev.obnofen.feature.gamedetail.SaveProfileBindingOptionUi?>>): List<dev.obnofen.feature.gamedetail.SaveProfileBindingOptionUi?> {
    return saveBindingOptionsDelegate.value
}
internal fun getContainerBindingLoading(containerBindingLoadingDelegate: MutableState<Boolean>): Boolean {
    return containerBindingLoadingDelegate.value
}
internal fun getContainerBindingSaving(containerBindingSavingDelegate: MutableState<Boolean>): Boolean {
    return containerBindingSavingDelegate.value
}
internal fun getContainerBindingDialogVisible(containerBindingDialogVisibleDelegate: MutableState<Boolean>): Boolean {
    return containerBindingDialogVisibleDelegate.value
}
internal fun getCurrentContainerLabel(currentContainerLabelDelegate: MutableState<String?>): String? {
    return currentContainerLabelDelegate.value
}
internal fun getContainerBindingNotice(containerBindingNoticeDelegate: MutableState<String?>): String? {
    return containerBindingNoticeDelegate.value
}
internal fun getContainerBindingOptions(containerBindingOptionsDelegate: MutableState<List<dev.obnofen.feature.gamedetail.GameContainerBindingOptionUi?>>): List<dev.obnofen.feature.gamedetail.GameContainerBindingOptionUi?> {
    return containerBindingOptionsDelegate.value
}
internal fun getDeleteDialogVisible(deleteDialogVisibleDelegate: MutableState<Boolean>): Boolean {
    return deleteDialogVisibleDelegate.value
}
internal fun getIsDeleting(isDeletingDelegate: MutableState<Boolean>): Boolean {
    return isDeletingDelegate.value
}
/**
 * Independent of the dispatched-generation holder: changing this flag leaves the stored generation
 * as it was.
 */
internal fun setLaunchInFlight(launchInFlightDelegate: MutableState<Boolean>, value: Boolean) {
    launchInFlightDelegate.value = value
}
/**
 * Accepts null to clear the stored generation; there is no range check, so any Int is stored as
 * given.
 */
internal fun setLaunchDispatchedAtResumeGeneration(launchDispatchedAtResumeGenerationDelegate: MutableState<Int?>, value: Int?) {
    launchDispatchedAtResumeGenerationDelegate.value = value
}
internal fun setSaveBindingLoading(saveBindingLoadingDelegate: MutableState<Boolean>, value: Boolean) {
    saveBindingLoadingDelegate.value = value
}
internal fun setSaveBindingSaving(saveBindingSavingDelegate: MutableState<Boolean>, value: Boolean) {
    saveBindingSavingDelegate.value = value
}
internal fun setSaveBindingDialogVisible(saveBindingDialogVisibleDelegate: MutableState<Boolean>, value: Boolean) {
    saveBindingDialogVisibleDelegate.value = value
}
internal fun setSaveBindingCurrentCanonicalGameId(saveBindingCurrentCanonicalGameIdDelegate: MutableState<String?>, value: String?) {
    saveBindingCurrentCanonicalGameIdDelegate.value = value
}
internal fun setSaveBindingCurrentTitle(saveBindingCurrentTitleDelegate: MutableState<String?>, value: String?) {
    saveBindingCurrentTitleDelegate.value = value
}
/**
 * Assigns a new list reference; MutableState notices only assignments to value, so changing items
 * inside the list already stored would not notify readers, and an updated list has to be passed
 * here.
 */
internal fun setSaveBindingOptions(saveBindingOptionsDelegate: MutableState<List<dev.obnofen.feature.gamedetail.SaveProfileBindingOptionUi?>>, value: List<dev.obnofen.feature.gamedetail.SaveProfileBindingOptionUi?>) {
    saveBindingOptionsDelegate.value = value
}
internal fun setContainerBindingLoading(containerBindingLoadingDelegate: MutableState<Boolean>, value: Boolean) {
    containerBindingLoadingDelegate.value = value
}
internal fun setContainerBindingSaving(containerBindingSavingDelegate: MutableState<Boolean>, value: Boolean) {
    containerBindingSavingDelegate.value = value
}
internal fun setContainerBindingDialogVisible(containerBindingDialogVisibleDelegate: MutableState<Boolean>, value: Boolean) {
    containerBindingDialogVisibleDelegate.value = value
}
internal fun setCurrentContainerLabel(currentContainerLabelDelegate: MutableState<String?>, value: String?) {
    currentContainerLabelDelegate.value = value
}
internal fun setContainerBindingNotice(containerBindingNoticeDelegate: MutableState<String?>, value: String?) {
    containerBindingNoticeDelegate.value = value
}
/**
 * Same rule as the save-binding options: readers are notified only when a list is assigned here,
 * and null elements are allowed.
 */
internal fun setContainerBindingOptions(containerBindingOptionsDelegate: MutableState<List<dev.obnofen.feature.gamedetail.GameContainerBindingOptionUi?>>, value: List<dev.obnofen.feature.gamedetail.GameContainerBindingOptionUi?>) {
    containerBindingOptionsDelegate.value = value
}
internal fun setDeleteDialogVisible(deleteDialogVisibleDelegate: MutableState<Boolean>, value: Boolean) {
    // Hiding the dialog does not reset the deleting flag, which changes only through
    // setIsDeleting.
    deleteDialogVisibleDelegate.value = value
}
internal fun setIsDeleting(isDeletingDelegate: MutableState<Boolean>, value: Boolean) {
    // Plain write with no guard, so setting true while already true simply stores true again.
    isDeletingDelegate.value = value
}
