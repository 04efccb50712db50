package dev.obnofen.core.backup.repository

/**
 * What a writer expects to replace: no record (the new one starts at revision 0), or the record at
 * exactly [Revision.value] (the new one carries value + 1).
 */
sealed interface RecordExpectation {
    data object Absent : RecordExpectation
    data class Revision(val value: Long) : RecordExpectation
}
