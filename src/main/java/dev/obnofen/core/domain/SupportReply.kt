/*
 * Holds one reply: id, message text, createdAt and fixVersion, all plain strings.
 */
package dev.obnofen.core.domain

data class SupportReply(val id: String, val message: String, val createdAt: String, val fixVersion: String)
