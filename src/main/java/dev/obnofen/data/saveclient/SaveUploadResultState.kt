/*
 * Lists the states in which an upload intent has a snapshot result.
 */
package dev.obnofen.data.saveclient

public enum class SaveUploadResultState { READY, READY_CONFLICT, QUARANTINED }
