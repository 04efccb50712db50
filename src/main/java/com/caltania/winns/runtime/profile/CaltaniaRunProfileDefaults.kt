package com.caltania.winns.runtime.profile

/**
 * Fallback drivers and component versions; box64Version repeats
 * CaltaniaContainerProvisioningData's "0.4.0" default.
 */
data class CaltaniaRunProfileDefaults(
    val graphicsDriver  : String = "vortek,gladio",
    val dxWrapper       : String = "wined3d",
    val audioDriver     : String = "pulseaudio",
    val box64Version    : String = "0.4.0",
    val fexVersion      : String = "2602",
    val turnipVersion   : String = "26.3.0",
    val dxvkVersion     : String = "2.4.1",
    val vkd3dVersion    : String = "2.14.1",
    val wineD3dVersion  : String = "10.10",
)
