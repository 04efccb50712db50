package com.caltania.winns.backup.archive

import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

internal fun rootIdentity(root: Path): String? =
    try {
        ArchivePathSafety.requireNoSymlinkComponents(root)
        ArchivePathSafety.requireExistingDirectory(root).fileKey()?.toString()
    } catch (e: Exception) {
        null
    }

private fun isProtectedRelativePath(relative: String): Boolean {
    val parts = relative.lowercase(Locale.ROOT).split('/', '\\')
    val protectedDirs = setOf("save", "saves", "saved games", "savedgames", "config", "configs", "settings", "profile", "profiles", "userdata", "user data")
    return parts.any(protectedDirs::contains) || parts.last().let { name ->
        listOf("", ".save", ".ini", ".cfg", ".conf", ".config", ".json", ".xml", "", ".sqlite", ".sqlite3", ".reg", "", "").any(name::endsWith)
    }
}

private fun hashName(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "".format(it) }

private fun encodeName(value: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

fun archiveInstallationRootsAreDisjoint(first: Path, second: Path): Boolean {
    val firstPath = first.toAbsolutePath().normalize()
    val secondPath = second.toAbsolutePath().normalize()
    return !(firstPath.startsWith(secondPath) || secondPath.startsWith(firstPath))
}
