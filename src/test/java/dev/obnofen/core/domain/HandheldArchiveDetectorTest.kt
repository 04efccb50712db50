/*
 * Runs the archive detector on files in a temporary folder. Volumes are expected to group by base
 * name whatever their case, with the first volume as the main file, sizes summed and other files
 * ignored. The groups are then validated for missing or empty volumes. Further tests check the
 * base name cleaner, format detection from file names and the byte size formatter.
 */
package dev.obnofen.core.domain

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class HandheldArchiveDetectorTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Each file holds size zero bytes, so its length equals size, and size 0 makes an empty
     * volume.
     */
    private fun file(name: String, size: Int = 10): File =
        folder.newFile(name).also { it.writeBytes(ByteArray(size)) }

    @Test
    fun numberedRarPartsFormOneMultiPartGroupInVolumeOrder() {
        // Written out of order and in different case, so the expected result shows grouping that
        // ignores case and sorts by volume number.
        file("Space.Game.part2.rar", 20)
        file("space.game.part1.rar", 10)
        file("notes.txt")

        val groups = HandheldArchiveDetector.scanDirectory(folder.root)

        assertEquals(1, groups.size)
        val group = groups.single()
        assertEquals(ArchiveFormat.RAR, group.format)
        assertTrue(group.isMultiPart)
        assertEquals(listOf(1, 2), group.volumes.map { it.volumeIndex })
        assertEquals("space.game.part1.rar", group.mainFile.name)
        // 20 + 10 bytes from the two parts; notes.txt adds nothing.
        assertEquals(30L, group.totalSizeBytes)
        // Taken from the lowercase main file, with its dot turned into a space.
        assertEquals("space game", group.baseName)
    }

    @Test
    fun plainFirstVolumeJoinsTheGroupOfItsOldStyleParts() {
        // Each plain archive should count as volume 1, followed by its z01 or r00 part, while the
        // 7z parts are numbered from 001.
        file("Game.zip")
        file("game.z01")
        file("Other.rar")
        file("other.r00")
        file("Third.7z.001")
        file("Third.7z.002")

        val groups = HandheldArchiveDetector.scanDirectory(folder.root).associateBy { it.format }

        assertEquals(listOf("Game.zip", "game.z01"), groups.getValue(ArchiveFormat.ZIP).volumes.map { it.file.name })
        assertEquals(ArchiveValidationResult.Valid, HandheldArchiveDetector.validateArchiveGroup(groups.getValue(ArchiveFormat.ZIP)))
        // The plain .rar is volume 1 and other.r00 is volume 2.
        assertEquals(listOf(1, 2), groups.getValue(ArchiveFormat.RAR).volumes.map { it.volumeIndex })
        assertEquals(2, groups.getValue(ArchiveFormat.SEVEN_Z).volumeCount)
    }

    @Test
    fun singleArchivesStayOnePartGroupsAndOtherFilesAreIgnored() {
        // The bracketed and parenthesised tags are expected to be dropped, leaving only the title.
        file("Alpha (EU) [FitGirl Repack].7z")
        file("readme.md")

        val group = HandheldArchiveDetector.scanDirectory(folder.root).single()

        assertFalse(group.isMultiPart)
        assertEquals(ArchiveFormat.SEVEN_Z, group.format)
        assertEquals("Alpha", group.baseName)
        // A directory that does not exist gives an empty list rather than an error.
        assertEquals(emptyList<HandheldArchiveGroup>(), HandheldArchiveDetector.scanDirectory(File(folder.root, "missing")))
    }

    @Test
    fun validationReportsGapsUpToTheHighestVolume() {
        file("Game.part1.rar")
        file("Game.part3.rar")
        val group = HandheldArchiveDetector.scanDirectory(folder.root).single()

        // Parts 1 and 3 exist, so the gap list is [2] and the highest volume, 3, is reported with
        // it.
        assertEquals(
            ArchiveValidationResult.MissingVolumes(listOf(2), 3),
            HandheldArchiveDetector.validateArchiveGroup(group),
        )
    }

    @Test
    fun validationReportsEmptyVolumesFirstAndPassesCompleteGroups() {
        file("Game.part1.rar")
        file("Game.part2.rar", 0)
        val broken = HandheldArchiveDetector.scanDirectory(folder.root).single()
        // The empty second part is reported by name, instead of the group passing as complete.
        assertEquals(
            ArchiveValidationResult.CorruptEmptyFile(listOf("Game.part2.rar")),
            HandheldArchiveDetector.validateArchiveGroup(broken),
        )

        // Giving every volume 5 bytes makes the same group pass.
        val complete = broken.copy(volumes = broken.volumes.map { it.copy(sizeBytes = 5) })
        assertEquals(ArchiveValidationResult.Valid, HandheldArchiveDetector.validateArchiveGroup(complete))
    }

    @Test
    fun baseNameCleaningKeepsVersionDotsAndYearsButDropsTags() {
        // The .part01 suffix goes while the dots of the version stay.
        assertEquals("Sonic Mania v1.1.3", HandheldArchiveDetector.cleanArchiveBaseName("Sonic Mania v1.1.3.part01.rar"))
        // Underscores become spaces, the year stays, and the trailing tag and .tar.gz are removed.
        assertEquals("Some Game (2019)", HandheldArchiveDetector.cleanArchiveBaseName("Some_Game_(2019) CODEX.tar.gz"))
    }

    @Test
    fun formatFromFileNameRecognisesVolumeSuffixes() {
        assertEquals(ArchiveFormat.ZIP, ArchiveFormat.fromFileName("a.ZIP.001"))
        assertEquals(ArchiveFormat.RAR, ArchiveFormat.fromFileName("a.r07"))
        assertEquals(ArchiveFormat.SEVEN_Z, ArchiveFormat.fromFileName("a.7z.002"))
        assertEquals(ArchiveFormat.TAR, ArchiveFormat.fromFileName("a.tgz"))
        assertEquals(ArchiveFormat.UNKNOWN, ArchiveFormat.fromFileName("a.iso"))
    }

    @Test
    fun byteSizesUseBinaryUnitsWithOneDecimal() {
        // Zero and negative sizes both print 0 B.
        assertEquals("0 B", formatByteSize(0))
        assertEquals("0 B", formatByteSize(-5))
        // Bytes also get one decimal; 1536 / 1024 = 1.5 gives 1.5 KB.
        assertEquals("512.0 B", formatByteSize(512))
        assertEquals("1.5 KB", formatByteSize(1536))
        assertEquals("3.0 GB", formatByteSize(3L * 1024 * 1024 * 1024))
        // Sizes past TB stay in TB.
        assertEquals("2048.0 TB", formatByteSize(2L * 1024 * 1024 * 1024 * 1024 * 1024))
    }
}
