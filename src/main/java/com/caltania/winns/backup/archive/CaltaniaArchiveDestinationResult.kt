/*
 * Gives the outcome of checking a restore destination: either an authorization to use it or the
 * target failure that rejected it.
 */
package com.caltania.winns.backup.archive

internal sealed interface CaltaniaArchiveDestinationResult {
    class Authorized(val authorization: CaltaniaArchiveDestinationAuthorization) :
        CaltaniaArchiveDestinationResult {
        /**
         * The authorization class does not override equals, so two Authorized results are equal
         * only when they wrap the same authorization instance.
         */
        override fun equals(other: Any?): Boolean =
            this === other || other is Authorized && authorization == other.authorization

        override fun hashCode(): Int = authorization.hashCode()

        override fun toString(): String = "Authorized(authorization=$authorization)"
    }

    /**
     * The failure is private, so outside this class it can be seen only through toString and
     * equality.
     */
    class Rejected(private val failure: CaltaniaArchiveTargetFailure) : CaltaniaArchiveDestinationResult {
        override fun equals(other: Any?): Boolean =
            this === other || other is Rejected && failure == other.failure

        override fun hashCode(): Int = failure.hashCode()

        override fun toString(): String = "Rejected(failure=$failure)"
    }
}
