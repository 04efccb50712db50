package dev.obnofen.data.saveoss

/**
 * Network boundary that performs a granted OSS object operation.
 */
internal interface OssTransport {
    /**
     * Returns the status, allow-listed headers and the bytes actually sent for the object written under the grant.
     */
    suspend fun put(request: OssPutRequest): OssHttpResponse

    suspend fun get(request: OssGetRequest): OssHttpResponse
}
