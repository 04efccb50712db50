/*
 * Models the outcome of resolving a save location as a sealed interface with two value-style
 * cases: Evaluated carries a metadata revision and per-rule results, and Unavailable carries a
 * reason and a detail. Because the interface is sealed, a when expression that covers both cases
 * needs no else branch.
 */
package dev.obnofen.core.domain.catalog

sealed interface SaveLocationResolution {
    class Evaluated(val metadataRevision: Long, val rules: List<SaveRuleResolution>) : SaveLocationResolution {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Evaluated) return false
            if (metadataRevision != other.metadataRevision) return false
            // List equality is ordered, so the same rule results in a different order make two
            // Evaluated values unequal.
            if (rules != other.rules) return false
            return true
        }

        override fun hashCode(): Int {
            var result = metadataRevision.hashCode()
            result = 31 * result + rules.hashCode()
            return result
        }

        override fun toString(): String {
            return "Evaluated(metadataRevision=$metadataRevision, rules=$rules)"
        }
    }

    /**
     * reason and detail are private, so outside code can observe them only through equals,
     * hashCode and toString.
     */
    class Unavailable(private val reason: SaveLocationReason, private val detail: String) : SaveLocationResolution {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Unavailable) return false
            if (reason != other.reason) return false
            if (detail != other.detail) return false
            return true
        }

        override fun hashCode(): Int {
            var result = reason.hashCode()
            result = 31 * result + detail.hashCode()
            return result
        }

        override fun toString(): String {
            return "Unavailable(reason=$reason, detail=$detail)"
        }
    }
}
