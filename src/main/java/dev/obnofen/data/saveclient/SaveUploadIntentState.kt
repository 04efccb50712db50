/*
 * Lists every state an upload intent can report; three of them have a matching result state.
 */
package dev.obnofen.data.saveclient

public enum class SaveUploadIntentState {
    RESERVED,
    UPLOADING,
    VERIFYING,
    FINALIZING,
    WAITING_RETRY,
    READY,
    READY_CONFLICT,
    QUARANTINED,
    REJECTED,
    CANCELLED,
    EXPIRED,
}
