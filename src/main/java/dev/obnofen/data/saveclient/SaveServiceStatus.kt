/*
 * Groups the minimum protocol version, service state, quota, capabilities and limits into one
 * status value.
 */
package dev.obnofen.data.saveclient

data class SaveServiceStatus(
    val minimumProtocolVersion: Int,
    val serviceState: SaveServiceState,
    val quota: SaveQuota,
    val capabilities: SaveCapabilities,
    val limits: SaveLimits,
)
