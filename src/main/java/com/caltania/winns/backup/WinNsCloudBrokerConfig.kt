/*
 * Holds a single base URL string as an immutable, module-internal value with data-class equality.
 */
package com.caltania.winns.backup

internal data class WinNsCloudBrokerConfig(val baseUrl: String)
