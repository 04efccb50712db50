/*
 * Separates game targets from desktop targets in RuntimeTarget.kind.
 */
package com.caltania.winns.runtime

enum class RuntimeTargetKind { GAME, DESKTOP }
