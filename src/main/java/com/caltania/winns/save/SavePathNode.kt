/*
 * Possible results of probing a path, from absent to unreadable.
 */
package com.caltania.winns.save

enum class SavePathNode {
    MISSING,
    DIRECTORY,
    REGULAR_FILE,
    SYMBOLIC_LINK,
    OTHER,
    INACCESSIBLE,
}
