/*
 * Lists the supported archive namespaces; only the v1 namespace exists.
 */
package dev.obnofen.core.backup.provider

enum class GameArchiveNamespace {
    WINNS_V1,
}
