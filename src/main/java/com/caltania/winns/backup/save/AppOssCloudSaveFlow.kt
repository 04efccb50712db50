package com.caltania.winns.backup.save

import dev.obnofen.data.saveclient.SaveDownloadTicket
import dev.obnofen.data.saveclient.SaveUploadIntent

interface AppOssCloudSaveFlow {
    /**
     * Results are untyped; this interface declares no contract on their concrete types.
     */
    suspend fun downloadAndVerify(ticket: SaveDownloadTicket, block: (Any?) -> Any?): Any

    suspend fun uploadAndFinalize(request: SaveUploadIntent, files: Map<*, *>): Any
}
