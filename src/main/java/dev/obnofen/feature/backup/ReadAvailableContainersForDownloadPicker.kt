/*
 * Suspends to read the available container options from the services for the download picker.
 */
package dev.obnofen.feature.backup

suspend fun BackupViewModel.readAvailableContainersForDownloadPicker(): List<CommunityContainerOptionUi> {
  return services.readAvailableContainers()
}
