package dev.obnofen.core.domain.pe

/**
 * The game or application engine/framework type, clearly distinguished from installer wrappers.
 */
enum class GameEngineType {
    /**
     * Entry order fixes ordinals; reordering changes ordinal and compareTo results.
     */
    UNKNOWN,
    UNREAL,
    UNITY,
    GODOT,
    SOURCE,
    CUSTOM
}
