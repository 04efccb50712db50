package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.SaveVaultId

/**
 * The WinNS SaveVault HTTP API as the cloud-save bridge and coordinator call it.
 */
public interface SaveVaultApi {
    suspend fun status(): SaveVaultResult<SaveServiceStatus>

    suspend fun createVault(idempotencyKey: String, request: CreateSaveVaultRequest): SaveVaultResult<SaveVault>

    suspend fun heads(vaultId: SaveVaultId): SaveVaultResult<SaveVaultHeads>

    suspend fun createUploadIntent(
        vaultId: SaveVaultId,
        idempotencyKey: String,
        request: CreateSaveUploadIntentRequest,
    ): SaveVaultResult<SaveUploadIntent>

    suspend fun uploadCredentials(intent: SaveUploadIntent): SaveVaultResult<SaveUploadCredentials>

    suspend fun finalizeUploadIntent(
        intent: SaveUploadIntent,
        request: FinalizeSaveUploadIntentRequest,
    ): SaveVaultResult<SaveUploadIntent>

    suspend fun snapshots(vaultId: SaveVaultId, page: Int, size: Int): SaveVaultResult<SaveSnapshotPage>

    suspend fun createExport(vaultId: SaveVaultId, request: CreateSaveExportRequest): SaveVaultResult<SaveExportPlan>
}
