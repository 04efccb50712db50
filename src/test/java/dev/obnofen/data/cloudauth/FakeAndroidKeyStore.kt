/*
 * Registers a JCA provider named AndroidKeyStore whose key generator and key store share one
 * in-memory map of AES keys by alias. The generator puts each key it makes under the alias taken
 * from the KeyGenParameterSpec. The store reads, lists and deletes entries in the same map, and
 * tests can inspect keys directly. install has to run before each test because it clears the map
 * and replaces any provider registered earlier under that name.
 */
package dev.obnofen.data.cloudauth

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Robolectric has no AndroidKeyStore: this test-only JCA provider of that name keeps generated AES
 * keys in memory, so the encrypted stores run their real cipher code.
 */
internal object FakeAndroidKeyStore {
    val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        keys.clear()
        Security.removeProvider("AndroidKeyStore")
        // Services are named by class, so JCA creates Generator and Store reflectively through
        // their no-argument constructors.
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "test stand-in") {
            init {
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        /**
         * Only initialization with a spec is accepted, since the alias comes from it.
         */
        override fun engineInit(random: SecureRandom?) = error("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = error("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Any spec other than KeyGenParameterSpec fails this cast.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * The key comes from a 256-bit AES generator. Generating without init fails on the null
         * alias, and a key already under that alias is replaced.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { keys[checkNotNull(alias)] = it }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Imported keys must be SecretKey; the password and chain are ignored.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = error("unsupported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = error("unsupported")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Enumerates a copy of the aliases, so later changes to the map do not affect an
         * enumeration already returned.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Loading and storing do nothing, so load(null) succeeds and no key outlives the map.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }
}
