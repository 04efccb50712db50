/*
 * Decode failure whose message is the issue code's name.
 */
package dev.obnofen.data.backup

import dev.obnofen.core.backup.repository.RepositoryIssueCode

class RecordDecodeException(
    val issue: RepositoryIssueCode,
    cause: Throwable? = null,
) : Exception(issue.name, cause)
