/*
 * Carries a report id, status, and createdAt and expiresAt values, all plain strings.
 */
package dev.obnofen.core.domain

data class SupportReceipt(val id: String, val status: String, val createdAt: String, val expiresAt: String)
