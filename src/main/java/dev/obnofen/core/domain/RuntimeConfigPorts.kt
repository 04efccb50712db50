/*
 * Marks exactly two fields, runtime family and Wine version, as container-creation-only; every
 * other field reads false.
 */
package dev.obnofen.core.domain

val RuntimeConfigField.isContainerCreationOnly: Boolean
    get() = this == RuntimeConfigField.RUNTIME_FAMILY || this == RuntimeConfigField.WINE_VERSION
