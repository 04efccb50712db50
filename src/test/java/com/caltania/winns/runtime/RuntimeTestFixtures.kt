/*
 * Helpers that fake an installed runtime and lay out containers and desktop shortcuts on disk for
 * runtime tests. The install marker and the main binary under the root filesystem are written as
 * empty files. A container is created from a JSON config holding its name and extra data. A
 * shortcut pairs a stub executable in drive C with a desktop entry whose Exec line starts it, and
 * its target id is built from the container id and the entry's file name.
 */
package com.caltania.winns.runtime

import android.content.Context
import com.caltania.container.Container
import com.caltania.container.createContainer
import com.caltania.xenvironment.RootFS
import java.io.File
import org.json.JSONObject

/** An installed runtime: the rootfs install marker and the main Wine binary. */
internal fun installRuntime(context: Context) {
    val root = RootFS.find(context).rootDir
    // mkdirs must come first because writeText does not create missing parent directories; only
    // the files' presence matters, so both are left empty.
    File(root, "opt/wine/bin").mkdirs()
    File(root, "opt/wine/bin/wine").writeText("")
    File(root, ".installed").writeText("")
}

/**
 * The extras map becomes the extraData object, and an empty map gives an empty object.
 */
internal fun newContainer(context: Context, name: String, extras: Map<String, String> = emptyMap()): Container =
    createContainer(context, JSONObject().put("name", name).put("extraData", JSONObject(extras)))

/** Puts C:\Games\<exe> into the container's drive C and a shortcut starting it onto its Desktop. */
internal fun newShortcut(
    container: Container,
    fileName: String = "Game.desktop",
    exe: String = "game.exe",
    extras: Map<String, String> = emptyMap(),
    createExe: Boolean = true,
): File {
    if (createExe) {
        File(container.rootDir, ".wine/drive_c/Games").mkdirs()
        // The stub holds only the two bytes MZ; with createExe = false the shortcut points at an
        // executable that does not exist.
        File(container.rootDir, ".wine/drive_c/Games/$exe").writeText("MZ")
    }
    // Name is the file name without .desktop, so Game.desktop gives Name=Game, and each extras
    // entry adds one key=value line under [Extra Data].
    return File(container.userDir, "Desktop/$fileName").apply {
        writeText(
            "[Desktop Entry]\nName=${fileName.removeSuffix(".desktop")}\n" +
                "Exec=env WINEPREFIX=\"/home/xuser/.wine\" wine C:\\windows\\command\\start.exe \"C:\\Games\\$exe\"\n" +
                "Type=Application\n\n[Extra Data]\n" +
                extras.entries.joinToString("") { "${it.key}=${it.value}\n" },
        )
    }
}

/**
 * With the default name and a container whose id is 3, this gives shortcut:3:Game.desktop.
 */
internal fun shortcutTargetId(container: Container, fileName: String = "Game.desktop") =
    "shortcut:${container.id}:$fileName"
