/*
 * Fixed set of reasons a transfer may be held waiting; the entries carry no data.
 */
package dev.obnofen.core.backup.task

enum class TransferWaitReason {
    NETWORK,
    SPACE,
    AUTHORIZATION,
    GAME_EXIT,
    PROVIDER_RATE_LIMIT,
    USER_CONFIRMATION,
}
