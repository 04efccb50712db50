/*
 * Lists the categories that storage usage can be grouped under.
 */
package com.caltania.winns.storage

enum class StorageBucket { ENVIRONMENT, CACHE, SHADER_CACHE, CAPTURE_AND_REPORT, PRODUCT_DATA, UNCLASSIFIED_MANAGED }
