package dev.obnofen.data.baidu

/**
 * Receives timing events for Baidu transport operations.
 */
public fun interface BaiduTransportTimingSink {
    /**
     * Called with the timing event of one operation; httpStatus and failureType may be null.
     */
    public fun recorded(event: BaiduTransportTimingEvent)
}
