/*
 * Collects a diagnostic report and passes the text to the repository to save.
 */
package dev.obnofen.core.domain

class CollectDiagnosticReportUseCase(
    private val collector: DiagnosticReportCollector,
    private val repository: ArtifactRepository,
) { suspend operator fun invoke() = repository.saveDiagnosticReport(collector.collect()) }
