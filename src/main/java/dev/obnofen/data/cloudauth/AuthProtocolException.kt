package dev.obnofen.data.cloudauth

/**
 * The message carries only the code name; the full failure stays in failure.
 */
private class AuthProtocolException(val failure: WinnsAccountFailure) : RuntimeException(failure.code.name)
