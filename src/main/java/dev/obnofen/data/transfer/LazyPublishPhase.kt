/*
 * Phases of a lazy publish, declared from encoding through metadata publication.
 */
package dev.obnofen.data.transfer

enum class LazyPublishPhase { ENCODING, UPLOADING, REMOTE_READBACK, PUBLISHING_METADATA }
