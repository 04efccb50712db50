/*
 * Orders paths by the string form of their last name element, ignoring parent directories.
 */
package com.caltania.winns.backup.save

import java.nio.file.Path

internal val KnownScopesFileNameComparator = compareBy<Path> { it.fileName.toString() }
