package com.caltania.winns.archive

/**
 * Chooses whether RAR volume files are deleted once read.
 */
enum class ExtractionStrategy {
    /** Extrai tudo e mantem as partes RAR intactas. Usa armazenamento total. */
    PRESERVE_ALL,
    /** Rolling deletion: apaga partes RAR conforme o sequential reader ja consumiu. Libera armazenamento progressivamente. */
    ROLLING_DELETE
}
