/*
 * Holds a major and minor version pair as a value type: negative parts are rejected at
 * construction, and instances compare and hash by both fields.
 */
package dev.obnofen.core.domain.catalog

class RunProfileVulkanVersion(val major: Int, val minor: Int) {
    init {
        // require throws IllegalArgumentException, so a negative part never produces an instance;
        // zero is allowed, as in 0.0.
        require(major >= 0)
        require(minor >= 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RunProfileVulkanVersion) return false
        if (major != other.major) return false
        if (minor != other.minor) return false
        return true
    }

    override fun hashCode(): Int {
        var result = major.hashCode()
        result = 31 * result + minor.hashCode()
        return result
    }

    override fun toString(): String {
        return "RunProfileVulkanVersion(major=$major, minor=$minor)"
    }
}
