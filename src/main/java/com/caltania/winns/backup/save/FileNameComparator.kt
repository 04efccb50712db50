/*
 * Orders paths by the string form of their last name element only.
 */
package com.caltania.winns.backup.save

import java.nio.file.Path

internal val FileNameComparator = compareBy<Path> { it.fileName.toString() }
