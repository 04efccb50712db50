/*
 * Unpacks one archive group, either a single file or a multi-volume set, into a target directory,
 * reports progress through onProgress, and can delete source volumes as they are used or after
 * success. extract() is the one entry point. It first looks for an executable native 7-Zip binary
 * and runs it as a child process, reading percentages from its output. If no binary is found, or
 * the run fails on a non-RAR archive, it dispatches by format to junrar, commons-compress
 * SevenZFile, a parallel ZipFile reader or a streaming ZipInputStream reader. All paths share the
 * cancellation flag, the freed-byte and deleted-volume counters and the progress fields, and every
 * Java path checks each entry name with validateDestFile before writing. The counters are never
 * reset, so a second extract() on the same instance adds to the first run's totals.
 */
package com.caltania.winns.archive

import android.content.Context
import android.content.pm.ApplicationInfo
import com.github.junrar.Archive
import com.caltania.winns.storage.StorageSpaceRequiredException
import dev.obnofen.core.domain.ArchiveFormat
import dev.obnofen.core.domain.HandheldArchiveGroup
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.SeekableByteChannel
import java.nio.file.StandardOpenOption
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import java.util.zip.CRC32
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.apache.commons.compress.archivers.sevenz.SevenZFile

/**
 * context may be null; then no app directories are searched for the native binary and the child
 * process runs in targetDir. onProgress is called on the extracting thread, and in the parallel
 * ZIP path from several pool threads at once.
 */
class HandheldArchiveExtractor(
    private val group: HandheldArchiveGroup,
    private val targetDir: File,
    private val strategy: ExtractionStrategy,
    private val context: Context?,
    internal val onProgress: (ExtractionProgress) -> Unit
) {
    /**
     * Running totals of source bytes deleted and of files deleted. The volume-manager callbacks
     * and the final delete steps add to them, and each progress report copies them.
     */
    internal var freedBytes: Long = 0
    internal var deletedVolumesCount: Int = 0
    /**
     * Packed size of the whole group. Every path divides by it to get percent, and the native path
     * multiplies its percentage by it to get a byte count.
     */
    internal val totalBytes: Long = group.totalSizeBytes
    /**
     * Set by cancel() from any thread. Each extraction loop polls it between entries and between
     * buffer reads, and returns false once it is set.
     */
    private val isCancelled = AtomicBoolean(false)
    /**
     * Non-null only while the native 7-Zip child runs, so cancel() can kill it; that method's
     * finally block clears it.
     */
    private var nativeProcess: Process? = null

    /**
     * Cancellation is cooperative for the Java paths, which stop at their next poll, while a
     * running native process is killed at once; either way extract() then returns false.
     */
    fun cancel() {
        isCancelled.set(true)
        nativeProcess?.destroyForcibly()
    }

    /**
     * Bytes the native path last reported as done, derived from its percentage. Only that path
     * updates it, and extract() puts it in the error report.
     */
    private var processedArchiveBytes = 0L

    companion object {
        /**
         * Returns the summed uncompressed size of a single-file ZIP, or null when that cannot be
         * known. Multi-part groups and other formats give null at once. An entry of unknown size
         * (-1) makes the whole function return null, because the lambdas are inline. runCatching
         * turns an addExact overflow or an unreadable file into null. Example: entries of 100 and
         * 200 bytes plus a directory give 300.
         */
        fun unpackedSizeIfKnown(group: HandheldArchiveGroup): Long? {
            if (group.isMultiPart || group.format != ArchiveFormat.ZIP) return null
            return runCatching {
                ZipFile(group.mainFile).use { zip ->
                    zip.entries().asSequence().fold(0L) { total, entry ->
                        if (entry.isDirectory) {
                            total
                        } else {
                            if (entry.size < 0L) return null
                            Math.addExact(total, entry.size)
                        }
                    }
                }
            }.getOrNull()
        }
    }

    /**
     * Returns true only when some path finishes; cancellation gives false. CancellationException
     * and StorageSpaceRequiredException always reach the caller. Any other failure is logged,
     * reported once as a finished progress event carrying the error (unless cancelled), and turned
     * into false.
     */
    fun extract(): Boolean {
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }

        return try {
            val native7zClient = findNative7zBinary()
            if (native7zClient != null) {
                // For ZIP and 7z, a native failure falls through to the Java readers below. For
                // RAR it is rethrown to the outer catch, so RAR gets no Java attempt after a
                // native one. Example: 7-Zip exits with code 2 on a ZIP, the IOException is
                // logged, and extractZip() runs. A failure seen after cancel() returns false
                // without any report.
                try {
                    return extractWithNative7z(native7zClient)
                } catch (e: Throwable) {
                    if (e is CancellationException || e is StorageSpaceRequiredException) {
                        throw e
                    }
                    if (isCancelled.get()) {
                        return false
                    }
                    SafeLog.w("WinNS_Archive", "Native 7-Zip extraction encountered error, falling back to Java", e)
                    if (group.format == ArchiveFormat.RAR) {
                        throw e
                    }
                }
            }

            // Reached when no binary was found, or when the native run failed on a non-RAR
            // archive. Formats without their own branch are tried as single ZIP files.
            when (group.format) {
                ArchiveFormat.RAR -> extractRar()
                ArchiveFormat.SEVEN_Z -> extractSevenZ()
                ArchiveFormat.ZIP -> {
                    if (group.isMultiPart) {
                        extractMultiPartStreamZip()
                    } else {
                        extractZip()
                    }
                }
                else -> {
                    extractZip()
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException || e is StorageSpaceRequiredException) throw e
            SafeLog.e("WinNS_Archive", "Extraction error in extractor", e)
            if (!isCancelled.get()) {
                onProgress(ExtractionProgress(0f, "", processedArchiveBytes, totalBytes, freedBytes, deletedVolumesCount, isFinished = true, error = e))
            }
            false
        }
    }

    /**
     * Builds an ordered candidate list and returns the first file that exists and is executable,
     * trying setExecutable(true) on any that is not. The order sets priority: the app's native
     * library directory comes first and the debug-only paths last. Returns null when no candidate
     * qualifies, which sends extract() straight to the Java readers.
     */
    private fun findNative7zBinary(): File? {
        val candidates = mutableListOf<File>()

        // 1. nativeLibraryDir
        context?.applicationInfo?.nativeLibraryDir?.let { nativeLibDir ->
            val dir = File(nativeLibDir)
            candidates.add(File(dir, "lib7zz.so"))
            candidates.add(File(dir, "7zz"))
            candidates.add(File(dir, "arm64/lib7zz.so"))
            candidates.add(File(dir, "arm64-v8a/lib7zz.so"))
            
            // Also checks one level of subdirectories of the library directory, in whatever order
            // listFiles returns them.
            if (dir.isDirectory) {
                dir.listFiles()?.filter { it.isDirectory }?.forEach { subDir ->
                    candidates.add(File(subDir, "lib7zz.so"))
                    candidates.add(File(subDir, "7zz"))
                }
            }
        }

        // 2. /data/app
        val dataAppDir = File("/data/app")
        // Scans install directories whose name contains the app's package string and that are
        // this app's own install directory. listFiles returns null when the directory cannot be
        // read, and the scan is then skipped.
        val ownAppDir = context?.applicationInfo?.sourceDir?.let { runCatching { File(it).parentFile?.canonicalPath }.getOrNull() }
        // When ownAppDir is null, as with no context or a path that cannot be canonicalised, every
        // directory fails the filter.
        dataAppDir.listFiles()?.filter { it.isDirectory && it.name.contains("com.aijiku.winns") && ownAppDir != null && runCatching { it.canonicalPath }.getOrNull() == ownAppDir }?.forEach { appDir ->
            candidates.add(File(appDir, "lib/arm64/lib7zz.so"))
            candidates.add(File(appDir, "lib/arm64-v8a/lib7zz.so"))
            candidates.add(File(appDir, "lib/lib7zz.so"))
        }

        // 3. filesDir / cacheDir
        context?.filesDir?.let {
            candidates.add(File(it, "lib7zz.so"))
            candidates.add(File(it, "7zz"))
        }
        context?.cacheDir?.let {
            candidates.add(File(it, "lib7zz.so"))
            candidates.add(File(it, "7zz"))
        }

        // 4. /data/local/tmp (debuggable builds only)
        if (((context?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            candidates.add(File("/data/local/tmp/7zz"))
            candidates.add(File("/data/local/tmp/7zzs"))
            candidates.add(File("/data/local/tmp/lib7zz.so"))
        }

        val selected = candidates.firstOrNull { file ->
            if (!file.exists()) return@firstOrNull false
            if (!file.canExecute()) {
                // A failure to set the bit is ignored; the canExecute check after it decides.
                runCatching { file.setExecutable(true) }
            }
            file.canExecute()
        }

        if (selected != null) {
            SafeLog.i("WinNS_Archive", "Found executable native 7z binary: ${selected.absolutePath}")
        } else {
            SafeLog.w("WinNS_Archive", "No native 7z binary found among candidates: ${candidates.map { it.absolutePath }}")
        }
        return selected
    }

    private fun extractWithNative7z(binary: File): Boolean {
        // For a multi-part group, 7-Zip is given the first volume and left to open the ones after
        // it. A multi-part group with an empty volume list falls back to mainFile.
        val archiveFile = if (group.isMultiPart && group.volumes.isNotEmpty()) {
            group.volumes.first().file
        } else {
            group.mainFile
        }

        SafeLog.i("WinNS_Archive", "Starting native 7-Zip extraction: ${binary.absolutePath} on ${archiveFile.name}")

        targetDir.mkdirs()

        val rateTracker = ExtractionRateTracker(totalBytes)

        // x extracts with full paths into the -o directory, -y answers every prompt with yes, and
        // -aoa overwrites existing files without asking, so the child never waits for input;
        // -mmt=on turns on multithreading.
        val commandArgs = listOf(
            binary.absolutePath,
            "x",
            archiveFile.absolutePath,
            "-o${targetDir.absolutePath}",
            "-y",
            "-aoa",
            "-bsp1", // 推送carriage return 进度，不刷屏
            "-bso0", // 关闭标准输出
            "-bse1", // 错误信息输出到 stdout
            "-mmt=on"
        )

        val pb = ProcessBuilder(commandArgs)
        // The working directory is set only when it exists; otherwise the child inherits the
        // current one.
        val workingDir = context?.cacheDir ?: targetDir
        if (workingDir.exists()) {
            pb.directory(workingDir)
        }
        // Merging stderr into stdout lets this one loop drain all output, so neither pipe can fill
        // and stall the child, and error text also lands in recentOutput.
        pb.redirectErrorStream(true)

        val process = pb.start()
        nativeProcess = process

        // Captures the first number of one to three digits that is followed by a percent sign in a
        // line.
        val pctRegex = Pattern.compile("(\\d{1,3})%")
        val inputStream = process.inputStream
        val buffer = ByteArray(8192)
        val lineAccumulator = ByteArrayOutputStream()
        // Ring of the last 20 non-empty lines, used to explain a non-zero exit.
        val recentOutput = ArrayDeque<String>(20)

        var lastProgressUpdateTime = 0L
        var currentFileName = ""

        try {
            // Loops while the child runs or unread output remains. A read that returns no bytes
            // ends the loop once the child has exited; otherwise the loop sleeps 10 ms and polls
            // again.
            while (process.isAlive || inputStream.available() > 0) {
                if (isCancelled.get()) {
                    process.destroyForcibly()
                    return false
                }

                val bytesRead = inputStream.read(buffer)
                if (bytesRead > 0) {
                    for (i in 0 until bytesRead) {
                        val b = buffer[i].toInt()
                        // The progress line is redrawn in place, so carriage return and backspace
                        // end a line just as newline does. Runs of separators leave the
                        // accumulator empty and are skipped.
                        if (b == 13 || b == 10 || b == 8) { // \r, \n, or \b
                            if (lineAccumulator.size() > 0) {
                                // Bytes are gathered raw and decoded one line at a time, so the
                                // byte loop never splits a multi-byte UTF-8 character in a file
                                // name.
                                val line = lineAccumulator.toString("UTF-8").trim()
                                lineAccumulator.reset()

                                if (line.isNotEmpty()) {
                                    if (recentOutput.size >= 20) {
                                        recentOutput.removeFirst()
                                    }
                                    recentOutput.addLast(line)
                                    val matcher = pctRegex.matcher(line)
                                    // Lines without a percentage are only logged at debug level,
                                    // but they stay in recentOutput.
                                    if (matcher.find()) {
                                        val pct = matcher.group(1)?.toIntOrNull() ?: 0
                                        val directProgress = (pct / 100f).coerceIn(0f, 1f)

                                        // The file name comes from the text after the percentage:
                                        // what follows ' - ', ' T ' or ' U ' if one is present,
                                        // else the last space-separated token. Example: '45% 12 -
                                        // dir/a.bin' gives 45, then 'dir/a.bin', then 'a.bin'. A
                                        // tail with no space, or an all-digit result such as a
                                        // count, gives an empty name, and the previous name is
                                        // kept.
                                        val trailingPart = line.substring(matcher.end()).trim()
                                        var extractedName = if (trailingPart.contains(" - ")) {
                                            trailingPart.substringAfter(" - ").trim()
                                        } else if (trailingPart.contains(" T ")) {
                                            trailingPart.substringAfter(" T ").trim()
                                        } else if (trailingPart.contains(" U ")) {
                                            trailingPart.substringAfter(" U ").trim()
                                        } else if (trailingPart.contains(" ")) {
                                            trailingPart.substringAfterLast(" ").trim()
                                        } else {
                                            ""
                                        }

                                        if (extractedName.isNotBlank() && !extractedName.all { it.isDigit() }) {
                                            extractedName = File(extractedName).name
                                        } else {
                                            extractedName = ""
                                        }

                                        if (extractedName.isNotBlank()) {
                                            currentFileName = extractedName
                                        }

                                        // 控制进度分发上报频率
                                        val currentTime = System.currentTimeMillis()
                                        // Reports at most once every 200 ms, except that a 100%
                                        // line is always reported. Bytes are derived from the
                                        // percentage: 45% of a 1,000,000-byte group gives 450,000.
                                        if (currentTime - lastProgressUpdateTime >= 200 || directProgress == 1.0f) {
                                            lastProgressUpdateTime = currentTime
                                            val currentProcessed = (totalBytes * directProgress).toLong()
                                            processedArchiveBytes = currentProcessed

                                            val (speed, eta) = rateTracker.updateSpeedAndEta(currentProcessed)
                                            onProgress(
                                                ExtractionProgress(
                                                    percent = directProgress,
                                                    currentFileName = currentFileName,
                                                    extractedBytes = currentProcessed,
                                                    totalArchiveBytes = totalBytes,
                                                    freedBytes = freedBytes,
                                                    deletedVolumesCount = deletedVolumesCount,
                                                    speedBytesPerSec = speed,
                                                    remainingSeconds = eta,
                                                    isFinished = false
                                                )
                                            )
                                        }
                                    } else {
                                        SafeLog.d("WinNS_Archive", "7zz: $line")
                                    }
                                }
                            }
                        } else {
                            lineAccumulator.write(b)
                        }
                    }
                } else if (!process.isAlive) {
                    break
                } else {
                    // 没数据时稍微让出 CPU
                    Thread.sleep(10)
                }
            }

            // Process remaining bytes in accumulator
            if (lineAccumulator.size() > 0) {
                val line = lineAccumulator.toString("UTF-8").trim()
                if (line.isNotEmpty()) {
                    if (recentOutput.size >= 20) {
                        recentOutput.removeFirst()
                    }
                    recentOutput.addLast(line)
                    SafeLog.d("WinNS_Archive", "7zz: $line")
                }
            }

            // Exit code 0 is the only success. Any other code throws below, and extract() treats
            // that as a native failure.
            val exitCode = process.waitFor()
            SafeLog.i("WinNS_Archive", "Native 7-Zip finished with exitCode=$exitCode")
            val success = exitCode == 0

            if (success) {
                // Rolling delete here runs only after 7-Zip has exited with 0, and removes every
                // volume at once. A file that fails to delete is neither counted nor retried.
                if (strategy == ExtractionStrategy.ROLLING_DELETE) {
                    val filesToDelete = if (group.isMultiPart) {
                        group.volumes.map { it.file }
                    } else {
                        listOf(group.mainFile)
                    }
                    for (file in filesToDelete) {
                        if (file.exists()) {
                            val size = file.length()
                            if (file.delete()) {
                                freedBytes += size
                                deletedVolumesCount += 1
                                SafeLog.i("WinNS_Archive", "Deleted volume ${file.name} (freed ${size / 1048576} MB)")
                            }
                        }
                    }
                }

                onProgress(
                    ExtractionProgress(
                        percent = 1f,
                        currentFileName = currentFileName,
                        extractedBytes = totalBytes,
                        totalArchiveBytes = totalBytes,
                        freedBytes = freedBytes,
                        deletedVolumesCount = deletedVolumesCount,
                        speedBytesPerSec = 0L,
                        remainingSeconds = 0L,
                        isFinished = true
                    )
                )
            } else {
                // Up to the last 20 output lines are appended to the exception message.
                val suffix = if (recentOutput.isNotEmpty()) ": ${recentOutput.joinToString("\n")}" else ""
                throw IOException("7-Zip process exited with code $exitCode$suffix")
            }
            return success
        } finally {
            // Kills the child if this method leaves early, through cancellation or an exception
            // while reading. It also clears nativeProcess, so a later cancel() does not touch a
            // finished process.
            if (process.isAlive) {
                process.destroyForcibly()
            }
            nativeProcess = null
        }
    }

    /**
     * Extracts RAR with junrar through RollingRarVolumeManager, which is allowed to delete volumes
     * only for multi-part groups under ROLLING_DELETE; its callback adds to freedBytes and
     * deletedVolumesCount. Entries are written in header order, one volume at a time, and the
     * method returns false as soon as it sees cancellation.
     */
    private fun extractRar(): Boolean {
        val volumes = if (group.isMultiPart) group.volumes.map { it.file } else listOf(group.mainFile)
        val volumeManager = RollingRarVolumeManager(volumes, strategy == ExtractionStrategy.ROLLING_DELETE && group.isMultiPart) { _, freed ->
            freedBytes += freed
            deletedVolumesCount++
        }

        var archive: Archive? = null
        try {
            archive = Archive(volumeManager, null, null)
            val rateTracker = ExtractionRateTracker(totalBytes)
            var totalWritten = 0L

            // currentVolume records which volume's headers were last processed, so a switch made
            // inside extractFile can be told apart from one requested below.
            var currentVolume = archive.volume
            while (currentVolume != null) {
                if (isCancelled.get()) {
                    return false
                }

                // 处理当前卷内的所有 file headers
                for (fh in archive.fileHeaders) {
                    if (isCancelled.get()) {
                        return false
                    }
                    // Headers marked split-before continue a file begun in an earlier volume.
                    // Skipping them means each file is opened and written once, from its first
                    // header.
                    if (fh.isSplitBefore) continue

                    // Path traversal defense
                    val entryName = fh.fileName.replace('\\', '/')
                    val destFile = File(targetDir, entryName)
                    validateDestFile(destFile, targetDir)

                    if (fh.isDirectory) {
                        destFile.mkdirs()
                    } else {
                        destFile.parentFile?.mkdirs()

                        val (speed, eta) = rateTracker.updateSpeedAndEta(totalWritten)
                        // The divisor is 15% larger than the packed size and the result is capped
                        // at 0.99, so the bar never reaches 1 before the final report. Example:
                        // 575 of 1000 bytes written gives 575 / 1150 = 0.5. With totalBytes of 0
                        // the bar shows 0.5.
                        val overallProgress = if (totalBytes > 0) {
                            (totalWritten / (totalBytes * 1.15f)).coerceIn(0f, 0.99f)
                        } else 0.5f

                        onProgress(
                            ExtractionProgress(
                                percent = overallProgress,
                                currentFileName = entryName,
                                extractedBytes = totalWritten,
                                totalArchiveBytes = totalBytes,
                                freedBytes = freedBytes,
                                deletedVolumesCount = deletedVolumesCount,
                                speedBytesPerSec = speed,
                                remainingSeconds = eta
                            )
                        )

                        FileOutputStream(destFile).use { fos ->
                            BufferedOutputStream(fos, 256 * 1024).use { bos ->
                                // Counts written bytes and reports progress while junrar writes the entry
                                val progressBos = object : OutputStream() {
                                    override fun write(b: Int) {
                                        bos.write(b)
                                        totalWritten++
                                        emitProgressIfDue()
                                    }

                                    override fun write(b: ByteArray, off: Int, len: Int) {
                                        bos.write(b, off, len)
                                        totalWritten += len
                                        emitProgressIfDue()
                                    }

                                    private fun emitProgressIfDue() {
                                        // The rate tracker decides whether to report; when it says
                                        // no, the write returns here without a report.
                                        if (!rateTracker.shouldEmitProgress()) return
                                        val (currSpeed, currEta) = rateTracker.updateSpeedAndEta(totalWritten)
                                        val currOverallProgress = if (totalBytes > 0) {
                                            (totalWritten / (totalBytes * 1.15f)).coerceIn(0f, 0.99f)
                                        } else 0.5f

                                        onProgress(
                                            ExtractionProgress(
                                                percent = currOverallProgress,
                                                currentFileName = entryName,
                                                extractedBytes = totalWritten,
                                                totalArchiveBytes = totalBytes,
                                                freedBytes = freedBytes,
                                                deletedVolumesCount = deletedVolumesCount,
                                                speedBytesPerSec = currSpeed,
                                                remainingSeconds = currEta
                                            )
                                        )
                                    }
                                }

                                archive.extractFile(fh, progressBos)
                            }
                        }
                    }
                }

                // 尝试切换到下一卷
                val activeVolume = archive.volume
                if (activeVolume != null && activeVolume != currentVolume) {
                    currentVolume = activeVolume
                    continue
                }
                if (activeVolume != null) {
                    val next = volumeManager.nextVolume(archive, activeVolume)
                    if (next != null) {
                        archive.volume = next
                        currentVolume = archive.volume
                        continue
                    }
                }
                break
            }

            // Closed and set to null before deletion, so the finally block has nothing left to
            // close and the archive no longer reads any volume when the cleanup runs.
            archive.close()
            archive = null

            // For a multi-part group the volume manager removes what is left. A single RAR file is
            // deleted here, and counts only if the delete succeeds.
            if (strategy == ExtractionStrategy.ROLLING_DELETE) {
                volumeManager.cleanupFinalVolumes()
                // cleanup main volume if split is false and in delete mode
                if (!group.isMultiPart && group.mainFile.exists()) {
                    val size = group.mainFile.length()
                    if (group.mainFile.delete()) {
                        freedBytes += size
                        deletedVolumesCount += 1
                    }
                }
            }

            onProgress(
                ExtractionProgress(
                    percent = 1f,
                    currentFileName = "解压完成",
                    extractedBytes = totalWritten,
                    totalArchiveBytes = totalBytes,
                    freedBytes = freedBytes,
                    deletedVolumesCount = deletedVolumesCount,
                    speedBytesPerSec = 0L,
                    remainingSeconds = 0L,
                    isFinished = true
                )
            )

            return true
        } finally {
            // On an early return or an exception the archive is closed here, and any close error
            // is swallowed so it does not hide the first one.
            runCatching { archive?.close() }
        }
    }

    /**
     * Extracts 7z with commons-compress, reading entries in order from one channel and copying
     * each through a 256 KB buffer. Percent comes from the channel position against the packed
     * total, while extractedBytes counts uncompressed bytes written.
     */
    private fun extractSevenZ(): Boolean {
        // Multi-part groups are read through one channel spanning all volumes. SevenZFile reads
        // the header at the archive's end before the packed data, so no volume counts as consumed
        // while reading and none is deleted, whatever the strategy.
        val channel: SeekableByteChannel = if (group.isMultiPart) {
            val volumes = group.volumes.map { it.file }
            MultiVolumeSeekableByteChannel(volumes, false) { _, freed ->
                freedBytes += freed
                deletedVolumesCount++
            }
        } else {
            FileChannel.open(group.mainFile.toPath(), StandardOpenOption.READ)
        }

        var sevenZFile: SevenZFile? = null
        try {
            sevenZFile = SevenZFile(channel)
            val rateTracker = ExtractionRateTracker(totalBytes)
            var totalWritten = 0L
            val buffer = ByteArray(256 * 1024)

            while (true) {
                if (isCancelled.get()) {
                    return false
                }

                val entry = sevenZFile.nextEntry ?: break
                val entryName = entry.name.replace('\\', '/')
                val destFile = File(targetDir, entryName)
                validateDestFile(destFile, targetDir)

                if (entry.isDirectory) {
                    destFile.mkdirs()
                } else {
                    destFile.parentFile?.mkdirs()

                    // Calculate approximate progress by position in 7z channel
                    val position = channel.position()
                    val (speed, eta) = rateTracker.updateSpeedAndEta(position)
                    // Example: position 300 MB in a 1200 MB archive gives 0.25; the value is
                    // capped at 0.99 and shows 0.5 when the total is 0.
                    val overallProgress = if (totalBytes > 0) {
                        (position.toFloat() / totalBytes).coerceIn(0f, 0.99f)
                    } else 0.5f

                    onProgress(
                        ExtractionProgress(
                            percent = overallProgress,
                            currentFileName = entryName,
                            extractedBytes = totalWritten,
                            totalArchiveBytes = totalBytes,
                            freedBytes = freedBytes,
                            deletedVolumesCount = deletedVolumesCount,
                            speedBytesPerSec = speed,
                            remainingSeconds = eta
                        )
                    )

                    FileOutputStream(destFile).use { fos ->
                        BufferedOutputStream(fos, 256 * 1024).use { bos ->
                            while (true) {
                                if (isCancelled.get()) {
                                    return false
                                }
                                // read returns -1 at the end of the entry; 0 is treated the same
                                // way and ends the copy.
                                val count = sevenZFile.read(buffer, 0, buffer.size)
                                if (count <= 0) break
                                bos.write(buffer, 0, count)
                                totalWritten += count

                                if (rateTracker.shouldEmitProgress()) {
                                    val pos = channel.position()
                                    val (rSpeed, rEta) = rateTracker.updateSpeedAndEta(pos)
                                    val rProgress = if (totalBytes > 0) {
                                        (pos.toFloat() / totalBytes).coerceIn(0f, 0.99f)
                                    } else 0.5f

                                    onProgress(
                                        ExtractionProgress(
                                            percent = rProgress,
                                            currentFileName = entryName,
                                            extractedBytes = totalWritten,
                                            totalArchiveBytes = totalBytes,
                                            freedBytes = freedBytes,
                                            deletedVolumesCount = deletedVolumesCount,
                                            speedBytesPerSec = rSpeed,
                                            remainingSeconds = rEta
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Both are closed before the main file is deleted; the second close calls in the
            // finally block are wrapped in runCatching.
            sevenZFile.close()
            sevenZFile = null
            channel.close()

            // Only a single-file 7z is deleted here. Multi-part volumes are never deleted on this
            // path, because the channel was created with deletion off.
            if (strategy == ExtractionStrategy.ROLLING_DELETE) {
                if (!group.isMultiPart) {
                    val size = group.mainFile.length()
                    if (group.mainFile.delete()) {
                        freedBytes += size
                        deletedVolumesCount += 1
                    }
                }
            }

            onProgress(
                ExtractionProgress(
                    percent = 1f,
                    currentFileName = "解压完成",
                    extractedBytes = totalWritten,
                    totalArchiveBytes = totalBytes,
                    freedBytes = freedBytes,
                    deletedVolumesCount = deletedVolumesCount,
                    speedBytesPerSec = 0L,
                    remainingSeconds = 0L,
                    isFinished = true
                )
            )

            return true
        } finally {
            runCatching { sevenZFile?.close() }
            runCatching { channel.close() }
        }
    }

    /**
     * Any failure of the parallel reader other than cancellation or a storage-space shortfall
     * restarts extraction with the streaming reader. It writes into the same directory, and
     * FileOutputStream truncates any files the first attempt left behind. A cancelled parallel run
     * returns false and is not retried.
     */
    private fun extractZip(): Boolean {
        return try {
            extractZipParallel()
        } catch (e: Throwable) {
            if (e is CancellationException || e is StorageSpaceRequiredException) throw e
            extractZipStream()
        }
    }

    /**
     * Extracts a single-file ZIP with random access. ZipFile reads the central directory,
     * directories are created serially, and then each file entry becomes a task on a fixed pool
     * with its own input stream. A CountDownLatch sized to the file entries is counted down in
     * each task's finally, so await returns once every task has run or bailed out. The first error
     * is rethrown after all tasks end, which lets extractZip fall back.
     */
    private fun extractZipParallel(): Boolean {
        val mainFile = group.mainFile
        val zipFile = ZipFile(mainFile)
        val rateTracker = ExtractionRateTracker(totalBytes)
        val totalWritten = AtomicLong(0)
        // The thread count follows the CPU count, clamped to 2..6: eight cores give 6 threads and
        // one core gives 2.
        val numThreads = Runtime.getRuntime().availableProcessors().coerceIn(2, 6)
        val executor = Executors.newFixedThreadPool(numThreads)
        val hasError = AtomicBoolean(false)
        val firstError = AtomicReference<Throwable?>(null)

        try {
            // Create directories first (serially)
            val entries = zipFile.entries().asSequence().toList()
            for (entry in entries) {
                if (entry.isDirectory) {
                    val entryName = entry.name.replace('\\', '/')
                    val destFile = File(targetDir, entryName)
                    validateDestFile(destFile, targetDir)
                    destFile.mkdirs()
                }
            }

            val fileEntries = entries.filter { !it.isDirectory }
            // With no file entries the latch starts at 0 and await returns at once.
            val latch = CountDownLatch(fileEntries.size)

            for (entry in fileEntries) {
                executor.execute {
                    try {
                        // A task that starts after cancellation or after another task's failure
                        // writes nothing, but still counts down the latch.
                        if (isCancelled.get() || hasError.get()) return@execute
                        val entryName = entry.name.replace('\\', '/')
                        val destFile = File(targetDir, entryName)
                        validateDestFile(destFile, targetDir)
                        destFile.parentFile?.mkdirs()

                        val buffer = ByteArray(256 * 1024)
                        var bytesInEntry = 0L
                        val crc = CRC32()
                        zipFile.getInputStream(entry).use { input ->
                            FileOutputStream(destFile).use { fos ->
                                BufferedOutputStream(fos, 256 * 1024).use { bos ->
                                    while (true) {
                                        if (isCancelled.get() || hasError.get()) break
                                        val count = input.read(buffer, 0, buffer.size)
                                        if (count <= 0) break
                                        bos.write(buffer, 0, count)
                                        crc.update(buffer, 0, count)
                                        bytesInEntry += count

                                        // The shared AtomicLong gives every task the running total
                                        // across all threads, and that total drives progress.
                                        // Reports can come from any pool thread, gated by the one
                                        // shared tracker.
                                        val written = totalWritten.addAndGet(count.toLong())

                                        if (rateTracker.shouldEmitProgress()) {
                                            val (currSpeed, currEta) = rateTracker.updateSpeedAndEta(written)
                                            val currOverallProgress = if (totalBytes > 0) {
                                                (written.toFloat() / (totalBytes * 1.15f)).coerceIn(0f, 0.99f)
                                            } else 0.5f

                                            onProgress(
                                                ExtractionProgress(
                                                    percent = currOverallProgress,
                                                    currentFileName = entryName,
                                                    extractedBytes = written,
                                                    totalArchiveBytes = totalBytes,
                                                    freedBytes = freedBytes,
                                                    deletedVolumesCount = deletedVolumesCount,
                                                    speedBytesPerSec = currSpeed,
                                                    remainingSeconds = currEta
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        // Length and CRC are checked only for entries copied to the end. A task
                        // that stopped early because of cancellation or another failure skips the
                        // check.
                        if (!isCancelled.get() && !hasError.get()) {
                            // Verify length and CRC
                            if (bytesInEntry != entry.size || crc.value != entry.crc) {
                                throw IOException("ZIP entry length or CRC verification failed")
                            }
                        }
                    } catch (t: Throwable) {
                        // Only the first error is kept; later ones just set the flag.
                        firstError.compareAndSet(null, t)
                        hasError.set(true)
                    } finally {
                        latch.countDown()
                    }
                }
            }

            latch.await()
            // An error is rethrown even if cancel() was also called. extractZip then starts the
            // streaming reader, which returns false at its first cancellation check.
            firstError.get()?.let { throw it }
            if (isCancelled.get()) {
                return false
            }
            if (hasError.get()) return false

            if (strategy == ExtractionStrategy.ROLLING_DELETE) {
                if (!group.isMultiPart) {
                    val size = group.mainFile.length()
                    if (group.mainFile.delete()) {
                        freedBytes += size
                        deletedVolumesCount += 1
                    }
                }
            }

            onProgress(
                ExtractionProgress(
                    percent = 1f,
                    currentFileName = "解压完成",
                    extractedBytes = totalWritten.get(),
                    totalArchiveBytes = totalBytes,
                    freedBytes = freedBytes,
                    deletedVolumesCount = deletedVolumesCount,
                    speedBytesPerSec = 0L,
                    remainingSeconds = 0L,
                    isFinished = true
                )
            )

            return true
        } finally {
            // By this point every submitted task has counted down the latch; shutdown stops the
            // pool taking new work.
            executor.shutdown()
            runCatching { zipFile.close() }
        }
    }

    /**
     * Sequential fallback for a single-file ZIP. It reads entries from their local headers with
     * ZipInputStream, so it does not need the central directory that ZipFile reads. Percent comes
     * from the file channel position, which runs ahead of the entry being decoded by whatever the
     * input buffers hold.
     */
    private fun extractZipStream(): Boolean {
        val rateTracker = ExtractionRateTracker(totalBytes)
        var totalWritten = 0L
        val buffer = ByteArray(256 * 1024)
        val mainFile = group.mainFile

        // use closes each wrapper in turn, so an early return on cancellation still closes the
        // file.
        FileInputStream(mainFile).use { fis ->
            BufferedInputStream(fis, 256 * 1024).use { bis ->
                ZipInputStream(bis).use { zis ->
                    while (true) {
                        if (isCancelled.get()) {
                            return false
                        }
                        val entry = zis.nextEntry ?: break
                        val entryName = entry.name.replace('\\', '/')
                        val destFile = File(targetDir, entryName)
                        validateDestFile(destFile, targetDir)

                        if (entry.isDirectory) {
                            destFile.mkdirs()
                        } else {
                            destFile.parentFile?.mkdirs()

                            val position = fis.channel.position()
                            val (speed, eta) = rateTracker.updateSpeedAndEta(position)
                            val overallProgress = if (totalBytes > 0) {
                                (position.toFloat() / totalBytes).coerceIn(0f, 0.99f)
                            } else 0.5f

                            onProgress(
                                ExtractionProgress(
                                    percent = overallProgress,
                                    currentFileName = entryName,
                                    extractedBytes = totalWritten,
                                    totalArchiveBytes = totalBytes,
                                    freedBytes = freedBytes,
                                    deletedVolumesCount = deletedVolumesCount,
                                    speedBytesPerSec = speed,
                                    remainingSeconds = eta
                                )
                            )

                            FileOutputStream(destFile).use { fos ->
                                BufferedOutputStream(fos, 256 * 1024).use { bos ->
                                    while (true) {
                                        if (isCancelled.get()) {
                                            return false
                                        }
                                        val count = zis.read(buffer, 0, buffer.size)
                                        if (count <= 0) break
                                        bos.write(buffer, 0, count)
                                        totalWritten += count

                                        if (rateTracker.shouldEmitProgress()) {
                                            val pos = fis.channel.position()
                                            val (rSpeed, rEta) = rateTracker.updateSpeedAndEta(pos)
                                            val rProgress = if (totalBytes > 0) {
                                                (pos.toFloat() / totalBytes).coerceIn(0f, 0.99f)
                                            } else 0.5f

                                            onProgress(
                                                ExtractionProgress(
                                                    percent = rProgress,
                                                    currentFileName = entryName,
                                                    extractedBytes = totalWritten,
                                                    totalArchiveBytes = totalBytes,
                                                    freedBytes = freedBytes,
                                                    deletedVolumesCount = deletedVolumesCount,
                                                    speedBytesPerSec = rSpeed,
                                                    remainingSeconds = rEta
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        // closeEntry skips any part of the entry left unread and moves the stream
                        // to the next local header.
                        zis.closeEntry()
                    }
                }
            }
        }

        // Deletion happens only after every entry is written; a cancelled run returns earlier and
        // keeps the file.
        if (strategy == ExtractionStrategy.ROLLING_DELETE) {
            if (!group.isMultiPart) {
                val size = group.mainFile.length()
                if (group.mainFile.delete()) {
                    freedBytes += size
                    deletedVolumesCount += 1
                }
            }
        }

        onProgress(
            ExtractionProgress(
                percent = 1f,
                currentFileName = "解压完成",
                extractedBytes = totalWritten,
                totalArchiveBytes = totalBytes,
                freedBytes = freedBytes,
                deletedVolumesCount = deletedVolumesCount,
                speedBytesPerSec = 0L,
                remainingSeconds = 0L,
                isFinished = true
            )
        )

        return true
    }

    /**
     * Streams a multi-part ZIP through MultiVolumeSeekableByteChannel, given the volume files in
     * group order and constructed with deletion on under ROLLING_DELETE. Its callback is the only
     * place this path updates freedBytes and deletedVolumesCount, since there is no delete step
     * after the loop.
     */
    private fun extractMultiPartStreamZip(): Boolean {
        val volumes = group.volumes.map { it.file }
        val channel = MultiVolumeSeekableByteChannel(volumes, strategy == ExtractionStrategy.ROLLING_DELETE) { _, freed ->
            freedBytes += freed
            deletedVolumesCount++
        }

        try {
            // The input stream wraps the channel, so reads advance channel.position(), which the
            // progress math below uses.
            val bis = BufferedInputStream(Channels.newInputStream(channel), 64 * 1024)
            val rateTracker = ExtractionRateTracker(totalBytes)
            var totalWritten = 0L
            val buffer = ByteArray(64 * 1024)

            // Closing the ZipInputStream also closes the buffered stream and the channel stream
            // beneath it, so the explicit channel.close() calls after it are repeats.
            ZipInputStream(bis).use { zis ->
                while (true) {
                    if (isCancelled.get()) {
                        return false
                    }

                    val entry = zis.nextEntry ?: break
                    val entryName = entry.name.replace('\\', '/')
                    val destFile = File(targetDir, entryName)
                    validateDestFile(destFile, targetDir)

                    if (entry.isDirectory) {
                        destFile.mkdirs()
                    } else {
                        destFile.parentFile?.mkdirs()

                        // Example: position 200 MB in an 800 MB group gives 0.25, capped at 0.99.
                        val position = channel.position()
                        val (speed, eta) = rateTracker.updateSpeedAndEta(position)
                        val overallProgress = if (totalBytes > 0) {
                            (position.toFloat() / totalBytes).coerceIn(0f, 0.99f)
                        } else 0.5f

                        onProgress(
                            ExtractionProgress(
                                percent = overallProgress,
                                currentFileName = entryName,
                                extractedBytes = totalWritten,
                                totalArchiveBytes = totalBytes,
                                freedBytes = freedBytes,
                                deletedVolumesCount = deletedVolumesCount,
                                speedBytesPerSec = speed,
                                remainingSeconds = eta
                            )
                        )

                        FileOutputStream(destFile).use { fos ->
                            BufferedOutputStream(fos, 64 * 1024).use { bos ->
                                while (true) {
                                    if (isCancelled.get()) {
                                        return false
                                    }
                                    val count = zis.read(buffer, 0, buffer.size)
                                    if (count <= 0) break
                                    bos.write(buffer, 0, count)
                                    totalWritten += count

                                    if (rateTracker.shouldEmitProgress()) {
                                        val pos = channel.position()
                                        val (rSpeed, rEta) = rateTracker.updateSpeedAndEta(pos)
                                        val rProgress = if (totalBytes > 0) {
                                            (pos.toFloat() / totalBytes).coerceIn(0f, 0.99f)
                                        } else 0.5f

                                        onProgress(
                                            ExtractionProgress(
                                                percent = rProgress,
                                                currentFileName = entryName,
                                                extractedBytes = totalWritten,
                                                totalArchiveBytes = totalBytes,
                                                freedBytes = freedBytes,
                                                deletedVolumesCount = deletedVolumesCount,
                                                speedBytesPerSec = rSpeed,
                                                remainingSeconds = rEta
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                    zis.closeEntry()
                }
            }

            channel.close()

            onProgress(
                ExtractionProgress(
                    percent = 1f,
                    currentFileName = "解压完成",
                    extractedBytes = totalWritten,
                    totalArchiveBytes = totalBytes,
                    freedBytes = freedBytes,
                    deletedVolumesCount = deletedVolumesCount,
                    speedBytesPerSec = 0L,
                    remainingSeconds = 0L,
                    isFinished = true
                )
            )

            return true
        } finally {
            runCatching { channel.close() }
        }
    }

    /**
     * Throws SecurityException unless destFile resolves inside outputDir. Both sides are
     * canonicalised, so '..' segments and existing symlinks are resolved first, and the separator
     * suffix stops a sibling with a shared prefix from passing. Example: with /sdcard/out, the
     * entry '../x' gives /sdcard/x and fails, as does /sdcard/outside/a, while 'a/b' passes. A
     * path equal to the directory itself is allowed.
     */
    private fun validateDestFile(destFile: File, outputDir: File) {
        val destCanon = destFile.canonicalPath
        val outCanon = outputDir.canonicalPath
        if (!destCanon.startsWith(outCanon + File.separator) && destCanon != outCanon) {
            throw SecurityException("Illegal archive path traversal detected: ${destFile.path}")
        }
    }
}
