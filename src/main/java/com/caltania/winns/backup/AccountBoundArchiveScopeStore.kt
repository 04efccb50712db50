/*
 * Persists which account scope the backup archive is bound to, as a small checksummed state file
 * under an app-private root, and hands out one directory per scope key. Every public operation
 * except scopeRoot runs through guarded, which takes an in-process monitor and then an exclusive
 * file lock, prepares the directories, and turns any exception into a fallback result. The stored
 * state moves from Unbound or Bound to Invalidating via beginInvalidation, then to Bound via
 * bindAfterInvalidation or to Unbound via clearAfterInvalidation. bindIfUnbound binds only from
 * Unbound. Each write goes to a temporary file, which is flushed, renamed over the state file and
 * read back to confirm it.
 */
package com.caltania.winns.backup

import dev.obnofen.core.backup.Sha256Digest
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID

internal class AccountBoundArchiveScopeStore(appPrivateRoot: Path) {
    private val privateRoot: Path = appPrivateRoot.toAbsolutePath().normalize()
    private val stateRoot: Path = privateRoot.resolve("cloud-auth/archive-scope-v1").normalize()
    private val stateFile: Path = stateRoot.resolve("binding.bin").normalize()
    private val lockFile: Path = stateRoot.resolve("binding.lock").normalize()
    private val scopesRoot: Path = privateRoot.resolve("winns-backup-v2/scopes").normalize()

    init {
        // Every path is built from fixed relative strings, and this check makes construction throw
        // if normalization would place one outside privateRoot.
        require(stateRoot.startsWith(privateRoot) && scopesRoot.startsWith(privateRoot))
    }

    /**
     * Any failure yields Unavailable rather than throwing, including a lock that cannot be taken
     * or a state file that fails decoding.
     */
    fun read(): AccountBoundArchiveBinding = guarded {
        if (!Files.exists(stateFile, LinkOption.NOFOLLOW_LINKS)) AccountBoundArchiveBinding.Unbound
        else decode(Files.readAllBytes(stateFile.requireRegularFile()))
    }.getOrElse { AccountBoundArchiveBinding.Unavailable }

    /**
     * Returns null when the state is Unavailable or the lock fails. An existing Invalidating is
     * returned unchanged, so repeated calls keep the first previous key.
     */
    fun beginInvalidation(): AccountBoundArchiveBinding.Invalidating? = guarded {
        when (val current = readLocked()) {
            AccountBoundArchiveBinding.Unbound -> AccountBoundArchiveBinding.Invalidating(null).also(::writeLocked)
            is AccountBoundArchiveBinding.Bound -> AccountBoundArchiveBinding.Invalidating(current.key).also(::writeLocked)
            is AccountBoundArchiveBinding.Invalidating -> current
            AccountBoundArchiveBinding.Unavailable -> null
        }
    }.getOrNull()

    /**
     * Binds only from Unbound or Invalidating. An existing Bound, even to the same key, returns
     * false, so callers must begin invalidation first.
     */
    fun bindAfterInvalidation(key: AccountBoundArchiveScopeKey): Boolean = guarded {
        when (readLocked()) {
            AccountBoundArchiveBinding.Unbound,
            is AccountBoundArchiveBinding.Invalidating -> writeLocked(AccountBoundArchiveBinding.Bound(key))
            is AccountBoundArchiveBinding.Bound,
            AccountBoundArchiveBinding.Unavailable -> false
        }
    }.getOrDefault(false)

    /**
     * Calling again with the same key returns true without writing when the stored state is Bound
     * to that key. Any other key, an Invalidating state or an unreadable file returns false.
     */
    fun bindIfUnbound(key: AccountBoundArchiveScopeKey): Boolean = guarded {
        when (val current = readLocked()) {
            AccountBoundArchiveBinding.Unbound -> writeLocked(AccountBoundArchiveBinding.Bound(key))
            is AccountBoundArchiveBinding.Bound -> current.key == key
            is AccountBoundArchiveBinding.Invalidating,
            AccountBoundArchiveBinding.Unavailable -> false
        }
    }.getOrDefault(false)

    /**
     * Records the owner digest of [winnsUserId] on the current binding,
     * provided it is bound to [key].
     */
    fun markVerifiedCacheOwner(key: AccountBoundArchiveScopeKey, winnsUserId: String): Boolean = guarded {
        // Only a binding to exactly this key can gain an owner digest. Unbound, invalidating or
        // other-key states return false.
        val current = readLocked() as? AccountBoundArchiveBinding.Bound ?: return@guarded false
        if (current.key != key) return@guarded false
        val next = AccountBoundArchiveBinding.Bound(
            key = key,
            verifiedWinnsUserSha256 = accountBoundArchiveOwnerDigest(winnsUserId),
        )
        // No write happens when the stored binding already equals the new one, for example when
        // the same user is marked twice.
        current == next || writeLocked(next)
    }.getOrDefault(false)

    fun clearAfterInvalidation(): Boolean = guarded {
        when (readLocked()) {
            is AccountBoundArchiveBinding.Invalidating,
            AccountBoundArchiveBinding.Unbound -> {
                // This branch also runs from Unbound, so repeating the call after it has succeeded
                // still returns true.
                Files.deleteIfExists(stateFile)
                // Syncs the directory so the deletion is durable before the file's absence is
                // checked.
                stateRoot.forceDirectory()
                !Files.exists(stateFile, LinkOption.NOFOLLOW_LINKS)
            }
            is AccountBoundArchiveBinding.Bound,
            AccountBoundArchiveBinding.Unavailable -> false
        }
    }.getOrDefault(false)

    /**
     * This method is not guarded, so a bad key throws. For example, "a/b" has parent scopes/a, and
     * ".." normalizes to winns-backup-v2, so both are rejected.
     */
    fun scopeRoot(key: AccountBoundArchiveScopeKey): Path = scopesRoot.resolve(key.value).normalize().also {
        require(it.parent == scopesRoot && it.startsWith(privateRoot))
    }

    fun openScopeRoot(key: AccountBoundArchiveScopeKey): Path? = guarded {
        val root = scopeRoot(key)
        // Missing levels are created one at a time with symlinks rejected. Any failure, including
        // a rejected key, becomes null.
        root.ensureDirectory()
        root
    }.getOrNull()

    private fun readLocked(): AccountBoundArchiveBinding {
        // An absent file means Unbound. A present file that is not a regular file, cannot be read
        // or fails decoding means Unavailable, and every caller refuses to write over that state.
        if (!Files.exists(stateFile, LinkOption.NOFOLLOW_LINKS)) return AccountBoundArchiveBinding.Unbound
        return runCatching { decode(Files.readAllBytes(stateFile.requireRegularFile())) }
            .getOrElse { AccountBoundArchiveBinding.Unavailable }
    }

    private fun writeLocked(state: AccountBoundArchiveBinding): Boolean {
        // Only Bound and Invalidating have an encoding. Unbound is represented by the file's
        // absence and Unavailable by a read failure.
        require(state !is AccountBoundArchiveBinding.Unbound && state !is AccountBoundArchiveBinding.Unavailable)
        val bytes = encode(state)
        // With a random name and CREATE_NEW, any existing file at that path makes the open fail
        // instead of being reused.
        val temporary = stateRoot.resolve(".binding.${UUID.randomUUID()}.tmp").normalize()
        require(temporary.parent == stateRoot)
        try {
            FileChannel.open(
                temporary,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS,
            ).use { channel ->
                val buffer = ByteBuffer.wrap(bytes)
                // A write that makes no progress fails the check instead of looping forever.
                while (buffer.hasRemaining()) check(channel.write(buffer) > 0)
                // Contents are flushed before the rename so the renamed file carries durable data.
                channel.force(true)
            }
            try {
                Files.move(
                    temporary,
                    stateFile,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Falls back to a plain replace when the filesystem cannot move atomically.
                Files.move(temporary, stateFile, StandardCopyOption.REPLACE_EXISTING)
            }
            stateRoot.forceDirectory()
            // Returns true only if decoding the file again gives a state equal to the one just
            // written.
            return readLocked() == state
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // what a failed write left behind.
            Files.deleteIfExists(temporary)
        }
    }

    /** Runs [block] under both the in-process lock and an exclusive lock on [lockFile]. */
    private fun <T> guarded(block: () -> T): Result<T> = runCatching {
        // The monitor comes first because a JVM rejects overlapping file locks taken within the
        // same process, and the file lock then excludes other processes. PROCESS_LOCK sits in the
        // companion, so it is shared by every instance.
        synchronized(PROCESS_LOCK) {
            prepareDirectories()
            FileChannel.open(lockFile, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)
                .use { channel -> channel.lock().use { block() } }
        }
    }

    private fun prepareDirectories() {
        privateRoot.ensureDirectory()
        stateRoot.ensureDirectory()
        scopesRoot.ensureDirectory()
        if (!Files.exists(lockFile, LinkOption.NOFOLLOW_LINKS)) {
            // A failed creation, for example when another process created the file first, is
            // tolerated because the check below decides.
            runCatching { Files.createFile(lockFile) }
        }
        lockFile.requireRegularFile()
    }

    private fun Path.ensureDirectory() {
        // Walks down from privateRoot one component at a time, so a symlinked intermediate
        // directory is rejected rather than followed.
        var current = privateRoot
        if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) Files.createDirectories(current)
        current.requireDirectory()
        privateRoot.relativize(this).forEach { component ->
            current = current.resolve(component).normalize()
            require(current.startsWith(privateRoot))
            if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(current)
            current.requireDirectory()
        }
    }

    private fun Path.requireDirectory(): Path {
        require(!Files.isSymbolicLink(this) && Files.isDirectory(this, LinkOption.NOFOLLOW_LINKS))
        return this
    }

    private fun Path.requireRegularFile(): Path {
        require(!Files.isSymbolicLink(this) && Files.isRegularFile(this, LinkOption.NOFOLLOW_LINKS))
        return this
    }

    private fun Path.forceDirectory() {
        FileChannel.open(this, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
            .use { it.force(true) }
    }

    // Envelope: magic, payload length, SHA-256 of the payload, payload.
    private fun encode(state: AccountBoundArchiveBinding): ByteArray {
        val bodyStream = ByteArrayOutputStream()
        DataOutputStream(bodyStream).use { output ->
            output.writeInt(2)
            when (state) {
                is AccountBoundArchiveBinding.Bound -> {
                    output.writeByte(1)
                    output.writeUTF(state.key.value)
                    output.writeBoolean(state.verifiedWinnsUserSha256 != null)
                    // Each optional field is written as a presence flag, followed by the value
                    // only when it is present.
                    state.verifiedWinnsUserSha256?.let { output.writeUTF(it.value) }
                }
                is AccountBoundArchiveBinding.Invalidating -> {
                    output.writeByte(2)
                    output.writeBoolean(state.previousKey != null)
                    state.previousKey?.let { output.writeUTF(it.value) }
                }
                AccountBoundArchiveBinding.Unbound,
                AccountBoundArchiveBinding.Unavailable -> error("Non-persistable binding state")
            }
        }
        val payload = bodyStream.toByteArray()
        // The digest covers only the payload, and decode checks the magic and the length
        // separately.
        val digest = MessageDigest.getInstance("SHA-256").digest(payload)
        val envelope = ByteArrayOutputStream()
        DataOutputStream(envelope).use { output ->
            output.writeLong(6287398103344497969L)
            output.writeInt(payload.size)
            output.write(digest)
            output.write(payload)
        }
        return envelope.toByteArray()
    }

    private fun decode(envelope: ByteArray): AccountBoundArchiveBinding {
        // The header is 8 magic + 4 length + 32 digest = 44 bytes, so 45..300 matches a payload
        // length of 1..256.
        require(envelope.size in 45..300)
        DataInputStream(ByteArrayInputStream(envelope)).use { input ->
            require(input.readLong() == 6287398103344497969L)
            val length = input.readInt()
            require(length in 1..256)
            val digest = ByteArray(32).also(input::readFully)
            val payload = ByteArray(length).also(input::readFully)
            // Rejects any bytes after the declared payload.
            require(input.read() == -1)
            // isEqual compares the full arrays rather than stopping at the first differing byte.
            require(MessageDigest.isEqual(digest, MessageDigest.getInstance("SHA-256").digest(payload)))
            DataInputStream(ByteArrayInputStream(payload)).use { body ->
                val version = body.readInt()
                require(version == 1 || version == 2)
                val state = when (body.readUnsignedByte()) {
                    1 -> AccountBoundArchiveBinding.Bound(
                        key = AccountBoundArchiveScopeKey(body.readUTF()),
                        verifiedWinnsUserSha256 = if (version >= 2 && body.readBoolean()) {
                            Sha256Digest.parse(body.readUTF())
                        } else null,
                    )
                    2 -> AccountBoundArchiveBinding.Invalidating(
                        if (body.readBoolean()) AccountBoundArchiveScopeKey(body.readUTF()) else null
                    )
                    else -> error("Unknown archive scope binding")
                }
                // The payload must be consumed exactly, with no leftover bytes.
                require(body.read() == -1)
                return state
            }
        }
    }

    private companion object {
        val PROCESS_LOCK = Any()
    }
}
