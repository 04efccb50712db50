package dev.obnofen.core.backup.provider

/**
 * The provider's version tag of a remote object; it changes whenever the object's content does.
 */
@JvmInline
value class ProviderObjectVersion(val value: String) {
    override fun toString(): String = value
}
