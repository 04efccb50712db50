package dev.obnofen.data.saveclient

/**
 * Either state of a save branch, as stored in SaveBranchHead.
 */
enum class SaveBranchState { ACTIVE, CONFLICT }
