/*
 * Failure carrying a string code, which also becomes the exception message.
 */
package dev.obnofen.core.domain

class MembershipException(
    val code: String,
) : IllegalStateException(code)
