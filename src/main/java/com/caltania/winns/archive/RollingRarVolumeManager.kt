/*
 * Supplies junrar with the archive's volumes in list order, starting from the first file. With
 * rollingDelete, each volume that has been left behind is queued and deleted on the following
 * switch. cleanupFinalVolumes removes the queued files and every volume it opened.
 */
package com.caltania.winns.archive

import com.github.junrar.Archive
import com.github.junrar.volume.FileVolume
import com.github.junrar.volume.Volume
import com.github.junrar.volume.VolumeManager
import java.io.File

internal class RollingRarVolumeManager(
    private val volumeFiles: List<File>,
    private val rollingDelete: Boolean,
    private val onVolumeFreed: (File, Long) -> Unit
) : VolumeManager {
    private var currentIndex = 0
    private val openedVolumes = mutableListOf<FileVolume>()
    private val pendingDeletes = mutableListOf<File>()

    override fun nextVolume(archive: Archive, lastVolume: Volume?): Volume? {
        if (lastVolume == null) {
            if (volumeFiles.isEmpty()) return null
            val firstFile = volumeFiles[0]
            val vol = FileVolume(archive, firstFile)
            openedVolumes.add(vol)
            return vol
        }

        val fileVol = lastVolume as? FileVolume ?: return null
        // The next volume is located by file name; if the name is not in the list, an internal
        // counter advances instead.
        val i = volumeFiles.indexOfFirst { it.name == fileVol.file.name }
        val nextIndex = if (i >= 0) i + 1 else ++currentIndex

        if (rollingDelete) {
            val iter = pendingDeletes.iterator()
            while (iter.hasNext()) {
                val f = iter.next()
                if (f.exists()) {
                    val size = f.length()
                    if (f.delete()) onVolumeFreed(f, size)
                }
                iter.remove()
            }
            // The volume just left is only queued, so the file being switched from is deleted one
            // switch later.
            pendingDeletes.add(fileVol.file)
        }

        // A missing or out-of-range next file ends the sequence with null.
        if (nextIndex in volumeFiles.indices && volumeFiles[nextIndex].exists()) {
            val nextVol = FileVolume(archive, volumeFiles[nextIndex])
            openedVolumes.add(nextVol)
            currentIndex = nextIndex
            return nextVol
        }

        return null
    }

    fun cleanupFinalVolumes() {
        if (!rollingDelete) return
        for (f in pendingDeletes) {
            if (f.exists()) {
                val size = f.length()
                if (f.delete()) onVolumeFreed(f, size)
            }
        }
        for (v in openedVolumes) {
            if (v.file.exists()) {
                // Closing first releases the handle; a failing close is ignored so deletion is
                // still tried.
                runCatching { v.channel?.close() }
                val size = v.file.length()
                if (v.file.delete()) onVolumeFreed(v.file, size)
            }
        }
    }
}
