package dev.obnofen.core.backup.save

/**
 * Only COMPLETE requires explicit consistency, a completion time and a source revision.
 */
enum class SaveCaptureState { COMPLETE, INCOMPLETE, SOURCE_CHANGED }
