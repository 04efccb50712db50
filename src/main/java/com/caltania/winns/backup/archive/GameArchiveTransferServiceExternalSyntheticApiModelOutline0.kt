/*
 * Declares an abstract class that has no members of its own.
 */
package com.caltania.winns.backup.archive

abstract class GameArchiveTransferServiceExternalSyntheticApiModelOutline0 {
}
