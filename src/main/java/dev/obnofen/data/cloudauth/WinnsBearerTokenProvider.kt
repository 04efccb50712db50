/*
 * Single-method supplier of the current bearer token, which may return null.
 */
package dev.obnofen.data.cloudauth

fun interface WinnsBearerTokenProvider { fun currentBearerToken(): String? }
