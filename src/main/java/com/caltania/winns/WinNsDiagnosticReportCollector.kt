/*
 * Adapts the activity to DiagnosticReportCollector, so collecting a report delegates to the
 * activity's buildDiagnosticReport.
 */
package com.caltania.winns

import dev.obnofen.core.domain.DiagnosticReportCollector

internal class WinNsDiagnosticReportCollector(
    private val activity: WinNsActivity,
) : DiagnosticReportCollector {
    override suspend fun collect() = activity.buildDiagnosticReport()
}
