/*
 * Pairs an absolute installation path with the authorization id backing it.
 */
package dev.obnofen.core.domain.catalog

data class VerifiedGameInstallationRoot(val absolutePath: String, val authorizationId: String)
