/*
 * Holds a fixed map from key id to elliptic-curve public key, decoded once from embedded base64
 * DER strings when the object is first used. Callers receive a copy of that map.
 */
package dev.obnofen.data.catalog

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Fixed trust roots containing the pinned public signing keys.
 */
object FixedCatalogTrustRoots {
    private val pinnedKeys: Map<String, PublicKey> = mapOf(
        "winns-official-server-v1" to decodePublicKey(
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE0r3qmV8xYQf8pHHwnci23WsDwcX+qZYJyW+G5Pn8eFrH5zLp7B+6GWu1A+qgtX0lBQMF3D1zilsCJEp83d0Uig=="
        ),
        "winns-shanghai-server-v1" to decodePublicKey(
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEu4anoYSHbmkwc8QEoPv9o91ckVEm3wC7y2uAq+06m8X0RPqziJKdEjtBhJYkEzSZqkhBKEA8Q8UrfuHrgfCGvQ=="
        )
    )

    fun getAllTrustedKeys(): Map<String, PublicKey> = pinnedKeys.toMap()

    /**
     * Bad base64, or bytes that are not an X.509-encoded EC key, throw here. For the pinned
     * entries, that would make initialization of the object fail.
     */
    fun decodePublicKey(base64Der: String): PublicKey {
        val bytes = Base64.getDecoder().decode(base64Der)
        val keySpec = X509EncodedKeySpec(bytes)
        val keyFactory = KeyFactory.getInstance("EC")
        return keyFactory.generatePublic(keySpec)
    }
}
