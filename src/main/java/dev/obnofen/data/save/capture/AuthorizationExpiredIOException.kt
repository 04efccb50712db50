/*
 * Caught around blob writes and reported as an AUTHORIZATION_EXPIRED rule failure.
 */
package dev.obnofen.data.save.capture

import java.io.IOException

internal class AuthorizationExpiredIOException : IOException("Save authorization expired during capture")
