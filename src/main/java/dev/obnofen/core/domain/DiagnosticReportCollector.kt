/*
 * Produces the diagnostic report as text when collect is called.
 */
package dev.obnofen.core.domain

interface DiagnosticReportCollector {
    suspend fun collect(): String
}
