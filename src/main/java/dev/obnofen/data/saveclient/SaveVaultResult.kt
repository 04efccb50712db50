package dev.obnofen.data.saveclient

public sealed interface SaveVaultResult<out T> {
    data class Success<T>(val value: T) : SaveVaultResult<T>

    data class Failure(val failure: SaveVaultFailure) : SaveVaultResult<Nothing>
}
