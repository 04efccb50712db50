/*
 * Runtime exception carrying a WinnsAccountFailure, with its code name as the message.
 */
package dev.obnofen.data.cloudauth

internal class AuthProtocolException(val failure: WinnsAccountFailure) : RuntimeException(failure.code.name)
