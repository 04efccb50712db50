/*
 * Keeps one access token record on disk, encrypted with an AES-GCM key held in the Android
 * Keystore and stored in an AtomicFile under the no-backup directory. Reads go readEncrypted, then
 * decrypt, then expiry checks, and writes go encode, encrypt, then writeEncrypted. Every public
 * method holds one lock, so within this instance a write cannot interleave with a read that
 * deletes the file. A record that fails to parse or decrypt, or that lacks an account id, is
 * deleted on read, and callers get null instead of an exception.
 */
package dev.obnofen.data.cloudauth

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import dev.obnofen.data.baidu.BaiduAccessToken
import dev.obnofen.data.baidu.BaiduAccessTokenLease
import dev.obnofen.data.baidu.BaiduTokenProvider
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class AndroidBaiduTokenStore(
    context: Context,
    private val clockMillis: () -> Long = System::currentTimeMillis,
) : BaiduTokenProvider, BaiduBrokerTokenStore, BaiduAccessTokenLeaseStore {
    private val applicationContext = context.applicationContext
    private val tokenFile = File(applicationContext.noBackupFilesDir, StorageFileName)
        .let(::AtomicFile)
    /**
     * Guards the token file and the Keystore entry, and every public method takes it. Methods
     * ending in Locked expect the caller to already hold it.
     */
    private val lock = Any()

    /**
     * Uses the usable check, so a token with less than RenewalMarginMillis left yields null even
     * though it stays on disk.
     */
    override fun currentToken(): BaiduAccessToken? = synchronized(lock) {
        readUsableStored()?.let { BaiduAccessToken(it.accessToken, it.expiresAtEpochMillis) }
    }

    /**
     * Uses only the expiry check, not the margin, so the account id is still reported while a
     * token sits inside the renewal window.
     */
    override fun currentAccountOpaqueId(): String? = synchronized(lock) {
        readUnexpiredStored()?.accountOpaqueId
    }

    override fun currentAccessTokenLease(): BaiduAccessTokenLease? = synchronized(lock) {
        val stored = readUsableStored() ?: return@synchronized null
        BaiduAccessTokenLease(
            accessToken = BaiduAccessToken(
                token = stored.accessToken,
                expiresAtEpochMillis = stored.expiresAtEpochMillis,
            ),
            accountOpaqueId = checkNotNull(stored.accountOpaqueId),
        )
    }

    /**
     * Only a hex SHA-256 of the issuing session is stored, so the candidate is hashed and the two
     * digests are compared with MessageDigest.isEqual. A session id that does not match the
     * pattern returns false before any file read.
     */
    override fun wasIssuedFrom(sessionId: String): Boolean = synchronized(lock) {
        if (!BaiduBrokerClient.SESSION_ID.matches(sessionId)) return@synchronized false
        val actual = readUnexpiredStored()?.issuingSessionSha256 ?: return@synchronized false
        val candidate = sessionId.sessionSha256()
        MessageDigest.isEqual(
            actual.toByteArray(Charsets.US_ASCII),
            candidate.toByteArray(Charsets.US_ASCII),
        )
    }

    override fun storeBrokerCompletion(completed: BaiduBrokerAuthorizationStatus.Completed): Boolean = synchronized(lock) {
        val accessToken = completed.accessTokenForStore()
        val sessionId = completed.sessionId
        // This require sits outside storeBrokerAccessTokenLocked's runCatching, so a malformed
        // session id throws instead of returning false.
        require(BaiduBrokerClient.SESSION_ID.matches(sessionId))
        storeBrokerAccessTokenLocked(
            accessToken = accessToken,
            expiresAtEpochMillis = completed.expiresAtEpochMillis,
            accountOpaqueId = completed.accountOpaqueId,
            issuingSessionSha256 = sessionId.sessionSha256(),
        )
    }

    override fun storeBrokerAccessTokenLease(lease: BaiduBrokerAccessTokenLease): Boolean = synchronized(lock) {
        val current = readUnexpiredStored()
        // Refuses a lease for a different account than the unexpired stored one. It keeps the
        // stored session hash, so wasIssuedFrom still matches after renewal, and with no current
        // record the hash becomes null.
        if (current?.accountOpaqueId != null && current.accountOpaqueId != lease.accountOpaqueId) return@synchronized false
        storeBrokerAccessTokenLocked(
            accessToken = lease.accessTokenForStore(),
            expiresAtEpochMillis = lease.expiresAtEpochMillis,
            accountOpaqueId = lease.accountOpaqueId,
            issuingSessionSha256 = current?.issuingSessionSha256,
        )
    }

    /**
     * A decrypt failure and a null account id take the same path: the file is deleted and null is
     * returned. An unreadable file was already deleted in readEncrypted.
     */
    private fun readStored(): StoredBaiduToken? {
        val encrypted = readEncrypted() ?: return null
        return runCatching { decrypt(encrypted) }
            .getOrNull()
            ?.takeIf { stored -> stored.accountOpaqueId != null }
            ?: null.also { clearFileOnly() }
    }

    private fun readUnexpiredStored(): StoredBaiduToken? =
        readStored()?.takeIf { stored ->
            if (stored.expiresAtEpochMillis > clockMillis()) {
                true
            } else {
                clearFileOnly()
                false
            }
        }

    // Tokens close to expiry are kept on disk but not handed out.
    private fun readUsableStored(): StoredBaiduToken? =
        readUnexpiredStored()?.takeIf { stored ->
            stored.expiresAtEpochMillis > clockMillis() + RenewalMarginMillis
        }

    private fun storeBrokerAccessTokenLocked(
        accessToken: String,
        expiresAtEpochMillis: Long,
        accountOpaqueId: String?,
        issuingSessionSha256: String?,
    ): Boolean = runCatching {
        // Example: with the clock at 1_000_000, an expiry of 1_060_000 fails because it is not
        // above 1_060_000. The failure is caught and the method returns false, leaving the old
        // file in place.
        require(expiresAtEpochMillis > clockMillis() + RenewalMarginMillis) {
            "Broker token is already expired"
        }
        val plaintext = StoredBaiduTokenCodec.encode(
            StoredBaiduToken(
                accessToken = accessToken,
                expiresAtEpochMillis = expiresAtEpochMillis,
                accountOpaqueId = accountOpaqueId,
                issuingSessionSha256 = issuingSessionSha256,
            ),
        )
        writeEncrypted(encrypt(plaintext))
    }.isSuccess

    /**
     * Removes both the file and the key, so the next write generates a fresh key. A failure to
     * delete the key is ignored.
     */
    fun clear() {
        synchronized(lock) {
            clearFileOnly()
            runCatching { keyStore().deleteEntry(KeyAlias) }
        }
    }

    private fun String.sessionSha256(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte ->
            val value = byte.toInt() and 0xff
            "${Character.forDigit(value ushr 4, 16)}${Character.forDigit(value and 0x0f, 16)}"
        }

    private fun encrypt(plaintext: ByteArray): EncryptedToken {
        val cipher = Cipher.getInstance(Transformation)
        // The key requires randomized encryption, so the cipher generates the IV itself, and that
        // IV must be saved alongside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        // The same AAD must be supplied on decrypt, or doFinal fails tag verification.
        cipher.updateAAD(AAD)
        return EncryptedToken(cipher.iv.copyOf(), cipher.doFinal(plaintext))
    }

    private fun decrypt(encrypted: EncryptedToken): StoredBaiduToken {
        // A missing key, for example after clear(), throws here, and readStored then deletes the
        // file.
        val key = checkNotNull(keyStore().getKey(KeyAlias, null) as? SecretKey) {
            "Baidu token key is unavailable"
        }
        val cipher = Cipher.getInstance(Transformation)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GcmTagBits, encrypted.iv))
        cipher.updateAAD(AAD)
        return StoredBaiduTokenCodec.decode(cipher.doFinal(encrypted.ciphertext))
    }

    private fun getOrCreateKey(): SecretKey {
        val store = keyStore()
        (store.getKey(KeyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KeyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    /**
     * Loads a fresh handle on each call. Passing null loads the Keystore without a password.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    // File layout: magic, version, IV length, IV, ciphertext length, ciphertext, nothing after.
    private fun readEncrypted(): EncryptedToken? {
        // A missing file returns null without touching disk. Only a present but unreadable file is
        // deleted.
        if (!tokenFile.baseFile.isFile) return null
        return runCatching {
            DataInputStream(BufferedInputStream(tokenFile.openRead())).use { input ->
                require(input.readInt() == MagicV2)
                require(input.readInt() == Version)
                val ivLength = input.readInt()
                // The same bounds are enforced on write, so anything written can be read back.
                require(ivLength in 12..16)
                val iv = ByteArray(ivLength)
                input.readFully(iv)
                val ciphertextLength = input.readInt()
                // The minimum of 17 is the 16-byte tag from GcmTagBits plus at least one byte of
                // encrypted data.
                require(ciphertextLength in 17..MaxCiphertextBytes)
                val ciphertext = ByteArray(ciphertextLength)
                input.readFully(ciphertext)
                // Any trailing bytes make the file invalid.
                require(input.read() == -1)
                EncryptedToken(iv, ciphertext)
            }
        }.getOrNull().also { encrypted -> if (encrypted == null) clearFileOnly() }
    }

    private fun writeEncrypted(encrypted: EncryptedToken) {
        // Bounds match readEncrypted, so a record the reader would reject is never written.
        require(encrypted.iv.size in 12..16 && encrypted.ciphertext.size in 17..MaxCiphertextBytes)
        tokenFile.baseFile.parentFile?.mkdirs()
        // AtomicFile writes to a new file and swaps it in on finishWrite. failWrite discards the
        // partial file and keeps the previous one.
        val stream = tokenFile.startWrite()
        val output = DataOutputStream(BufferedOutputStream(stream))
        try {
            output.writeInt(MagicV2)
            output.writeInt(Version)
            output.writeInt(encrypted.iv.size)
            output.write(encrypted.iv)
            output.writeInt(encrypted.ciphertext.size)
            output.write(encrypted.ciphertext)
            // The buffered bytes must reach the stream before finishWrite closes it, or the file
            // would be truncated.
            output.flush()
            tokenFile.finishWrite(stream)
        } catch (error: Exception) {
            tokenFile.failWrite(stream)
            throw error
        }
    }

    private fun clearFileOnly() {
        tokenFile.delete()
    }

    private data class EncryptedToken(
        val iv: ByteArray,
        val ciphertext: ByteArray,
    )

    private companion object {
        const val KeyAlias = "com.aijiku.winns.baidu.oauth.access.v2"
        const val StorageFileName = "cloud-auth/baidu-access-token-v2.bin"
        const val MagicV2 = 0x5742454E
        const val Version = 2
        /**
         * Must equal the tag length the Keystore cipher produces on encrypt.
         */
        const val GcmTagBits = 128
        const val MaxCiphertextBytes = 16 * 1024
        /**
         * Equals one minute. Stored tokens with less than this remaining are neither handed out
         * nor accepted for storage.
         */
        const val RenewalMarginMillis = 60_000L
        const val AssociatedData = "com.aijiku.winns:baidu-access-token:v2"
        val AAD: ByteArray = AssociatedData.toByteArray(Charsets.UTF_8)
        const val Transformation = "AES/GCM/NoPadding"
    }
}
