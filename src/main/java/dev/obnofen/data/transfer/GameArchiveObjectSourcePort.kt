package dev.obnofen.data.transfer

/** Port supplying archive objects. */
interface GameArchiveObjectSourcePort
