package dev.obnofen.data.saveclient

/**
 * A typed failure of one SaveVault call; it never carries the server's message text.
 */
public data class SaveVaultFailure(
    val kind: SaveVaultFailureKind,
    val serverCode: SaveVaultServerCode? = null,
    val retryable: Boolean = false,
    val retryAfterSeconds: Long? = null,
    val requiredAction: SaveVaultRequiredAction? = null,
    val correlationId: String? = null,
)
