package dev.obnofen.core.domain

/**
 * SYSTEM follows the device language; the others pin the app to one language.
 */
enum class AppLanguagePreference {
    SYSTEM,
    ENGLISH,
    SIMPLIFIED_CHINESE,
    JAPANESE,
    KOREAN,
    GERMAN,
    FRENCH,
    SPANISH,
    INDONESIAN,
    MALAY,
    THAI,
    VIETNAMESE,
    FILIPINO,
}
