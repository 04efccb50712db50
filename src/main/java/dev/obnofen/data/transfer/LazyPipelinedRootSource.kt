/*
 * A singleton GameArchiveObjectSourcePort that adds no members of its own.
 */
package dev.obnofen.data.transfer

internal object LazyPipelinedRootSource : GameArchiveObjectSourcePort
