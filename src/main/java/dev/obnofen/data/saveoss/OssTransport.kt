package dev.obnofen.data.saveoss

/**
 * Network boundary that performs a granted OSS object operation.
 */
internal interface OssTransport {
    /**
     * Returns a transfer record for the object written under the grant.
     */
    suspend fun put(request: OssPutRequest): SaveObjectTransferRecord

    suspend fun get(request: OssGetRequest): SaveObjectTransferRecord
}
