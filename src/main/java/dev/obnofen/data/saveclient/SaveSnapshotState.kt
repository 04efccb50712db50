/*
 * Lists the states a stored save snapshot can be in.
 */
package dev.obnofen.data.saveclient

public enum class SaveSnapshotState { READY, READY_CONFLICT, QUARANTINED, SOFT_DELETED }
