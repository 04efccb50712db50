package dev.obnofen.data.cloudauth

/** Sanitized reconciled cancellation result. */
enum class BaiduBrokerCancellationStatus {
    /**
     * Adding a constant forces updates to every exhaustive when over this enum.
     */
    CANCELLED,

    ALREADY_TERMINAL,

    COMPLETION_IN_PROGRESS,

    ACCOUNT_CONNECTED,
}
