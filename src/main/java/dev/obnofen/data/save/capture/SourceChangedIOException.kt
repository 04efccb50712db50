/*
 * Caught around blob writes and reported as a SOURCE_CHANGED rule failure.
 */
package dev.obnofen.data.save.capture

import java.io.IOException

internal class SourceChangedIOException : IOException("Save source changed during capture")
