package dev.obnofen.data.saveclient

/**
 * Actions the server may ask for; any other well-formed action decodes as UNKNOWN.
 */
public enum class SaveVaultRequiredAction { UNKNOWN }
