/*
 * Carries the storage credential issued for one upload intent. It checks that the provider and the
 * credential type pass the wire-label check and that the expiry is valid epoch millis. The grant
 * must list between 1 and 100,000 objects, with no reservation id repeated.
 */
package dev.obnofen.data.saveclient

public class SaveUploadCredentials(
    public val intentId: SaveUploadIntentId,
    public val provider: String,
    public val credentialType: String,
    public val opaqueCredential: OpaqueStorageCredential,
    public val expiresAtEpochMillis: Long,
    allowedObjects: List<SaveUploadGrantObject>,
) {
    public val allowedObjects: List<SaveUploadGrantObject> = allowedObjects.immutableList()

    init {
        requireWireLabel("Storage provider", provider)
        requireWireLabel("Credential type", credentialType)
        requireEpochMillis(expiresAtEpochMillis)
        require(this.allowedObjects.isNotEmpty() && this.allowedObjects.size <= 100_000)
        require(this.allowedObjects.map { it.reservationId }.distinct().size == this.allowedObjects.size)
    }

    /**
     * Printing this object shows neither the credential nor the granted objects.
     */
    public override fun toString(): String = "SaveUploadCredentials([REDACTED])"
}
