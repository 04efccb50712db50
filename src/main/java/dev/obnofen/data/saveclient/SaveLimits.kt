/*
 * Bundles limits on snapshot size, upload intents, credentials and download tickets, and checks on
 * construction that every value is in range.
 */
package dev.obnofen.data.saveclient

public data class SaveLimits(
  public val maxFilesPerSnapshot: Int,
  public val maxObjectBytes: Long,
  public val maxSnapshotBytes: Long,
  private val maxActiveUploadIntents: Int,
  private val uploadIntentTtlSeconds: Long,
  private val credentialTtlSeconds: Long,
  private val downloadTicketTtlSeconds: Long,
) {
  init {
    require(maxFilesPerSnapshot in 1..100_000)
    // Byte sizes are capped at 2^50.
    require(
      maxObjectBytes in 1..1_125_899_906_842_624L &&
        maxSnapshotBytes in maxObjectBytes..1_125_899_906_842_624L
    )
    require(maxActiveUploadIntents in 1..10_000)
    // 365L * 24L * 60L * 60L is one year in seconds, which is 31,536,000.
    require(uploadIntentTtlSeconds in 1..365L * 24L * 60L * 60L)
    // A credential's lifetime may not exceed its upload intent's lifetime.
    require(credentialTtlSeconds in 1..uploadIntentTtlSeconds)
    require(downloadTicketTtlSeconds in 1..365L * 24L * 60L * 60L)
  }
}
