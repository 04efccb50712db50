/*
 * Plain JUnit tests for the comma-separated KeyValueSet and the space-separated EnvVars, each
 * checked to round-trip through its own toString.
 */
package com.caltania.core

import org.junit.Assert.assertEquals
import org.junit.Test

class KeyValueSetTest {
    @Test
    fun keyValueSetRoundTripsAndFallsBackOnMissingOrEmptyValues() {
        val set = KeyValueSet("version=2.4.1, maxDeviceMemory=2048,,=x,framerate=")
        // Spaces are trimmed, and empty or keyless entries are dropped, but framerate with an
        // empty value is kept.
        assertEquals("version=2.4.1,maxDeviceMemory=2048,framerate=", set.toString())
        assertEquals(set.toString(), KeyValueSet(set.toString()).toString())
        assertEquals("2.4.1", set.get("version", "1.0"))
        // An empty stored value falls back to the default, the same as a missing key.
        assertEquals("60", set.get("framerate", "60"))
        assertEquals(2048, set.getInt("maxDeviceMemory", 0))
        assertEquals(0.5f, set.getFloat("volume", 0.5f))
        set.put("volume", 0.75f)
        set.put("latencyMillis", 16)
        assertEquals(0.75f, KeyValueSet(set.toString()).getFloat("volume", 1f))
        assertEquals("", KeyValueSet(null).toString())
    }

    @Test
    fun envVarsRoundTripAndLaterValuesWin() {
        val vars = EnvVars("WINEESYNC=1  MESA_SHADER_CACHE_MAX_SIZE=8192MB TU_DEBUG=noconform")
        vars.putAll("WINEESYNC=0 DXVK_HUD=fps")
        vars.put("DXVK_FRAME_RATE", 60)
        vars.remove("TU_DEBUG")
        // putAll overwrites WINEESYNC in its first position, while new keys are appended in order.
        assertEquals("WINEESYNC=0 MESA_SHADER_CACHE_MAX_SIZE=8192MB DXVK_HUD=fps DXVK_FRAME_RATE=60", vars.toString())
        assertEquals(vars.toString(), EnvVars(vars.toString()).toString())
        assertEquals(listOf("WINEESYNC", "MESA_SHADER_CACHE_MAX_SIZE", "DXVK_HUD", "DXVK_FRAME_RATE"), vars.toList())
        assertEquals("", vars.get("TU_DEBUG"))
    }
}
