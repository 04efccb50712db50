/*
 * Outcome of verifying a save profile, either a verified binding or a single rejection reason.
 */
package com.caltania.winns.backup.save

sealed interface OssSaveProfileVerificationResult {
    data class Verified(val binding: ServerVerifiedSaveProfileBinding) : OssSaveProfileVerificationResult
    data class Rejected(val reason: OssSaveProfileRejection) : OssSaveProfileVerificationResult
}
