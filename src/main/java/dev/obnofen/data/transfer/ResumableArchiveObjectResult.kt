/*
 * Models the outcome of a resumable archive object transfer: either a verified remote object with
 * its final checkpoint, or a failure. Both cases compare by value over their fields.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.RemoteArchiveObject

public sealed interface ResumableArchiveObjectResult {
    public class Verified(
        public val remoteObject: RemoteArchiveObject,
        public val checkpoint: ArchiveObjectTransferCheckpoint,
    ) : ResumableArchiveObjectResult {
        /**
         * Construction throws IllegalArgumentException unless the object is marked verified for
         * local release and the checkpoint reached SUCCEEDED, so every Verified value carries both
         * guarantees.
         */
        init {
            require(remoteObject.verifiedForLocalRelease)
            require(checkpoint.phase == ArchiveObjectTransferPhase.SUCCEEDED)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Verified) return false
            if (remoteObject != other.remoteObject) return false
            if (checkpoint != other.checkpoint) return false
            return true
        }

        override fun hashCode(): Int {
            var result = remoteObject.hashCode()
            // Combines the same two fields that equals compares, keeping hashes consistent with
            // equality.
            result = 31 * result + checkpoint.hashCode()
            return result
        }

        override fun toString(): String {
            return "Verified(remoteObject=$remoteObject, checkpoint=$checkpoint)"
        }
    }

    public class Failed(
        public val failure: ArchiveTransferFailure,
    ) : ResumableArchiveObjectResult {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Failed) return false
            if (failure != other.failure) return false
            return true
        }

        override fun hashCode(): Int = failure.hashCode()

        override fun toString(): String = "Failed(failure=$failure)"
    }
}
