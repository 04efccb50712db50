package com.caltania.winns.gamedetail

import androidx.compose.runtime.MutableState
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigSnapshot
import dev.obnofen.core.domain.catalog.CatalogGameEntry

// Getter and setter helpers that read and write the route's MutableState delegates.

private fun getCatalogEntry(catalogEntryDelegate: MutableState<CatalogGameEntry?>): CatalogGameEntry? {
    // Reading .value inside a composable subscribes that scope, so a later write to the same state
    // recomposes it. Reads made from callbacks or coroutines subscribe nothing.
    return catalogEntryDelegate.value
}
private fun setCatalogEntry(catalogEntryDelegate: MutableState<CatalogGameEntry?>, entry: CatalogGameEntry?) {
    // Only assignment to .value notifies readers. Every setter here writes the whole value, so
    // state never changes in place.
    catalogEntryDelegate.value = entry
}
private fun getConfig(configDelegate: MutableState<RuntimeConfigSnapshot?>): RuntimeConfigSnapshot? {
    return configDelegate.value
}
private fun setConfig(configDelegate: MutableState<RuntimeConfigSnapshot?>, snapshot: RuntimeConfigSnapshot?) {
    configDelegate.value = snapshot
}
private fun getConfigLoading(configLoadingDelegate: MutableState<Boolean>): Boolean {
    return configLoadingDelegate.value
}
private fun setConfigLoading(configLoadingDelegate: MutableState<Boolean>, value: Boolean) {
    configLoadingDelegate.value = value
}
private fun getConfigSaving(configSavingDelegate: MutableState<Boolean>): Boolean {
    return configSavingDelegate.value
}
private fun setConfigSaving(configSavingDelegate: MutableState<Boolean>, value: Boolean) {
    configSavingDelegate.value = value
}
private fun getOptionsVisible(optionsVisibleDelegate: MutableState<Boolean>): Boolean {
    return optionsVisibleDelegate.value
}
private fun setOptionsVisible(optionsVisibleDelegate: MutableState<Boolean>, value: Boolean) {
    optionsVisibleDelegate.value = value
}
private fun getSelectedField(selectedFieldDelegate: MutableState<RuntimeConfigField?>): RuntimeConfigField? {
    return selectedFieldDelegate.value
}
/**
 * Null is a value callers can store here, so readers must handle a null selection.
 */
private fun setSelectedField(selectedFieldDelegate: MutableState<RuntimeConfigField?>, field: RuntimeConfigField?) {
    selectedFieldDelegate.value = field
}
private fun getOperationMessage(operationMessageDelegate: MutableState<String?>): String? {
    return operationMessageDelegate.value
}
/**
 * The message and the error live in separate states. Setting one never clears the other, so a
 * caller that shows only one must reset the other itself.
 */
private fun setOperationMessage(operationMessageDelegate: MutableState<String?>, value: String?) {
    operationMessageDelegate.value = value
}
private fun getOperationError(operationErrorDelegate: MutableState<String?>): String? {
    return operationErrorDelegate.value
}
private fun setOperationError(operationErrorDelegate: MutableState<String?>, value: String?) {
    operationErrorDelegate.value = value
}
private fun getRuntimeOperationError(runtimeOperationErrorDelegate: MutableState<String?>): String? {
    return runtimeOperationErrorDelegate.value
}
/**
 * This is a third, independent error state. Clearing the operation error leaves it untouched, and
 * clearing it leaves the operation error untouched.
 */
private fun setRuntimeOperationError(runtimeOperationErrorDelegate: MutableState<String?>, value: String?) {
    runtimeOperationErrorDelegate.value = value
}
private fun getLaunchInFlight(launchInFlightDelegate: MutableState<Boolean>): Boolean {
    return launchInFlightDelegate.value
}
/**
 * Null is distinct from every Int, including 0. A caller asking whether a generation was recorded
 * must test for null, not for zero.
 */
private fun getLaunchDispatchedAtResumeGeneration(launchDispatchedAtResumeGenerationDelegate: MutableState<Int?>): Int? {
    return launchDispatchedAtResumeGenerationDelegate.value
}
private fun getSaveBindingLoading(saveBindingLoadingDelegate: MutableState<Boolean>): Boolean {
    return saveBindingLoadingDelegate.value
}
private fun getSaveBindingSaving(saveBindingSavingDelegate: MutableState<Boolean>): Boolean {
    return saveBindingSavingDelegate.value
}
private fun getSaveBindingDialogVisible(saveBindingDialogVisibleDelegate: MutableState<Boolean>): Boolean {
    return saveBindingDialogVisibleDelegate.value
}
private fun getSaveBindingCurrentCanonicalGameId(saveBindingCurrentCanonicalGameIdDelegate: MutableState<String?>): String? {
    return saveBindingCurrentCanonicalGameIdDelegate.value
}
private fun getSaveBindingCurrentTitle(saveBindingCurrentTitleDelegate: MutableState<String?>): String? {
    return saveBindingCurrentTitleDelegate.value
}
/**
 * The list may be empty and its elements may be null, so callers must handle both.
 */
private fun getSaveBindingOptions(saveBindingOptionsDelegate: MutableState<List<com.caltania.winns.runtime.NativeSaveBindingOption?>>): List<com.caltania.winns.runtime.NativeSaveBindingOption?> {
    return saveBindingOptionsDelegate.value
}
private fun getContainerBindingLoading(containerBindingLoadingDelegate: MutableState<Boolean>): Boolean {
    return containerBindingLoadingDelegate.value
}
private fun getContainerBindingSaving(containerBindingSavingDelegate: MutableState<Boolean>): Boolean {
    return containerBindingSavingDelegate.value
}
private fun getContainerBindingDialogVisible(containerBindingDialogVisibleDelegate: MutableState<Boolean>): Boolean {
    return containerBindingDialogVisibleDelegate.value
}
private fun getCurrentContainerLabel(currentContainerLabelDelegate: MutableState<String?>): String? {
    return currentContainerLabelDelegate.value
}
private fun getContainerBindingNotice(containerBindingNoticeDelegate: MutableState<String?>): String? {
    return containerBindingNoticeDelegate.value
}
private fun getContainerBindingOptions(containerBindingOptionsDelegate: MutableState<List<com.caltania.winns.runtime.NativeContainerBindingOption?>>): List<com.caltania.winns.runtime.NativeContainerBindingOption?> {
    return containerBindingOptionsDelegate.value
}
private fun getDeleteDialogVisible(deleteDialogVisibleDelegate: MutableState<Boolean>): Boolean {
    return deleteDialogVisibleDelegate.value
}
private fun getIsDeleting(isDeletingDelegate: MutableState<Boolean>): Boolean {
    return isDeletingDelegate.value
}
private fun setLaunchInFlight(launchInFlightDelegate: MutableState<Boolean>, value: Boolean) {
    launchInFlightDelegate.value = value
}
private fun setLaunchDispatchedAtResumeGeneration(launchDispatchedAtResumeGenerationDelegate: MutableState<Int?>, value: Int?) {
    launchDispatchedAtResumeGenerationDelegate.value = value
}
private fun setSaveBindingLoading(saveBindingLoadingDelegate: MutableState<Boolean>, value: Boolean) {
    saveBindingLoadingDelegate.value = value
}
private fun setSaveBindingSaving(saveBindingSavingDelegate: MutableState<Boolean>, value: Boolean) {
    saveBindingSavingDelegate.value = value
}
private fun setSaveBindingDialogVisible(saveBindingDialogVisibleDelegate: MutableState<Boolean>, value: Boolean) {
    saveBindingDialogVisibleDelegate.value = value
}
private fun setSaveBindingCurrentCanonicalGameId(saveBindingCurrentCanonicalGameIdDelegate: MutableState<String?>, value: String?) {
    saveBindingCurrentCanonicalGameIdDelegate.value = value
}
private fun setSaveBindingCurrentTitle(saveBindingCurrentTitleDelegate: MutableState<String?>, value: String?) {
    saveBindingCurrentTitleDelegate.value = value
}
/**
 * Hand over a new list. Suppose the held list is changed in place and then the same instance is
 * assigned again. Under Compose's default structural-equality policy it compares equal and
 * notifies no reader.
 */
private fun setSaveBindingOptions(saveBindingOptionsDelegate: MutableState<List<com.caltania.winns.runtime.NativeSaveBindingOption?>>, value: List<com.caltania.winns.runtime.NativeSaveBindingOption?>) {
    saveBindingOptionsDelegate.value = value
}
private fun setContainerBindingLoading(containerBindingLoadingDelegate: MutableState<Boolean>, value: Boolean) {
    containerBindingLoadingDelegate.value = value
}
private fun setContainerBindingSaving(containerBindingSavingDelegate: MutableState<Boolean>, value: Boolean) {
    containerBindingSavingDelegate.value = value
}
private fun setContainerBindingDialogVisible(containerBindingDialogVisibleDelegate: MutableState<Boolean>, value: Boolean) {
    containerBindingDialogVisibleDelegate.value = value
}
private fun setCurrentContainerLabel(currentContainerLabelDelegate: MutableState<String?>, value: String?) {
    currentContainerLabelDelegate.value = value
}
private fun setContainerBindingNotice(containerBindingNoticeDelegate: MutableState<String?>, value: String?) {
    containerBindingNoticeDelegate.value = value
}
/**
 * Same rule as the save-binding options: assign a fresh list, whose elements may be null, rather
 * than changing the held one in place.
 */
private fun setContainerBindingOptions(containerBindingOptionsDelegate: MutableState<List<com.caltania.winns.runtime.NativeContainerBindingOption?>>, value: List<com.caltania.winns.runtime.NativeContainerBindingOption?>) {
    containerBindingOptionsDelegate.value = value
}
private fun setDeleteDialogVisible(deleteDialogVisibleDelegate: MutableState<Boolean>, value: Boolean) {
    deleteDialogVisibleDelegate.value = value
}
private fun setIsDeleting(isDeletingDelegate: MutableState<Boolean>, value: Boolean) {
    isDeletingDelegate.value = value
}
