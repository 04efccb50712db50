/*
 * Suspends and returns the available container options from the services for the current directory
 * picker.
 */
package dev.obnofen.feature.backup

suspend fun BackupViewModel.readAvailableContainersForCurrentDirectoryPicker(): List<CommunityContainerOptionUi> {
  return services.readAvailableContainers()
}
