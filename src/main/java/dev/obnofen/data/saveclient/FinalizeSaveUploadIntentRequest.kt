/*
 * Validates 1 to 100000 claims and redacts them from toString.
 */
package dev.obnofen.data.saveclient

class FinalizeSaveUploadIntentRequest(objects: List<FinalizeSaveObjectClaim>) {
    val objects: List<FinalizeSaveObjectClaim> = objects.immutableList()

    init {
        require(this.objects.isNotEmpty() && this.objects.size <= 100000)
        // Two claims with one reservation id fail even if their staging versions differ.
        require(this.objects.map { it.reservationId }.distinct().size == this.objects.size)
    }

    override fun toString(): String = "FinalizeSaveUploadIntentRequest([REDACTED])"
}
