/*
 * Three-valued approval state of an application: unknown, pending or approved.
 */
package dev.obnofen.feature.backup

enum class ApplicationApproval { UNKNOWN, PENDING, APPROVED }
