package dev.obnofen.data.saveclient

/**
 * HTTPS_ONLY for release builds; DEBUG_LOOPBACK_HTTP also lets plain http reach a loopback host.
 */
public enum class SaveVaultNetworkPolicy { HTTPS_ONLY, DEBUG_LOOPBACK_HTTP }
