package dev.obnofen.data.saveclient

public enum class SaveVaultState { ACTIVE }
