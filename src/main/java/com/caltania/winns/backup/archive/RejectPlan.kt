/*
 * Throws ArchivePlanningException with the failure; its Nothing return lets callers use it as an
 * expression.
 */
package com.caltania.winns.backup.archive

internal fun rejectPlan(failure: CaltaniaGameArchivePlanFailure): Nothing {
    throw ArchivePlanningException(failure)
}
