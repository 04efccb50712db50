package dev.obnofen.data.saveclient

/**
 * Server error codes the client acts on; any other well-formed code decodes as UNKNOWN.
 */
public enum class SaveVaultServerCode { AUTH_REQUIRED, RECENT_AUTH_REQUIRED, MEMBERSHIP_REQUIRED, UNKNOWN }
