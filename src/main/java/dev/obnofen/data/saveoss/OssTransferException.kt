/*
 * A failed OSS save transfer, with its failure code, retry hint, optional HTTP status and
 * remote-change flag.
 */
package dev.obnofen.data.saveoss

internal class OssTransferException(
    val code: OssSaveTransferFailureCode,
    val retryable: Boolean = false,
    val httpStatus: Int? = null,
    val remoteMutationMayHaveOccurred: Boolean = false,
) : RuntimeException("OSS save transfer failed: ${code.name}")
