package dev.obnofen.data.transfer

/**
 * Private at top level, so visible only inside this file.
 */
private object LazyPipelinedRootSource : GameArchiveObjectSourcePort
