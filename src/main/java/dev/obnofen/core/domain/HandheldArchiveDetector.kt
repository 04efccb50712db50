/*
 * Finds game archives in one directory, gathers split volumes into ordered groups, checks groups
 * for gaps or empty files, and derives readable titles and sizes. scanDirectory makes three passes
 * over a single file listing: numbered volumes are matched by pattern into a map keyed by
 * lowercased base name, bare first volumes then join a group already in that map, and leftover
 * archives become one-volume groups. A shared consumed set keeps a file from entering two groups.
 * cleanArchiveBaseName supplies each group's title, and validateArchiveGroup works on the groups
 * scanDirectory returns.
 */
package dev.obnofen.core.domain

import java.io.File
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow

/**
 * Uses the base-1024 log to pick a unit, capped at TB: 1536 gives log ratio 1.06, group 1, so "1.5
 * KB"; zero and negative sizes give "0 B".
 */
fun formatByteSize(bytes: Long): String {
    if (bytes <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    val digitGroups = (log10(bytes.toDouble()) / log10(1024.0))
        .toInt()
        .coerceIn(0, units.size - 1)
    val value = bytes / 1024.0.pow(digitGroups.toDouble())
    return String.format(Locale.US, "%.1f %s", value, units[digitGroups])
}

object HandheldArchiveDetector {

    /**
     * Matches names like "game.part2.rar" or "game part01.exe"; the lazy first group stops at the
     * last separator before "part".
     */
    private val RAR_PART_REGEX = Regex("^(.*?)[._ -]part(\\d+)\\.(?:rar|exe)$", RegexOption.IGNORE_CASE)
    private val SEVEN_Z_NAMED_PART_REGEX = Regex("^(.*?)[._ -]part(\\d+)\\.7z$", RegexOption.IGNORE_CASE)
    /**
     * Older RAR continuations "game.r00", "game.r01", with exactly two digits.
     */
    private val RAR_OLD_PART_REGEX = Regex("^(.*?)\\.r(\\d{2})$", RegexOption.IGNORE_CASE)
    /**
     * Numbered 7z and zip splits such as "game.7z.001" and "game.zip.002" need at least three
     * digits.
     */
    private val SEVEN_Z_PART_REGEX = Regex("^(.*?)\\.7z\\.(\\d{3,})$", RegexOption.IGNORE_CASE)
    private val ZIP_PART_REGEX = Regex("^(.*?)\\.zip\\.(\\d{3,})$", RegexOption.IGNORE_CASE)
    private val ZIP_OLD_PART_REGEX = Regex("^(.*?)\\.z(\\d{2})$", RegexOption.IGNORE_CASE)

    /**
     * Returns an empty list when the path is missing, not a directory, or cannot be listed;
     * results are sorted by lowercased base name.
     */
    fun scanDirectory(dir: File): List<HandheldArchiveGroup> {
        if (!dir.exists() || !dir.isDirectory) return emptyList()
        val files = dir.listFiles()?.filter { it.isFile } ?: return emptyList()

        // Keys are lowercased base names, so "Game.part1.rar" and "game.part2.rar" share one
        // group; the format map is keyed the same way.
        val groupsMap = mutableMapOf<String, MutableList<HandheldArchiveVolume>>()
        val groupFormatMap = mutableMapOf<String, ArchiveFormat>()

        val consumedFiles = mutableSetOf<File>()

        // Patterns are tried in a fixed order and the first match wins, so a file joins exactly
        // one group in this pass.
        for (file in files) {
            val name = file.name
            val matchRar = RAR_PART_REGEX.find(name)
            if (matchRar != null) {
                val base = matchRar.groupValues[1]
                // Digits too long for an Int fall back to volume 1.
                val part = matchRar.groupValues[2].toIntOrNull() ?: 1
                groupsMap.getOrPut(base.lowercase()) { mutableListOf() }.add(
                    HandheldArchiveVolume(file, part, file.length())
                )
                groupFormatMap[base.lowercase()] = ArchiveFormat.RAR
                consumedFiles.add(file)
                continue
            }

            val matchSevenZNamed = SEVEN_Z_NAMED_PART_REGEX.find(name)
            if (matchSevenZNamed != null) {
                val base = matchSevenZNamed.groupValues[1]
                val part = matchSevenZNamed.groupValues[2].toIntOrNull() ?: 1
                groupsMap.getOrPut(base.lowercase()) { mutableListOf() }.add(
                    HandheldArchiveVolume(file, part, file.length())
                )
                groupFormatMap[base.lowercase()] = ArchiveFormat.SEVEN_Z
                consumedFiles.add(file)
                continue
            }

            val matchSevenZ = SEVEN_Z_PART_REGEX.find(name)
            if (matchSevenZ != null) {
                val base = matchSevenZ.groupValues[1]
                val part = matchSevenZ.groupValues[2].toIntOrNull() ?: 1
                groupsMap.getOrPut(base.lowercase()) { mutableListOf() }.add(
                    HandheldArchiveVolume(file, part, file.length())
                )
                groupFormatMap[base.lowercase()] = ArchiveFormat.SEVEN_Z
                consumedFiles.add(file)
                continue
            }

            val matchZipPart = ZIP_PART_REGEX.find(name)
            if (matchZipPart != null) {
                val base = matchZipPart.groupValues[1]
                val part = matchZipPart.groupValues[2].toIntOrNull() ?: 1
                groupsMap.getOrPut(base.lowercase()) { mutableListOf() }.add(
                    HandheldArchiveVolume(file, part, file.length())
                )
                groupFormatMap[base.lowercase()] = ArchiveFormat.ZIP
                consumedFiles.add(file)
                continue
            }

            val matchRarOld = RAR_OLD_PART_REGEX.find(name)
            if (matchRarOld != null) {
                val base = matchRarOld.groupValues[1]
                val letterPart = matchRarOld.groupValues[2].toIntOrNull() ?: 0
                // The bare ".rar" is volume 1, so "game.r00" becomes 2 and "game.r01" becomes 3.
                val part = letterPart + 2
                groupsMap.getOrPut(base.lowercase()) { mutableListOf() }.add(
                    HandheldArchiveVolume(file, part, file.length())
                )
                groupFormatMap[base.lowercase()] = ArchiveFormat.RAR
                consumedFiles.add(file)
                continue
            }

            val matchZipOld = ZIP_OLD_PART_REGEX.find(name)
            if (matchZipOld != null) {
                val base = matchZipOld.groupValues[1]
                val letterPart = matchZipOld.groupValues[2].toIntOrNull() ?: 0
                // ".z01" follows the bare ".zip" at index 1, e.g. "game.z01" -> 2.
                val part = letterPart + 1
                groupsMap.getOrPut(base.lowercase()) { mutableListOf() }.add(
                    HandheldArchiveVolume(file, part, file.length())
                )
                groupFormatMap[base.lowercase()] = ArchiveFormat.ZIP
                consumedFiles.add(file)
                continue
            }
        }

        // Only a bare .rar, .exe or .zip whose base name already keys a group is attached, as
        // volume 1; "game.rar" joins the group started by "game.r00". Anything else is left for
        // the last pass.
        for (file in files) {
            if (file in consumedFiles) continue
            val name = file.name.lowercase()
            val lowerBase = file.nameWithoutExtension.lowercase()
            if (name.endsWith(".rar") || name.endsWith(".exe")) {
                if (groupsMap.containsKey(lowerBase)) {
                    groupsMap[lowerBase]?.add(
                        HandheldArchiveVolume(file, 1, file.length())
                    )
                    consumedFiles.add(file)
                    continue
                }
            } else if (name.endsWith(".zip")) {
                if (groupsMap.containsKey(lowerBase)) {
                    groupsMap[lowerBase]?.add(
                        HandheldArchiveVolume(file, 1, file.length())
                    )
                    consumedFiles.add(file)
                    continue
                }
            }
        }

        val result = mutableListOf<HandheldArchiveGroup>()
        // Every list here got at least one volume when created, so first() has an element. A group
        // counts as multi-part if it has several volumes or its lowest index is above 1, e.g. only
        // "game.r00" present (index 2), so validation can report volume 1 missing.
        for ((key, list) in groupsMap) {
            val sortedList = list.sortedBy { it.volumeIndex }
            val firstVolume = sortedList.first()
            val baseName = cleanArchiveBaseName(firstVolume.file.name)
            val format = groupFormatMap[key] ?: ArchiveFormat.RAR
            val totalSize = sortedList.sumOf { it.sizeBytes }
            val isMulti = sortedList.size > 1 || firstVolume.volumeIndex > 1
            result.add(
                HandheldArchiveGroup(
                    baseName = baseName,
                    format = format,
                    volumes = sortedList,
                    totalSizeBytes = totalSize,
                    isMultiPart = isMulti
                )
            )
        }

        // Unmatched standalone .zip, .rar, .7z and tar files become single-volume groups; a lone
        // .exe or any other file is dropped.
        for (file in files) {
            if (file in consumedFiles) continue
            val name = file.name.lowercase()
            val format = when {
                name.endsWith(".zip") -> ArchiveFormat.ZIP
                name.endsWith(".rar") -> ArchiveFormat.RAR
                name.endsWith(".7z") -> ArchiveFormat.SEVEN_Z
                name.endsWith(".tar") || name.endsWith(".tar.gz") || name.endsWith(".tgz") -> ArchiveFormat.TAR
                else -> null
            }
            if (format != null) {
                val baseName = cleanArchiveBaseName(file.name)
                result.add(
                    HandheldArchiveGroup(
                        baseName = baseName,
                        format = format,
                        volumes = listOf(HandheldArchiveVolume(file, 1, file.length())),
                        totalSizeBytes = file.length(),
                        isMultiPart = false
                    )
                )
            }
        }

        return result.sortedBy { it.baseName.lowercase() }
    }

    /**
     * Empty volumes are reported first, for single and multi-part groups alike. For multi-part
     * groups every index from 1 to the highest must be present: indices {1, 3} give missing [2]
     * with totalExpected 3; a repeated index counts once.
     */
    fun validateArchiveGroup(group: HandheldArchiveGroup): ArchiveValidationResult {
        val emptyFiles = group.volumes.filter { it.sizeBytes <= 0L }
        if (emptyFiles.isNotEmpty()) {
            return ArchiveValidationResult.CorruptEmptyFile(emptyFiles.map { it.file.name })
        }

        if (!group.isMultiPart) return ArchiveValidationResult.Valid

        val indices = group.volumes.map { it.volumeIndex }.toSet()
        val maxIndex = group.volumes.maxOfOrNull { it.volumeIndex } ?: 1
        val missing = (1..maxIndex).filter { it !in indices }

        if (missing.isNotEmpty()) {
            return ArchiveValidationResult.MissingVolumes(missingIndices = missing, totalExpected = maxIndex)
        }

        return ArchiveValidationResult.Valid
    }

    /**
     * Order matters: part suffixes go first, then extensions. The extension loop does not stop at
     * a match, so "game.rar.zip" loses ".zip", then ".rar", leaving "game". Trace:
     * "Some_Game_[v1.0]_(USA).part1.rar" becomes "Some_Game_[v1.0]_(USA)", keeps its dots because
     * "v1.0" matches, then becomes "Some Game".
     */
    fun cleanArchiveBaseName(rawFileName: String): String {
        var clean = rawFileName
        clean = clean.replace(RAR_PART_REGEX, "$1")
        clean = clean.replace(SEVEN_Z_NAMED_PART_REGEX, "$1")
        clean = clean.replace(SEVEN_Z_PART_REGEX, "$1")
        clean = clean.replace(ZIP_PART_REGEX, "$1")
        clean = clean.replace(RAR_OLD_PART_REGEX, "$1")
        clean = clean.replace(ZIP_OLD_PART_REGEX, "$1")

        val extensions = listOf(".zip", ".rar", ".7z", ".tar.gz", ".tgz", ".tar", ".exe")
        for (ext in extensions) {
            if (clean.endsWith(ext, ignoreCase = true)) {
                clean = clean.substring(0, clean.length - ext.length)
            }
        }

        // Keep dots only if they look like decimal version numbers, e.g. "Sonic Mania v1.1.3" -> safe. Otherwise convert to spaces.
        if (clean.contains(".") && !Regex(".*v\\d+\\.\\d+.*", RegexOption.IGNORE_CASE).matches(clean)) {
            clean = clean.replace(".", " ")
        }
        clean = clean.replace("_", " ")

        // Bracketed text always goes; parentheses go unless they start with four digits, so
        // "(1998)" stays and "(USA)" goes.
        clean = clean.replace(Regex("\\[.*?\\]"), " ")
        clean = clean.replace(Regex("\\((?!\\d{4}).*?\\)"), " ")

        // Removes whole-word release tags from a fixed list, case-insensitively, then trims and
        // collapses the spaces left behind.
        val cleanupRegex = Regex("(?i)\\b(repack|fitgirl|dodi|flt|codex|plaza|goldberg|3dm|ali213|steamrip)\\b")
        clean = clean.replace(cleanupRegex, "").trim()
        clean = clean.replace(Regex("\\s+"), " ")

        return clean
    }
}
