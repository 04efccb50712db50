/*
 * Keeps a file-based record of save operations for each account scope under a private root
 * directory. Each scope directory holds request files with the descriptor, optional checkpoint
 * files, terminal files with the outcome, an optional account.fenced marker and a data folder.
 * Every store operation except accountDataRoot runs inside guarded, which takes a per-path
 * in-process lock and then an OS file lock, and maps any thrown exception to a fallback result.
 * Records are written by writeCreateOnly as checksummed envelopes in a temp file that is then
 * moved into place, and each read re-checks the envelope, the codec and how the records relate to
 * each other.
 */
package com.caltania.winns.backup.save

import android.content.Context
import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.model.GameId
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * An operation id is the literal prefix followed by 64 lowercase hex characters.
 */
internal val OPERATION_ID_PATTERN = Regex("oss-[0-9a-f]{64}")
/**
 * Nonces must be exactly 32 lowercase hex characters, and operationId rejects anything else.
 */
internal val NONCE_PATTERN = Regex("[0-9a-f]{32}")

/**
 * Scope key for an account is the SHA-256 of the user id's UTF-8 bytes, and the scope directory is
 * named by this digest rather than by the user id.
 */
fun ossSaveAccountScope(userId: String): Sha256Digest = Sha256Digest.ofBytes(userId.toByteArray(StandardCharsets.UTF_8))

/** Derives a deterministic operation id by hashing the kind, both identifiers and the nonce. */
internal fun operationId(
    kind: OssSaveOperationKind,
    target: GameId,
    scope: Sha256Digest,
    nonce: String,
): OssSaveOperationId {
    // A bad nonce throws IllegalArgumentException before any hashing.
    require(NONCE_PATTERN.matches(nonce))
    val bytes =
        ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { out ->
                out.writeUTF("WINNS_OSS_SAVE_OPERATION_V1")
                // writeUTF puts a length before each field, so different field values cannot run
                // together into the same bytes; changing the tag, the order or the fields changes
                // every id.
                out.writeUTF(kind.name)
                out.writeUTF(target.value)
                out.writeUTF(scope.value)
                out.writeUTF(nonce)
            }
            // Read only after the data stream is closed, so every byte it wrote is in buffer.
            buffer.toByteArray()
        }
    // The id is the prefix plus the digest value, and the store uses it as the stem of record file
    // names.
    return OssSaveOperationId("oss-${Sha256Digest.ofBytes(bytes).value}")
}

/**
 * Checkpoints and terminal records store this digest to tie themselves to one exact request.
 */
internal fun descriptorDigest(descriptor: OssSaveOperationDescriptor): Sha256Digest =
    OssSaveOperationStore.requestDigest(descriptor)

/**
 * Writes a 4-byte byte length, then the UTF-8 bytes. Empty text, text over 2048 encoded bytes and
 * any control character are rejected, so readText accepts anything this writes; for example "é"
 * counts as 2 bytes, not 1.
 */
internal fun DataOutputStream.writeText(value: String) {
    val bytes = value.toByteArray(StandardCharsets.UTF_8)
    require(bytes.size in 1..2048 && value.none { it.isISOControl() })
    writeInt(bytes.size)
    write(bytes)
}

/**
 * Mirrors writeText: the length is range-checked before allocating, and decoding is strict, so
 * malformed UTF-8 throws instead of being replaced.
 */
internal fun DataInputStream.readText(): String {
    val size = readInt()
    require(size in 1..2048)
    val bytes = ByteArray(size)
    readFully(bytes)
    val value = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
    // Bytes that decode cleanly but contain control characters are still refused.
    require(value.none { it.isISOControl() })
    return value
}

/**
 * A one-byte presence flag comes first, so null is stored as a single false byte with no text
 * after it.
 */
internal fun DataOutputStream.writeNullableText(value: String?) {
    writeBoolean(value != null)
    if (value != null) writeText(value)
}

internal fun DataInputStream.readNullableText(): String? = if (readBoolean()) readText() else null

/**
 * Same layout as writeNullableText: a presence flag, then 8 bytes only when the value is non-null.
 */
internal fun DataOutputStream.writeNullableLong(value: Long?) {
    writeBoolean(value != null)
    if (value != null) writeLong(value)
}

internal fun DataInputStream.readNullableLong(): Long? = if (readBoolean()) readLong() else null

/**
 * Gets a new MessageDigest on each call, so no digest state is shared between calls.
 */
internal fun sha256(value: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(value)

@Suppress("TooManyFunctions")
internal class OssSaveOperationStore(

    privateRoot: Path,
) {
    // Roots the store in the app's no-backup files directory, which the platform leaves out of its
    // backups.
    constructor(context: Context) : this(context.applicationContext.noBackupFilesDir.toPath())

    // Normalized absolute root; every derived path is checked with startsWith against it.
    private val privateRoot = privateRoot.toAbsolutePath().normalize()
    private val storeRoot = this.privateRoot.resolve(STORE_RELATIVE_ROOT).normalize()
    private val scopesRoot = storeRoot.resolve("scopes").normalize()
    private val lockFile = storeRoot.resolve("operations.lock").normalize()
    // One ReentrantLock per lock-file path, shared by every store instance in the process. It is
    // needed because an OS file lock does not exclude threads of the same JVM, and a second lock()
    // call from that JVM throws OverlappingFileLockException.
    private val processLock = locks.computeIfAbsent(lockFile.toString()) { ReentrantLock() }

    init {
        // Fails construction if a normalized store path would leave the root.
        require(this.privateRoot.isAbsolute && storeRoot.startsWith(this.privateRoot))
        require(scopesRoot.startsWith(storeRoot) && lockFile.parent == storeRoot)
    }

    // Only computes the path: it creates nothing and takes no lock, and prepareScope is what
    // creates the folder.
    fun accountDataRoot(accountScopeSha256: Sha256Digest): Path =
        scopeRoot(accountScopeSha256).resolve("data").normalize().also {
            require(it.parent == scopeRoot(accountScopeSha256))
        }

    // Registers an operation. The steps run in order: fence check, removal of leftover temp files,
    // validation of the whole scope, pruning, then deduplication. Any failed check gives
    // Unavailable rather than a partial write.
    fun create(descriptor: OssSaveOperationDescriptor): OssSaveOperationCreateResult = guarded {
        val scope = prepareScope(descriptor.accountScopeSha256)
        if (isFenced(scope)) return@guarded OssSaveOperationCreateResult.Fenced
        discardInterruptedWrites(scope)
        val pending = scanPendingLocked(descriptor.accountScopeSha256, scope)
            ?: return@guarded OssSaveOperationCreateResult.Unavailable
        if (!pruneTerminalRecordsLocked(descriptor.accountScopeSha256, scope)) {
            return@guarded OssSaveOperationCreateResult.Unavailable
        }
        // A pending operation with the same kind and game is returned instead, even if its id
        // differs, so create never adds a second one.
        pending.firstOrNull { it.kind == descriptor.kind && it.runtimeGameId == descriptor.runtimeGameId }
            ?.let { return@guarded OssSaveOperationCreateResult.Ready(it, true) }
        // A scope holds at most 16 pending operations, and at 16 a new request is refused.
        if (pending.size >= MAX_PENDING_OPERATIONS) return@guarded OssSaveOperationCreateResult.Unavailable
        val path = requestPath(scope, descriptor.operationId)
        // The id is already on disk, whether pending or finished: an identical descriptor is
        // Ready, while the same id with, say, a different createdAtEpochMillis is Conflict.
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            val existing = readDescriptor(path) ?: return@guarded OssSaveOperationCreateResult.Unavailable
            return@guarded if (existing == descriptor) OssSaveOperationCreateResult.Ready(existing, true)
            else OssSaveOperationCreateResult.Conflict
        }
        // Reading the record back after writing it means a record that did not land intact is
        // reported Unavailable, not Ready.
        writeCreateOnly(path, descriptorCodec.encode(descriptor))
        readDescriptor(path)?.takeIf { it == descriptor }?.let { OssSaveOperationCreateResult.Ready(it, false) }
            ?: OssSaveOperationCreateResult.Unavailable
    }.getOrDefault(OssSaveOperationCreateResult.Unavailable)

    // Missing when there is no request file; Corrupt when the request is unreadable or names
    // another id or scope; Terminal when a matching terminal record exists; otherwise Pending.
    fun readPending(
        accountScopeSha256: Sha256Digest,
        operationId: OssSaveOperationId,
    ): OssSaveOperationReadResult = guarded {
        val scope = prepareScope(accountScopeSha256)
        discardInterruptedWrites(scope)
        // Temp files are removed before the fence check here, the reverse of the order in create.
        if (isFenced(scope)) return@guarded OssSaveOperationReadResult.Fenced
        val requestPath = requestPath(scope, operationId)
        if (!Files.exists(requestPath, LinkOption.NOFOLLOW_LINKS)) return@guarded OssSaveOperationReadResult.Missing
        val descriptor = readDescriptor(requestPath)
            ?: return@guarded OssSaveOperationReadResult.Corrupt
        if (descriptor.operationId != operationId || descriptor.accountScopeSha256 != accountScopeSha256) {
            return@guarded OssSaveOperationReadResult.Corrupt
        }
        readTerminalLocked(scope, descriptor)
            ?: run {
                // A terminal file that exists but fails readTerminalLocked's checks makes the
                // operation Corrupt, so a damaged outcome is not reported as Pending.
                if (Files.exists(terminalPath(scope, operationId), LinkOption.NOFOLLOW_LINKS)) {
                    OssSaveOperationReadResult.Corrupt
                } else OssSaveOperationReadResult.Pending(descriptor)
            }
    }.getOrDefault(OssSaveOperationReadResult.Unavailable)

    // Any inconsistency anywhere in the scope makes the whole scan Unavailable rather than
    // returning a partial list.
    fun scanPending(accountScopeSha256: Sha256Digest): OssSaveOperationScanResult = guarded {
        val scope = prepareScope(accountScopeSha256)
        discardInterruptedWrites(scope)
        if (isFenced(scope)) return@guarded OssSaveOperationScanResult.Fenced
        scanPendingLocked(accountScopeSha256, scope)
            ?.let(OssSaveOperationScanResult::Loaded)
            ?: OssSaveOperationScanResult.Unavailable
    }.getOrDefault(OssSaveOperationScanResult.Unavailable)

    // Writes a checkpoint at most once. It returns true when the stored checkpoint equals the
    // given one, whether it was just written or already there, and false when a different
    // checkpoint is present, which is left untouched.
    fun createCheckpointIfAbsent(
        descriptor: OssSaveOperationDescriptor,
        checkpoint: OssSaveOperationCheckpoint,
    ): Boolean = guarded {
        // A require failure throws, and guarded turns that into false.
        require(checkpoint.operationId == descriptor.operationId)
        require(checkpoint.kind == descriptor.kind)
        require(checkpoint.requestSha256 == descriptorDigest(descriptor))
        val scope = prepareScope(descriptor.accountScopeSha256)
        if (isFenced(scope)) return@guarded false
        // The request file must still hold exactly this descriptor; a missing or changed request
        // gives false.
        if (readDescriptor(requestPath(scope, descriptor.operationId)) != descriptor) return@guarded false
        val path = checkpointPath(scope, descriptor.operationId)
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            readCheckpoint(path, descriptor) == checkpoint
        } else {
            writeCreateOnly(path, checkpointCodec.encode(checkpoint))
            readCheckpoint(path, descriptor) == checkpoint
        }
    }.getOrDefault(false)

    // Has no fence check, so checkpoints stay readable in a fenced scope.
    fun readCheckpoint(descriptor: OssSaveOperationDescriptor): OssSaveCheckpointReadResult = guarded {
        val scope = prepareScope(descriptor.accountScopeSha256)
        // Corrupt covers both a request that no longer matches and a checkpoint that fails
        // readCheckpoint's match against the descriptor.
        if (readDescriptor(requestPath(scope, descriptor.operationId)) != descriptor) {
            return@guarded OssSaveCheckpointReadResult.Corrupt
        }
        val path = checkpointPath(scope, descriptor.operationId)
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return@guarded OssSaveCheckpointReadResult.Missing
        readCheckpoint(path, descriptor)
            ?.let(OssSaveCheckpointReadResult::Found)
            ?: OssSaveCheckpointReadResult.Corrupt
    }.getOrDefault(OssSaveCheckpointReadResult.Unavailable)

    // Records the outcome once. The completion time is raised to at least createdAt because
    // readTerminalLocked rejects an earlier one; for example, createdAt 5000 with a clock reading
    // of 4000 stores 5000.
    fun markTerminal(
        descriptor: OssSaveOperationDescriptor,
        outcome: OssSaveOperationTerminalOutcome,
        completedAtEpochMillis: Long = System.currentTimeMillis(),
    ): Boolean = guarded {
        val scope = prepareScope(descriptor.accountScopeSha256)
        if (readDescriptor(requestPath(scope, descriptor.operationId)) != descriptor) return@guarded false
        val terminal = TerminalRecord(
            operationId = descriptor.operationId,
            accountScopeSha256 = descriptor.accountScopeSha256,
            requestSha256 = descriptorDigest(descriptor),
            outcome = outcome,
            completedAtEpochMillis = maxOf(descriptor.createdAtEpochMillis, completedAtEpochMillis),
        )
        val path = terminalPath(scope, descriptor.operationId)
        // An existing record counts as success when id, scope, request digest and outcome match,
        // and its timestamp is ignored, so repeating the call later still returns true. A decode
        // failure here throws and becomes false.
        val stored = if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            terminalCodec.decode(readEnvelope(path, TERMINAL_MAGIC)).let {
                it.operationId == terminal.operationId &&
                    it.accountScopeSha256 == terminal.accountScopeSha256 &&
                    it.requestSha256 == terminal.requestSha256 &&
                    it.outcome == terminal.outcome
            }
        } else {
            writeCreateOnly(path, terminalCodec.encode(terminal))
            terminalCodec.decode(readEnvelope(path, TERMINAL_MAGIC)) == terminal
        }
        // Pruning runs only after a successful record, and its own result does not change the
        // returned value.
        if (stored) pruneTerminalRecordsLocked(descriptor.accountScopeSha256, scope)
        stored
    }.getOrDefault(false)

    // Writes account.fenced holding the scope digest, which makes create, readPending and
    // scanPending refuse work. A marker already holding this digest counts as success.
    fun fence(accountScopeSha256: Sha256Digest): Boolean = guarded {
        val marker = prepareScope(accountScopeSha256).resolve("account.fenced").normalize()
        if (Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) readFence(marker) == accountScopeSha256
        else {
            writeCreateOnly(marker, fenceCodec.encode(accountScopeSha256))
            readFence(marker) == accountScopeSha256
        }
    }.getOrDefault(false)

    // all stops at the first scope that fails, so later scopes stay unfenced. An unexpected entry
    // under scopes makes knownScopesLocked fail the whole call before any marker is written.
    fun fenceAllKnownScopes(): Boolean = guarded {
        val scopes = knownScopesLocked() ?: return@guarded false
        scopes.all { (scopeDigest, scope) ->
            val marker = scope.resolve("account.fenced").normalize()
            if (Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) readFence(marker) == scopeDigest
            else {
                writeCreateOnly(marker, fenceCodec.encode(scopeDigest))
                readFence(marker) == scopeDigest
            }
        }
    }.getOrDefault(false)

    // A missing marker means the scope is already active, so this returns true. A marker holding
    // another digest stays in place and the call returns false.
    fun activate(accountScopeSha256: Sha256Digest): Boolean = guarded {
        val scope = prepareScope(accountScopeSha256)
        val marker = scope.resolve("account.fenced").normalize()
        if (!Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) return@guarded true
        if (readFence(marker) != accountScopeSha256) return@guarded false
        Files.delete(marker)
        // Forces the directory so the deletion persists across a crash.
        forceDirectory(scope)
        !Files.exists(marker, LinkOption.NOFOLLOW_LINKS)
    }.getOrDefault(false)

    // Runs on fenced scopes too. all stops at the first operation it cannot mark, and pruning
    // follows only when every mark succeeded.
    fun cancelAll(accountScopeSha256: Sha256Digest): Boolean = guarded {
        val scope = prepareScope(accountScopeSha256)
        val pending = scanPendingLocked(accountScopeSha256, scope) ?: return@guarded false
        pending.all { markTerminalLocked(scope, it, OssSaveOperationTerminalOutcome.CANCELLED) }
            .also { if (it) pruneTerminalRecordsLocked(accountScopeSha256, scope) }
    }.getOrDefault(false)

    // A scope whose scan fails counts as a failure and stops the iteration over the remaining
    // scopes.
    fun cancelAllKnownScopes(): Boolean = guarded {
        val scopes = knownScopesLocked() ?: return@guarded false
        scopes.all { (scopeDigest, scope) ->
            val result = scanPendingLocked(scopeDigest, scope)
                ?.all { descriptor ->
                    markTerminalLocked(scope, descriptor, OssSaveOperationTerminalOutcome.CANCELLED)
                }
                ?: false
            if (result) pruneTerminalRecordsLocked(scopeDigest, scope)
            result
        }
    }.getOrDefault(false)

    // Keeps at most 64 terminal records per scope by deleting the oldest ones together with their
    // request and checkpoint. For example, with 70 terminals the 6 with the smallest completion
    // times go. Every terminal is decoded and checked before anything is deleted, and any failure
    // returns false.
    private fun pruneTerminalRecordsLocked(
        accountScopeSha256: Sha256Digest,
        scope: Path,
    ): Boolean {
        val terminals = Files.newDirectoryStream(scope, "*.terminal").use { it.toList() }
        // At or below the limit nothing is decoded.
        if (terminals.size <= MAX_TERMINAL_RECORDS) return true
        terminals.map { path ->
            val terminal = runCatching { terminalCodec.decode(readEnvelope(path, TERMINAL_MAGIC)) }
                .getOrNull() ?: return false
            // Aborts if a record names another scope or if its file name does not match its own
            // id.
            if (terminal.accountScopeSha256 != accountScopeSha256 ||
                path != terminalPath(scope, terminal.operationId)
            ) {
                return false
            }
            terminal to path
        }
            .sortedWith { (left, leftPath), (right, rightPath) ->
                val completed = left.completedAtEpochMillis.compareTo(right.completedAtEpochMillis)
                // Oldest first, with ties broken by file name so the same set is always chosen.
                if (completed != 0) completed
                else leftPath.fileName.toString().compareTo(rightPath.fileName.toString())
            }
            .take(terminals.size - MAX_TERMINAL_RECORDS)
            .forEach { (terminal, terminalPath) ->
                val requestPath = requestPath(scope, terminal.operationId)
                // The request must match the terminal's digest before it is removed; a mismatch
                // stops pruning at this point, which can be after earlier records were already
                // deleted.
                if (Files.exists(requestPath, LinkOption.NOFOLLOW_LINKS)) {
                    val descriptor = readDescriptor(requestPath) ?: return false
                    if (descriptor.accountScopeSha256 != accountScopeSha256 ||
                        descriptorDigest(descriptor) != terminal.requestSha256
                    ) {
                        return false
                    }
                    // The checkpoint goes before the request because scanPendingLocked rejects a
                    // checkpoint without a request. The terminal goes last, and scanPendingLocked
                    // accepts a terminal left without its request.
                    Files.deleteIfExists(checkpointPath(scope, terminal.operationId))
                    Files.delete(requestPath)
                    forceDirectory(scope)
                }
                Files.delete(terminalPath)
                forceDirectory(scope)
            }
        return true
    }

    // Returns every scope directory with its parsed digest, sorted by name. It returns null when
    // there are more than 256 entries or any entry is a symlink, not a directory, or not 64 hex
    // characters, so callers act on all scopes or none.
    private fun knownScopesLocked(): List<Pair<Sha256Digest, Path>>? {
        ensureDirectory(scopesRoot)
        val paths = Files.newDirectoryStream(scopesRoot).use { it.toList() }
        if (paths.size > MAX_KNOWN_ACCOUNT_SCOPES) return@knownScopesLocked null
        return paths.sortedBy { it.fileName.toString() }.map { path ->
            if (Files.isSymbolicLink(path) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                return@knownScopesLocked null
            }
            if (!ACCOUNT_SCOPE_PATTERN.matches(path.fileName.toString())) return@knownScopesLocked null
            val scopeDigest = runCatching { Sha256Digest.parse(path.fileName.toString()) }.getOrNull()
                ?: return@knownScopesLocked null
            scopeDigest to path
        }
    }

    // Validates the whole scope directory and returns the descriptors that have no terminal
    // record, in file-name order. It returns null on more than 1024 entries, any unexpected name,
    // or any record that fails its checks.
    private fun scanPendingLocked(
        accountScopeSha256: Sha256Digest,
        scope: Path,
    ): List<OssSaveOperationDescriptor>? {
        val children = Files.newDirectoryStream(scope).use { it.toList() }
        if (children.size > MAX_SCOPE_ENTRIES) return null
        // A leftover temp file is not an allowed name, which is why create and scanPending call
        // discardInterruptedWrites before this runs.
        val allowedChildren = children.all {
            when (val name = it.fileName.toString()) {
                "account.fenced", "data" -> true
                else -> REQUEST_FILE_PATTERN.matches(name) ||
                    CHECKPOINT_FILE_PATTERN.matches(name) ||
                    TERMINAL_FILE_PATTERN.matches(name)
            }
        }
        if (!allowedChildren) return null
        val requests = children.filter { REQUEST_FILE_PATTERN.matches(it.fileName.toString()) }
            .sortedWith { left, right -> left.fileName.toString().compareTo(right.fileName.toString()) }
        // mapNotNull drops operations that have a valid terminal record. The inner return null
        // exits scanPendingLocked itself, so one bad file aborts the whole scan.
        val pending = requests.mapNotNull { path ->
            val descriptor = readDescriptor(path) ?: return null
            if (descriptor.accountScopeSha256 != accountScopeSha256 ||
                path != requestPath(scope, descriptor.operationId)
            ) {
                return null
            }
            val checkpoint = checkpointPath(scope, descriptor.operationId)
            if (Files.exists(checkpoint, LinkOption.NOFOLLOW_LINKS) &&
                readCheckpoint(checkpoint, descriptor) == null
            ) {
                return null
            }
            val terminal = terminalPath(scope, descriptor.operationId)
            if (Files.exists(terminal, LinkOption.NOFOLLOW_LINKS)) {
                if (readTerminalLocked(scope, descriptor) == null) return null
                null
            } else descriptor
        }
        // Each request's name was already checked against its own id, so these names are the known
        // operation ids.
        val operationIds = requests.mapTo(linkedSetOf()) { it.fileName.toString().removeSuffix(".request") }
        // A checkpoint without its request makes the scope invalid.
        children.filter { CHECKPOINT_FILE_PATTERN.matches(it.fileName.toString()) }.forEach { path ->
            val operationId = path.fileName.toString().removeSuffix(".checkpoint")
            if (operationId !in operationIds) return null
        }
        children.filter { TERMINAL_FILE_PATTERN.matches(it.fileName.toString()) }.forEach { path ->
            val operationId = path.fileName.toString().removeSuffix(".terminal")
            // A terminal without a request is allowed, as can remain when pruning stops after
            // deleting the request, but it must still decode and name its own id and this scope.
            if (operationId !in operationIds) {
                val terminal = runCatching { terminalCodec.decode(readEnvelope(path, TERMINAL_MAGIC)) }
                    .getOrNull() ?: return null
                if (terminal.operationId.value != operationId ||
                    terminal.accountScopeSha256 != accountScopeSha256
                ) {
                    return null
                }
            }
        }
        return pending
    }

    // Under-lock variant used by the cancel paths. It clamps the timestamp like markTerminal and
    // accepts an existing record matching id, scope, digest and outcome. A decode failure returns
    // false rather than throwing.
    private fun markTerminalLocked(
        scope: Path,
        descriptor: OssSaveOperationDescriptor,
        outcome: OssSaveOperationTerminalOutcome,
    ): Boolean {
        val terminal = TerminalRecord(
            operationId = descriptor.operationId,
            accountScopeSha256 = descriptor.accountScopeSha256,
            requestSha256 = descriptorDigest(descriptor),
            outcome = outcome,
            completedAtEpochMillis = maxOf(descriptor.createdAtEpochMillis, System.currentTimeMillis()),
        )
        val path = terminalPath(scope, descriptor.operationId)
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            val existing = runCatching { terminalCodec.decode(readEnvelope(path, TERMINAL_MAGIC)) }
                .getOrNull() ?: return false
            return existing.operationId == terminal.operationId &&
                existing.accountScopeSha256 == terminal.accountScopeSha256 &&
                existing.requestSha256 == terminal.requestSha256 &&
                existing.outcome == terminal.outcome
        }
        writeCreateOnly(path, terminalCodec.encode(terminal))
        return runCatching { terminalCodec.decode(readEnvelope(path, TERMINAL_MAGIC)) }.getOrNull() == terminal
    }

    // Returns Terminal only for a record that decodes, matches the descriptor's id, scope and
    // request digest, and does not predate its creation. Null means the record is absent or
    // invalid, and callers tell these apart by whether the file exists.
    private fun readTerminalLocked(
        scope: Path,
        descriptor: OssSaveOperationDescriptor,
    ): OssSaveOperationReadResult.Terminal? {
        val path = terminalPath(scope, descriptor.operationId)
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null
        val terminal = runCatching { terminalCodec.decode(readEnvelope(path, TERMINAL_MAGIC)) }.getOrNull()
        if (terminal == null ||
            terminal.operationId != descriptor.operationId ||
            terminal.accountScopeSha256 != descriptor.accountScopeSha256 ||
            terminal.requestSha256 != descriptorDigest(descriptor) ||
            terminal.completedAtEpochMillis < descriptor.createdAtEpochMillis
        ) {
            return null
        }
        return OssSaveOperationReadResult.Terminal(descriptor, terminal.outcome)
    }

    // Any failure becomes null: an unsafe path, a bad envelope, or bad fields.
    private fun readDescriptor(path: Path): OssSaveOperationDescriptor? = runCatching {
        descriptorCodec.decode(readEnvelope(path, REQUEST_MAGIC))
    }.getOrNull()

    // Also null when the checkpoint decodes but belongs to another operation, kind or request
    // digest.
    private fun readCheckpoint(
        path: Path,
        descriptor: OssSaveOperationDescriptor,
    ): OssSaveOperationCheckpoint? = runCatching {
        checkpointCodec.decode(readEnvelope(path, CHECKPOINT_MAGIC))
    }.getOrNull()?.takeIf {
        it.operationId == descriptor.operationId &&
            it.kind == descriptor.kind &&
            it.requestSha256 == descriptorDigest(descriptor)
    }

    // Null if the marker is unreadable; callers compare the result with the expected digest.
    private fun readFence(path: Path): Sha256Digest? = runCatching {
        fenceCodec.decode(readEnvelope(path, FENCE_MAGIC))
    }.getOrNull()

    // Checks only that the marker exists, so even an unreadable marker fences the scope.
    private fun isFenced(scope: Path): Boolean =
        Files.exists(scope.resolve("account.fenced").normalize(), LinkOption.NOFOLLOW_LINKS)

    // Creates or verifies every directory down to the scope's data folder, plus the lock file,
    // checking each path component for links on every call.
    private fun prepareScope(accountScopeSha256: Sha256Digest): Path {
        ensureDirectory(privateRoot)
        ensureDirectory(storeRoot)
        ensureDirectory(scopesRoot)
        if (!Files.exists(lockFile, LinkOption.NOFOLLOW_LINKS)) {
            // FileAlreadyExistsException from a concurrent creator is ignored, and the
            // regular-file check follows either way.
            runCatching { Files.createFile(lockFile) }.onFailure {
                if (it !is FileAlreadyExistsException) throw it
            }
        }
        requireRegularFile(lockFile)
        return scopeRoot(accountScopeSha256).also {
            ensureDirectory(it)
            ensureDirectory(it.resolve("data").normalize())
        }
    }

    // Deletes temp files left by an interrupted writeCreateOnly; a record only appears at its
    // final name after the move, so these hold no committed record.
    private fun discardInterruptedWrites(scope: Path) {
        Files.newDirectoryStream(scope).use { entries ->
            entries.filter { TEMP_FILE_PATTERN.matches(it.fileName.toString()) }.forEach {
                // A temp-named entry that is not a regular file throws and fails the caller.
                requireRegularFile(it)
                Files.delete(it)
            }
        }
        // Forces the directory so the deletions are durable.
        forceDirectory(scope)
    }

    // The parent check rejects a digest value that would resolve outside scopesRoot, for example
    // one containing separators.
    private fun scopeRoot(accountScopeSha256: Sha256Digest): Path =
        scopesRoot.resolve(accountScopeSha256.value).normalize().also {
            require(it.parent == scopesRoot && it.startsWith(storeRoot))
        }

    // Record paths get the same parent check, so an id cannot address a file outside its scope.
    private fun requestPath(scope: Path, operationId: OssSaveOperationId): Path =
        scope.resolve("${operationId.value}.request").normalize().also { require(it.parent == scope) }

    private fun checkpointPath(scope: Path, operationId: OssSaveOperationId): Path =
        scope.resolve("${operationId.value}.checkpoint").normalize().also { require(it.parent == scope) }

    private fun terminalPath(scope: Path, operationId: OssSaveOperationId): Path =
        scope.resolve("${operationId.value}.terminal").normalize().also { require(it.parent == scope) }

    // Writes a record so that readers see either no file or the full envelope. The file name
    // selects the magic. Callers check under the lock that the destination is absent before
    // calling.
    private fun writeCreateOnly(
        destination: Path,
        payload: ByteArray,
    ) {
        require(destination.parent != null && destination.startsWith(storeRoot))
        val magic = when {
            destination.fileName.toString().endsWith(".request") -> REQUEST_MAGIC
            destination.fileName.toString().endsWith(".checkpoint") -> CHECKPOINT_MAGIC
            destination.fileName.toString().endsWith(".terminal") -> TERMINAL_MAGIC
            destination.fileName.toString() == "account.fenced" -> FENCE_MAGIC
            else -> error("Unknown OSS operation record")
        }
        val envelope = envelope(magic, payload)
        // The temp name is a dot, the destination name, a random UUID and .tmp, which is what
        // TEMP_FILE_PATTERN matches for discardInterruptedWrites.
        val temporary = destination.parent
            .resolve(".${destination.fileName}.${UUID.randomUUID()}.tmp").normalize()
        require(temporary.parent == destination.parent)
        try {
            FileChannel.open(
                temporary,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS,
            ).use { channel ->
                val buffer = ByteBuffer.wrap(envelope)
                // Channel writes may be partial, so this loops; a zero-byte write is treated as a
                // failure instead of spinning.
                while (buffer.hasRemaining()) {
                    check(channel.write(buffer) > 0)
                }
                // Data and metadata reach storage before the move, so the moved file is not empty
                // after a crash.
                channel.force(true)
            }
            try {
                Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                // Without REPLACE_EXISTING this plain move throws if the destination already
                // exists.
                Files.move(temporary, destination)
            }
            // Makes the new directory entry durable.
            forceDirectory(destination.parent)
        } finally {
            // After a successful move the temp file is gone, so this only removes it after a
            // failure.
            Files.deleteIfExists(temporary)
        }
    }

    // Throws unless the file is a regular non-link file of allowed size with the right magic,
    // version and length, no trailing bytes, and a matching payload SHA-256.
    private fun readEnvelope(path: Path, expectedMagic: Long): ByteArray {
        requireRegularFile(path)
        val size = Files.size(path)
        // Checking the size first refuses oversized files before any payload is allocated.
        require(size in MIN_ENVELOPE_BYTES..MAX_ENVELOPE_BYTES)
        return DataInputStream(Files.newInputStream(path).buffered()).use { input ->
            require(input.readLong() == expectedMagic)
            require(input.readInt() == FORMAT_VERSION)
            val payloadLength = input.readInt()
            require(payloadLength in 1..MAX_PAYLOAD_BYTES)
            val expectedSha256 = ByteArray(SHA256_BYTES).also(input::readFully)
            val payload = ByteArray(payloadLength).also(input::readFully)
            // The declared length must cover the rest of the file exactly.
            require(input.read() == -1)
            // MessageDigest.isEqual compares the stored and computed hashes.
            require(MessageDigest.isEqual(expectedSha256, sha256(payload)))
            payload
        }
    }

    // Layout: magic, format version, payload length, SHA-256 of the payload, payload.
    private fun envelope(magic: Long, payload: ByteArray): ByteArray {
        // The header is 8 bytes of magic plus 4 of version plus 4 of length, 16 in total, which is
        // the 16L in the envelope size limits; a 1-byte payload gives a 49-byte file.
        require(payload.size in 1..MAX_PAYLOAD_BYTES)
        return ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeLong(magic)
                output.writeInt(FORMAT_VERSION)
                output.writeInt(payload.size)
                output.write(sha256(payload))
                output.write(payload)
            }
        }.toByteArray()
    }

    // Walks down from privateRoot one component at a time, creating missing directories and
    // throwing IOException on any component that is a link or not a directory.
    private fun ensureDirectory(path: Path) {
        val absolute = path.toAbsolutePath().normalize()
        // Paths outside privateRoot are rejected before anything is created.
        require(absolute.startsWith(privateRoot))
        if (!Files.exists(privateRoot, LinkOption.NOFOLLOW_LINKS)) Files.createDirectories(privateRoot)
        requireDirectory(privateRoot)
        var current = privateRoot
        privateRoot.relativize(absolute).forEach {
            current = current.resolve(it).normalize()
            require(current.startsWith(privateRoot))
            if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                // A concurrent creator's FileAlreadyExistsException is tolerated.
                runCatching { Files.createDirectory(current) }.onFailure { failure ->
                    if (failure !is FileAlreadyExistsException) throw failure
                }
            }
            requireDirectory(current)
        }
    }

    // Throws IOException for a link or a non-directory, and the check does not follow links.
    private fun requireDirectory(path: Path) {
        if (Files.isSymbolicLink(path) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw IOException("Unsafe OSS operation directory")
        }
    }

    // Throws IOException unless the path is a regular file that is not a link.
    private fun requireRegularFile(path: Path) {
        if (Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw IOException("Unsafe OSS operation record")
        }
    }

    // Forcing a read-only channel on the directory flushes changes to its entries, such as moves
    // and deletions.
    private fun forceDirectory(path: Path) {
        FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use {
            it.force(true)
        }
    }

    // Runs block under the in-process lock and then an exclusive OS lock on operations.lock, so
    // other processes using the same files wait too. Exceptions, including require failures,
    // become a failed Result for getOrDefault. Code inside block must not call guarded again,
    // because a second lock() from this process would throw.
    private fun <T> guarded(block: () -> T): Result<T> = runCatching {
        processLock.withLock {
            ensureDirectory(privateRoot)
            ensureDirectory(storeRoot)
            if (!Files.exists(lockFile, LinkOption.NOFOLLOW_LINKS)) {
                runCatching { Files.createFile(lockFile) }.onFailure {
                    if (it !is FileAlreadyExistsException) throw it
                }
            }
            requireRegularFile(lockFile)
            RandomAccessFile(lockFile.toFile(), "rw").channel.use { channel ->
                channel.lock().use { block() }
            }
        }
    }

    // Stored outcome of one operation; requestSha256 ties it to the exact encoded request.
    internal data class TerminalRecord(
        val operationId: OssSaveOperationId,
        val accountScopeSha256: Sha256Digest,
        val requestSha256: Sha256Digest,
        val outcome: OssSaveOperationTerminalOutcome,
        val completedAtEpochMillis: Long,
    )

    companion object {
        private const val FORMAT_VERSION = 1
        /**
         * Each record kind has its own magic, so a file of one kind cannot be read as another.
         */
        private const val REQUEST_MAGIC = 6291338821787537713L
        private const val CHECKPOINT_MAGIC = 6291338821536272433L
        private const val TERMINAL_MAGIC = 6291338821821092401L
        private const val FENCE_MAGIC = 6291338821586210353L
        private const val SHA256_BYTES = 32
        /**
         * The largest payload, a checkpoint with six texts of up to 2052 bytes each plus fixed
         * fields, stays under this 16384-byte cap.
         */
        private const val MAX_PAYLOAD_BYTES = 16 * 1024
        private const val MAX_ENVELOPE_BYTES = 16L + SHA256_BYTES + MAX_PAYLOAD_BYTES
        private const val MIN_ENVELOPE_BYTES = 16L + SHA256_BYTES + 1L
        /**
         * Limits that bound how much of the directory is read; going over them gives Unavailable
         * or false.
         */
        private const val MAX_PENDING_OPERATIONS = 16
        private const val MAX_TERMINAL_RECORDS = 64
        private const val MAX_KNOWN_ACCOUNT_SCOPES = 256
        private const val MAX_SCOPE_ENTRIES = 1024
        /**
         * Location under privateRoot; every stored record is found through it.
         */
        private val STORE_RELATIVE_ROOT = Path.of(
            "winns-backup-v1",
            "save-oss",
            "operations-v1",
        )
        private val REQUEST_FILE_PATTERN = Regex("oss-[0-9a-f]{64}\\.request")
        private val CHECKPOINT_FILE_PATTERN = Regex("oss-[0-9a-f]{64}\\.checkpoint")
        private val TERMINAL_FILE_PATTERN = Regex("oss-[0-9a-f]{64}\\.terminal")
        private val ACCOUNT_SCOPE_PATTERN = Regex("[0-9a-f]{64}")
        /**
         * Matches the names writeCreateOnly uses for temp files: a leading dot, the record name, a
         * 36-character UUID, then .tmp.
         */
        private val TEMP_FILE_PATTERN = Regex(
            "\\.(?:oss-[0-9a-f]{64}\\.(?:request|checkpoint|terminal)|account\\.fenced)" +
                "\\.[0-9a-fA-F-]{36}\\.tmp",
        )
        /**
         * Shared by every instance, so two stores on the same root share one lock.
         */
        private val locks = ConcurrentHashMap<String, ReentrantLock>()

        /**
         * The field order is the on-disk format and also the input to requestDigest, so changing
         * it changes every digest stored in checkpoints and terminals.
         */
        private val descriptorCodec = BinaryCodec<OssSaveOperationDescriptor>(
            { value ->
                writeInt(FORMAT_VERSION)
                writeText(value.operationId.value)
                writeText(value.kind.name)
                writeText(value.runtimeGameId.value)
                writeText(value.accountScopeSha256.value)
                writeText(value.nonce)
                writeLong(value.createdAtEpochMillis)
            },
            {
                require(readInt() == FORMAT_VERSION)
                OssSaveOperationDescriptor(
                    operationId = OssSaveOperationId(readText()),
                    kind = OssSaveOperationKind.valueOf(readText()),
                    runtimeGameId = GameId(readText()),
                    accountScopeSha256 = Sha256Digest.parse(readText()),
                    nonce = readText(),
                    createdAtEpochMillis = readLong(),
                )
            },
        )
        /**
         * Optional fields are written with a presence flag.
         */
        private val checkpointCodec = BinaryCodec<OssSaveOperationCheckpoint>(
            { value ->
                writeInt(FORMAT_VERSION)
                writeText(value.operationId.value)
                writeText(value.requestSha256.value)
                writeText(value.kind.name)
                writeText(value.vaultId.value)
                writeLong(value.profileRevision)
                writeText(value.snapshotId.value)
                writeNullableLong(value.expectedHeadRevision)
                writeNullableText(value.parentSnapshotId?.value)
            },
            {
                require(readInt() == FORMAT_VERSION)
                OssSaveOperationCheckpoint(
                    operationId = OssSaveOperationId(readText()),
                    requestSha256 = Sha256Digest.parse(readText()),
                    kind = OssSaveOperationKind.valueOf(readText()),
                    vaultId = SaveVaultId(readText()),
                    profileRevision = readLong(),
                    snapshotId = SaveSnapshotId(readText()),
                    expectedHeadRevision = readNullableLong(),
                    parentSnapshotId = readNullableText()?.let { SaveSnapshotId(it) },
                )
            },
        )
        private val terminalCodec = BinaryCodec<TerminalRecord>(
            { value ->
                writeInt(FORMAT_VERSION)
                writeText(value.operationId.value)
                writeText(value.accountScopeSha256.value)
                writeText(value.requestSha256.value)
                writeText(value.outcome.name)
                writeLong(value.completedAtEpochMillis)
            },
            {
                require(readInt() == FORMAT_VERSION)
                TerminalRecord(
                    operationId = OssSaveOperationId(readText()),
                    accountScopeSha256 = Sha256Digest.parse(readText()),
                    requestSha256 = Sha256Digest.parse(readText()),
                    outcome = OssSaveOperationTerminalOutcome.valueOf(readText()),
                    completedAtEpochMillis = readLong(),
                )
            },
        )
        private val fenceCodec = BinaryCodec<Sha256Digest>(
            { accountScopeSha256 ->
                writeInt(FORMAT_VERSION)
                writeText(accountScopeSha256.value)
            },
            {
                require(readInt() == FORMAT_VERSION)
                Sha256Digest.parse(readText())
            },
        )

        /**
         * Covers every descriptor field, including nonce and createdAt, so any change to the
         * descriptor breaks the checkpoints and terminals tied to it.
         */
        internal fun requestDigest(descriptor: OssSaveOperationDescriptor): Sha256Digest =
            Sha256Digest.ofBytes(descriptorCodec.encode(descriptor))
    }
}
