package dev.obnofen.data.saveclient

/**
 * Unchecked exception that carries a SaveVaultFailureKind, whose name becomes the message.
 */
class SaveClientProtocolException(val kind: SaveVaultFailureKind) :
    RuntimeException(kind.name)
