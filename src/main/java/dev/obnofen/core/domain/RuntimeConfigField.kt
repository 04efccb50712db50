/*
 * Names each runtime config setting that entries and mutations refer to, from runtime family and
 * Wine version through input and frame-rate settings.
 */
package dev.obnofen.core.domain

enum class RuntimeConfigField {
    RUNTIME_FAMILY,
    WINE_VERSION,
    SCREEN_SIZE,
    GRAPHICS_DRIVER,
    GRAPHICS_DRIVER_CONFIG,
    DX_WRAPPER,
    DX_WRAPPER_CONFIG,
    AUDIO_DRIVER,
    AUDIO_DRIVER_CONFIG,
    WINDOWS_COMPONENTS,
    ENV_VARS,
    BOX64_PRESET,
    FEX_PRESET,
    HUD_MODE,
    EXEC_ARGS,
    FORCE_FULLSCREEN,
    CONTROLS_PROFILE,
    DINPUT_MAPPER_TYPE,
    PREFERRED_INPUT_API,
    FRAME_RATE_LIMIT,
}
