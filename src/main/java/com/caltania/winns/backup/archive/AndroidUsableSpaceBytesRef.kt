/*
 * Stores androidUsableSpaceBytes as a function value taking a Path and returning a Long.
 */
package com.caltania.winns.backup.archive

import java.nio.file.Path

/**
 * Being private at top level, this reference is visible only within this file.
 */
private val androidUsableSpaceBytesRef: (Path) -> Long = ::androidUsableSpaceBytes
