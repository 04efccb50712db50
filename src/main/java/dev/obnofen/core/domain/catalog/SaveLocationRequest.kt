/*
 * Bundles the inputs that SaveLocationResolverPort.resolve takes: optional save metadata, a
 * container id, an optional verified installation root and a path context. Equality and hashing
 * cover all four properties, so two requests built from equal parts match.
 */
package dev.obnofen.core.domain.catalog

class SaveLocationRequest(
    val metadata: GameSaveMetadata?,
    val containerId: Int,
    val installationRoot: VerifiedGameInstallationRoot? = null,
    val context: SavePathContext = SavePathContext(),
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SaveLocationRequest) return false
        if (metadata != other.metadata) return false
        if (containerId != other.containerId) return false
        if (installationRoot != other.installationRoot) return false
        if (context != other.context) return false
        return true
    }

    override fun hashCode(): Int {
        // A null metadata hashes as 0, and installationRoot below is handled the same way, which
        // keeps two requests with null parts consistent with equals.
        var result = metadata?.hashCode() ?: 0
        result = 31 * result + containerId.hashCode()
        result = 31 * result + (installationRoot?.hashCode() ?: 0)
        // The default context is a new SavePathContext each time, but because that class compares
        // by fields, two defaulted requests still hash and compare equal.
        result = 31 * result + context.hashCode()
        return result
    }

    override fun toString(): String {
        return "SaveLocationRequest(metadata=$metadata, containerId=$containerId, " +
            "installationRoot=$installationRoot, context=$context)"
    }
}
