/*
 * Suspends to fetch the container options from the view model's services for pending install
 * prompts.
 */
package dev.obnofen.feature.backup

suspend fun BackupViewModel.readAvailableContainersForCheckPendingInstallPrompts(): List<CommunityContainerOptionUi> {
  return services.readAvailableContainers()
}
