/*
 * Lists the outcomes an uploaded-game discovery can report, from SIGNED_OUT to UNAVAILABLE.
 */
package dev.obnofen.core.domain

enum class UploadedGameDiscoveryStatus { SIGNED_OUT, MEMBERSHIP_REQUIRED, CONNECT_BAIDU, CLOUD_CONFIRMED, LOCAL_CACHE_ONLY, OFFLINE_CLOUD_CACHE, UNAVAILABLE }
