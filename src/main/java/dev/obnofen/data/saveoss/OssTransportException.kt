package dev.obnofen.data.saveoss

/** Carries no credentials, signatures, URLs, or response bodies. */
internal class OssTransportException(
    val remoteMutationMayHaveOccurred: Boolean,
) : RuntimeException("OSS transport failed")
