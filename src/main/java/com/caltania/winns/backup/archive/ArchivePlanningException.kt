/*
 * Wraps a plan failure and uses its name as the message.
 */
package com.caltania.winns.backup.archive

internal class ArchivePlanningException(
    val failure: CaltaniaGameArchivePlanFailure,
) : IllegalArgumentException(failure.name)
