package dev.obnofen.data.save.authorization

/**
 * Isolation levels a grant can state; FILESYSTEM grants pass only with this one.
 */
enum class SaveFilesystemIsolation { APP_PRIVATE_EXCLUSIVE_TREE }
