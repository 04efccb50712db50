/*
 * Service states in a status report; ENABLED is the only value defined.
 */
package dev.obnofen.data.saveclient

enum class SaveServiceState {
    ENABLED,
}
