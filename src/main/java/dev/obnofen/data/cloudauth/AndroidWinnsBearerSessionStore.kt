/*
 * Persists one signed-in session as AES-GCM ciphertext in a no-backup file, with the key held in
 * the Android Keystore. A store encodes the session with StoredWinnsSessionCodec, encrypts it,
 * then frames the IV and ciphertext in a length-checked binary file committed through AtomicFile.
 * Reads run that path backwards and sort the result into absent, invalid or usable. Every public
 * operation runs under one per-file lock and turns failures into null, false or Invalid, and a
 * counter shared by all instances is bumped after each successful store and each clear.
 */
package dev.obnofen.data.cloudauth

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Non-exportable, device-bound AES-GCM persistence for one authenticated Winns payload. The backend
 * bearer is stored only as ciphertext under no-backup storage, and the surrounding encoding has
 * length bounds. A missing, tampered, expired, or malformed value is treated by callers as no
 * usable session.
 */
internal class AndroidWinnsBearerSessionStore(
    context: Context,
    private val clockMillis: () -> Long = System::currentTimeMillis,
) : WinnsAccountSessionStore {
    /**
     * AtomicFile keeps a .bak copy of the previous file until a write commits, so both names count
     * as stored material.
     */
    private val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, FILE_NAME))
    private val legacyFile = File(
        context.applicationContext.noBackupFilesDir,
        LEGACY_FILE_NAME,
    )

    /**
     * Runs on each construction under the same lock as all other access; any failure, including
     * from the Keystore, is swallowed so construction does not throw here.
     */
    init {
        runCatching {
            withSessionLock {
                // Remove the v2 session file and key left by earlier versions.
                legacyFile.delete()
                runCatching { keyStore().deleteEntry(LEGACY_KEY_ALIAS) }
            }
        }
    }

    /**
     * Backed by the companion's counter, so every instance in the process sees the same value,
     * starting at 0.
     */
    val sessionRevision: StateFlow<Long>
        get() = revision.asStateFlow()

    /**
     * Null covers an absent file, an invalid or nearly expired session, and any exception while
     * locking, reading or decrypting.
     */
    override fun currentBearerToken(): String? = runCatching {
        withSessionLock {
            (inspectStoredSession() as? StoredSessionInspection.Usable)
                ?.session
                ?.bearerToken
        }
    }.getOrNull()

    fun currentAccountState(): WinnsAccountState.SignedIn? = runCatching {
        withSessionLock {
            (inspectStoredSession() as? StoredSessionInspection.Usable)?.session?.let { session ->
                WinnsAccountState.SignedIn(
                    userId = session.userId,
                    deviceId = session.deviceId,
                    expiresAtEpochMillis = session.expiresAtEpochMillis,
                )
            }
        }
    }.getOrNull()

    /**
     * Unlike the nullable getters, this keeps absent and invalid apart; an exception anywhere maps
     * to Invalid, not Absent.
     */
    override fun inspectAuthenticatedSession(): WinnsAccountSessionInspection = runCatching {
        withSessionLock {
            when (val inspection = inspectStoredSession()) {
                StoredSessionInspection.Absent -> WinnsAccountSessionInspection.Absent

                StoredSessionInspection.Invalid -> WinnsAccountSessionInspection.Invalid

                is StoredSessionInspection.Usable -> WinnsAccountSessionInspection.Usable(
                    WinnsAccountState.SignedIn(
                        userId = inspection.session.userId,
                        deviceId = inspection.session.deviceId,
                        expiresAtEpochMillis = inspection.session.expiresAtEpochMillis,
                    ),
                )
            }
        }
    }.getOrDefault(WinnsAccountSessionInspection.Invalid)

    override fun storeAuthenticatedSession(session: WinnsAuthenticatedSession): Boolean = runCatching {
        withSessionLock {
            // With now at 1_000_000, expiry 1_060_000 fails and 1_060_001 passes. A failed require
            // returns false without touching the file or the revision.
            require(session.expiresAtEpochMillis > clockMillis() + USABLE_MARGIN_MS)
            val encrypted = encrypt(
                StoredWinnsSessionCodec.encode(
                    StoredWinnsSession(
                        bearerToken = session.bearerTokenForStore(),
                        userId = session.userId,
                        deviceId = session.deviceId,
                        expiresAtEpochMillis = session.expiresAtEpochMillis,
                    ),
                ),
            )
            writeEncrypted(encrypted)
        }
    }.onSuccess {
        revision.update { current -> current + 1L }
    }.isSuccess

    /**
     * Returns true only when neither the base nor the backup file remains and the key alias is
     * gone. The revision is bumped even when clearing fails, so observers re-check either way.
     */
    override fun clearAuthenticatedSession(): Boolean {
        val cleared = runCatching {
            withSessionLock {
                // Delete the ciphertext and its AtomicFile backup before the key.
                file.delete()
                val keyDeleted = runCatching {
                    val keyStore = keyStore()
                    keyStore.deleteEntry(KEY_ALIAS)
                    !keyStore.containsAlias(KEY_ALIAS)
                }.getOrDefault(false)
                !hasCommittedSessionMaterial() && keyDeleted
            }
        }.getOrDefault(false)
        revision.update { current -> current + 1L }
        return cleared
    }

    private fun inspectStoredSession(): StoredSessionInspection {
        val encrypted = readEncrypted()
        return when (encrypted) {
            EncryptedSessionInspection.Absent -> StoredSessionInspection.Absent

            EncryptedSessionInspection.Invalid -> StoredSessionInspection.Invalid

            is EncryptedSessionInspection.Present -> {
                // Decryption throws on a missing key, a different AAD or an altered IV or
                // ciphertext, and decoding may throw on malformed plaintext; all of these become
                // Invalid.
                val session = runCatching { StoredWinnsSessionCodec.decode(decrypt(encrypted.value)) }.getOrNull()
                when {
                    session == null -> StoredSessionInspection.Invalid

                    // The same margin as in storeAuthenticatedSession, so a stored session is
                    // dropped as unusable a minute before its real expiry.
                    session.expiresAtEpochMillis <= clockMillis() + USABLE_MARGIN_MS -> StoredSessionInspection.Invalid

                    else -> StoredSessionInspection.Usable(session)
                }
            }
        }
    }

    /**
     * Keystore keys that require randomized encryption generate their own IV at init, so the IV is
     * read back and stored beside the ciphertext. The AAD must be fed before doFinal and must
     * match on decrypt.
     */
    private fun encrypt(plaintext: ByteArray): EncryptedValue {
        val cipher = Cipher.getInstance(Transformation)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        cipher.updateAAD(AAD)
        return EncryptedValue(
            iv = cipher.iv.copyOf(),
            ciphertext = cipher.doFinal(plaintext),
        )
    }

    /**
     * Looks the key up without creating it, so a missing key throws here and the caller reports
     * Invalid.
     */
    private fun decrypt(value: EncryptedValue): ByteArray {
        val key = keyStore().getKey(KEY_ALIAS, null) as? SecretKey
            ?: error("Session key unavailable")
        val cipher = Cipher.getInstance(Transformation)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(TagBits, value.iv),
        )
        cipher.updateAAD(AAD)
        return cipher.doFinal(value.ciphertext)
    }

    /**
     * Creates the key only on first use, for GCM without padding; its material stays inside the
     * Keystore.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = keyStore()
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * All file and key access in this class goes through this wrapper, with the base file passed
     * as the lock argument.
     */
    private fun <T> withSessionLock(block: () -> T): T = SessionFileLock.withLock(file.baseFile, block)

    private fun readEncrypted(): EncryptedSessionInspection {
        // Checks the backup too, since AtomicFile.openRead restores from .bak when it exists.
        if (!hasCommittedSessionMaterial()) return EncryptedSessionInspection.Absent
        return try {
            file.openRead().use { raw ->
                DataInputStream(BufferedInputStream(raw, BufferSizeBytes)).use { input ->
                    require(input.readInt() == Magic && input.readInt() == FormatVersion)
                    val ivLength = input.readInt()
                    // Lengths are checked before allocating, so a corrupt length cannot request a
                    // large array; short data throws EOFException and lands in Invalid, as do
                    // trailing bytes.
                    require(ivLength in MinIvLength..MaxIvLength)
                    val iv = ByteArray(ivLength).also(input::readFully)
                    val ciphertextLength = input.readInt()
                    require(ciphertextLength in MinCiphertextLength..MaxCiphertextLength)
                    val ciphertext = ByteArray(ciphertextLength).also(input::readFully)
                    require(input.read() == -1)
                    EncryptedSessionInspection.Present(EncryptedValue(iv = iv, ciphertext = ciphertext))
                }
            }
        } catch (e: Exception) {
            EncryptedSessionInspection.Invalid
        }
    }

    private fun hasCommittedSessionMaterial(): Boolean =
        file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()

    private fun writeEncrypted(value: EncryptedValue) {
        file.baseFile.parentFile?.mkdirs()
        val raw = file.startWrite()
        try {
            val output = DataOutputStream(BufferedOutputStream(raw, BufferSizeBytes))
            output.writeInt(Magic)
            output.writeInt(FormatVersion)
            output.writeInt(value.iv.size)
            output.write(value.iv)
            output.writeInt(value.ciphertext.size)
            output.write(value.ciphertext)
            // Without this flush, buffered bytes stay in memory and finishWrite would commit a
            // short file.
            output.flush()
            file.finishWrite(raw)
        } catch (error: Exception) {
            // failWrite discards the partial new file and keeps the previous committed one;
            // rethrowing makes the store call return false.
            file.failWrite(raw)
            throw error
        }
    }

    private data class EncryptedValue(
        val iv: ByteArray,
        val ciphertext: ByteArray,
    )

    /**
     * File-level result: Present only means the framing parsed, not that decryption will succeed.
     */
    private sealed interface EncryptedSessionInspection {
        data object Absent : EncryptedSessionInspection
        data object Invalid : EncryptedSessionInspection
        data class Present(val value: EncryptedValue) : EncryptedSessionInspection
    }

    /**
     * Session-level result after decryption, decoding and the expiry check.
     */
    private sealed interface StoredSessionInspection {
        data object Absent : StoredSessionInspection
        data object Invalid : StoredSessionInspection
        data class Usable(val session: StoredWinnsSession) : StoredSessionInspection
    }

    private companion object {
        private const val FILE_NAME = "cloud-auth/winns-bearer-session-v3.bin"
        private const val KEY_ALIAS = "com.aijiku.winns.account.bearer.v3"
        private const val LEGACY_FILE_NAME = "cloud-auth/winns-bearer-session-v2.bin"
        private const val LEGACY_KEY_ALIAS = "com.aijiku.winns.account.bearer.v2"
        private const val Transformation = "AES/GCM/NoPadding"
        private const val FormatVersion = 3
        private const val Magic = 0x57534553
        private const val BufferSizeBytes = 8 * 1024
        private const val TagBits = 128
        private const val MinIvLength = 12
        private const val MaxIvLength = 16
        private const val MaxCiphertextLength = 4 * 1024
        /**
         * A 128-bit tag is 16 bytes, so 17 demands at least one byte of ciphertext beyond the tag.
         */
        private const val MinCiphertextLength = TagBits / 8 + 1
        private const val USABLE_MARGIN_MS = 60_000L
        private val revision = MutableStateFlow(0L)
        /**
         * Bound into each tag; ciphertext written under a different AAD fails decryption.
         */
        private val AAD = "com.aijiku.winns:account-bearer:v3".toByteArray(Charsets.UTF_8)
    }
}
