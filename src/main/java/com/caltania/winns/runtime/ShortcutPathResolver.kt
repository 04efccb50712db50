/*
 * Maps a file name to a path resolved against one fixed base path.
 */
package com.caltania.winns.runtime

import java.nio.file.Path

private class ShortcutPathResolver(private val receiver: Path): (String)->Path {
    override fun invoke(fileName: String): Path = receiver.resolve(fileName)
}
