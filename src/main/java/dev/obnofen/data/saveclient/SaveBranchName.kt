/*
 * A branch name must be 1 to 96 ASCII letters, digits, dots, underscores or hyphens.
 */
package dev.obnofen.data.saveclient

@JvmInline value class SaveBranchName(val value: String) {
  init {
    require(value.matches(Regex("[A-Za-z0-9._-]{1,96}"))) { "Save branch name is invalid" }
  }
}
