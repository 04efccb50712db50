/*
 * Pairs an optional byte count with a quality label, and the companion supplies the shared unknown
 * value plus one factory per known quality, all passing through the init checks.
 */
package dev.obnofen.core.domain

public data class StorageMeasurement(
    val bytes: Long?,
    val quality: StorageMeasurementQuality,
) {
    init {
        require(bytes == null || bytes >= 0) { "Storage bytes cannot be negative" }
        // Comparing the two booleans ties UNKNOWN to a null count: (5, UNKNOWN) and (null,
        // MEASURED) both throw.
        require((quality == StorageMeasurementQuality.UNKNOWN) == (bytes == null)) {
            "Unknown storage measurements must not carry a byte count"
        }
    }

    public companion object {
        public val Unknown: StorageMeasurement =
            StorageMeasurement(null, StorageMeasurementQuality.UNKNOWN)

        public fun measured(bytes: Long): StorageMeasurement =
            StorageMeasurement(bytes, StorageMeasurementQuality.MEASURED)

        public fun estimated(bytes: Long): StorageMeasurement =
            StorageMeasurement(bytes, StorageMeasurementQuality.ESTIMATED)

        public fun partial(bytes: Long): StorageMeasurement =
            StorageMeasurement(bytes, StorageMeasurementQuality.PARTIAL)
    }
}
