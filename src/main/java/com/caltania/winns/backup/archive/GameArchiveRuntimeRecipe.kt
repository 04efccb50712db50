/*
 * Packs a game's launch settings into a small versioned JSON document at a fixed path inside an
 * archive, and later rebuilds a desktop shortcut from it in a chosen container. capture takes
 * settings from the shortcut's extras first, fills gaps from the container's .container file, and
 * checks every text value. restore runs against an already-extracted destination. It confirms that
 * the recipe and the executable lie inside it without symlinks, maps the executable to a Windows
 * drive path, then picks or reuses a shortcut file. Finally it writes that file through a
 * temporary file and an atomic move.
 */
package com.caltania.winns.backup.archive

import android.content.Context
import com.caltania.container.ContainerManager
import com.caltania.winns.runtime.runtimeTargetGameId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.model.GameId
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import org.json.JSONException
import org.json.JSONObject

internal object GameArchiveRuntimeRecipe {
    /**
     * Relative location of the recipe; restore resolves it against the extraction destination.
     */
    val path = PortableRelativePath.parse(".__winns_archive__/runtime-v1.json")
    /**
     * Allow-list of settings copied in both directions; restore writes them in sorted order, so
     * the output is stable.
     */
    private val keys = setOf("screenSize", "graphicsDriver", "graphicsDriverConfig", "dxwrapper",
        "dxwrapperConfig", "audioDriver", "audioDriverConfig", "box64Preset", "envVars", "execArgs",
        "forceFullscreen", "cpuList", "cpuListWoW64", "startupSelection", "hudMode",
        "winnsFexVersion", "winnsFexPreset", "wincomponents", "winnsCanonicalGameId",
        "winnsGameIdentityProvider", "winnsGameIdentityExternalId", "winnsRunProfileId",
        "winnsRunProfileRevision", "winnsRuntimeFamily", "winnsHostAbi", "winnsWineAbi",
        "winnsGuestMachine", "winnsBox64Version", "winnsCoverUrl", "coverUrl")

    fun capture(target: CaltaniaArchiveTarget): ByteArray {
        val relativeExe = PortableRelativePath.parse(target.gameRoot.relativize(target.executable).joinToString("/"))
        val config = JSONObject()
        // Shortcut values win; blank ones are skipped, so the container's value for that key can
        // fill in below.
        keys.forEach { key -> target.shortcut.getExtra(key).takeIf(String::isNotBlank)?.let {
            config.put(key, checkedText(it)) } }
        // Fails with JSONException if the container's .container file is not a JSON object.
        val containerExtras = JSONObject(target.container.rootDir.resolve(".container").readText())
        keys.forEach { if (!config.has(it) && containerExtras.has(it)) config.put(it, checkedText(containerExtras.optString(it))) }
        val document = JSONObject().put("version", 1).put("executable", relativeExe.value)
            .put("displayName", checkedText(target.shortcut.name))
            .put("shortcutFileName", checkedShortcutFileName(target.shortcut.file.name))
            .put("wineVersion", checkedText(target.container.wineVersion))
            .put("config", config)
        // Same 65,536-byte ceiling that restore checks before parsing.
        return document.toString().toByteArray(Charsets.UTF_8).also { require(it.size <= 65_536) }
    }

    @Throws(IOException::class, JSONException::class)
    fun restore(context: Context, destination: Path, containerId: Int, gameId: GameId): Boolean {
        val file = destination.resolve(path.value)
        // An archive without a recipe is not an error; the caller just gets false.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return false
        ArchivePathSafety.requireNoSymlinkComponents(file, destination)
        require(ArchivePathSafety.requireExistingRegularFile(file).size() <= 65_536L)
        val document = JSONObject(Files.readAllBytes(file).toString(Charsets.UTF_8))
        require(document.getInt("version") == 1)
        // Normalizing before startsWith stops ".." segments from pointing outside destination.
        val executable = destination.resolve(PortableRelativePath.parse(document.getString("executable")).value).normalize()
        require(executable.startsWith(destination)); ArchivePathSafety.requireNoSymlinkComponents(executable, destination)
        ArchivePathSafety.requireExistingRegularFile(executable)
        val manager = ContainerManager(context)
        val container = requireNotNull(manager.getContainerById(containerId))
        // A recipe without wineVersion is accepted by any container.
        require(!document.has("wineVersion") || document.getString("wineVersion") == container.wineVersion) {
            "Restored launch recipe requires a matching Wine container" }
        // C maps to drive_c; other drives count only if their letter is a single character from D
        // to Y.
        val roots = listOf('C' to container.rootDir.toPath().resolve(".wine/drive_c").toAbsolutePath().normalize()) +
            container.drivesIterator().mapNotNull { drive ->
                val letter = drive.letter.singleOrNull()?.uppercaseChar()
                if (letter != null && letter in 'D'..'Y') letter to Paths.get(drive.path).toAbsolutePath().normalize() else null
            }
        // The most specific drive root containing the executable wins.
        val drive = requireNotNull(roots.filter { executable.startsWith(it.second) }
            .maxByOrNull { it.second.nameCount })
        // Example: with D at /sdcard and E at /sdcard/games, an executable /sdcard/games/x/a.exe
        // matches both, E has more name components, so this yields "E:/x/a.exe".
        val dosPath = "${drive.first}:/" + drive.second.relativize(executable).joinToString("/")
        // The path is wrapped in double quotes on the Exec line, so a quote or control character
        // would break that line.
        require('"' !in dosPath && dosPath.none(Char::isISOControl))
        // Removes characters that are not allowed in file names, keeps 100 characters, and falls
        // back to "Game" if nothing is left.
        val displayName = checkedText(document.getString("displayName")).replace(Regex("[\\\\/:*?\"<>|]"), "").take(100)
            .ifBlank { "Game" }
        val shortcutDirectory = container.userDir.toPath().resolve("Desktop")
            .also { ArchivePathSafety.requireExistingDirectory(it) }
        val config = document.getJSONObject("config")
        // Reusing the shortcut whose derived id equals gameId makes repeated restores overwrite
        // one file instead of adding copies.
        val existing = manager.loadShortcuts(null).firstOrNull {
            it.container.id == containerId && runtimeTargetGameId("shortcut:$containerId:${it.file.name}") == gameId }
        val shortcut = existing?.file?.toPath() ?: shortcutDirectory.resolve(
            if (document.has("shortcutFileName")) checkedShortcutFileName(document.getString("shortcutFileName"))
            else "$displayName - cloud-${gameId.value.takeLast(8)}.desktop")
        // A stored file name must map back to the same gameId in this container.
        require(!document.has("shortcutFileName") ||
            runtimeTargetGameId("shortcut:$containerId:${shortcut.fileName}") == gameId)
        // Refuses to replace any existing file other than the reused shortcut.
        require(!Files.exists(shortcut, LinkOption.NOFOLLOW_LINKS) || shortcut == existing?.file?.toPath())
        val content = buildString {
            appendLine("[Desktop Entry]"); appendLine("Name=$displayName")
            appendLine("Exec=env WINEPREFIX=\"/home/xuser/.wine\" wine start.exe \"$dosPath\"")
            appendLine("Type=Application"); appendLine("StartupNotify=true")
            appendLine("StartupWMClass=${executable.fileName}"); appendLine(); appendLine("[Extra Data]")
            // Values come from the archive and are checked again, because a newline would inject
            // extra entries.
            keys.sorted().forEach { key -> if (config.has(key)) appendLine("$key=${checkedText(config.getString(key))}") }
            appendLine("winnsRuntimeGameId=${gameId.value}"); appendLine("winnsLocalRuntimeOverride=1")
            appendLine("winnsRunProfileSource=USER"); appendLine("winnsArchiveRoot=$destination")
        }
        // Created in the target directory so the move stays on one filesystem and can be atomic.
        val temporary = Files.createTempFile(shortcutDirectory, ".archive-shortcut-", ".tmp")
        try {
            Files.write(temporary, content.toByteArray(Charsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING)
            FileChannel.open(temporary, StandardOpenOption.WRITE).use { it.force(true) }
            // If the move fails, the finally block removes the temporary file; after success it no
            // longer exists.
            Files.move(temporary, shortcut, StandardCopyOption.ATOMIC_MOVE)
        } finally { Files.deleteIfExists(temporary) }
        return true
    }

    private fun checkedText(value: String): String {
        // Example: "a\nb" fails, as does any value of 16,385 characters.
        require(value.length <= 16_384 && value.none { it == '\n' || it == '\r' || it == '\u0000' })
        return value
    }

    private fun checkedShortcutFileName(value: String): String {
        val portable = PortableRelativePath.parse(value).value
        // Must be one path component ending in ".desktop", so it cannot point into a subdirectory.
        require(!portable.contains('/') && portable.endsWith(".desktop") && portable.length <= 180)
        return portable
    }
}
