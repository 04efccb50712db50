/*
 * Device hardware facts that each run profile's minimum target is checked against.
 */
package com.caltania.winns.runtime.profile

data class RunProfileDeviceFacts(
    val gpuRenderer: String,
    val socModel: String,
    val vulkanMajor: Int,
    val vulkanMinor: Int,
    val totalRamBytes: Long,
)
