package com.caltania.winns.runtime.profile

/**
 * Runtime settings used to provision a Caltania container for a run profile.
 */
data class CaltaniaContainerProvisioningData(
    val profileId              : String,
    val canonicalGameId        : String,
    val revision               : Int,
    val profileName            : String,
    val runtimeFamily          : String = "BOX64_WINE",
    val hostAbi                : String = "AARCH64_GLIBC",
    val wineAbi                : String = "X86_64_WOW64",
    val guestMachine           : String = "AMD64",
    val containerVariant       : String = "CALTANIA_GLIBC",
    val emulator               : String = "BOX64",
    val screenSize             : String,
    val wineVersion            : String,
    val box64Version           : String = "0.4.0",
    val box64Preset            : String = "intermediate",
    val fexVersion             : String? = null,
    val fexPreset              : String? = null,
    val tsoEnabled             : Boolean? = null,
    val x87ReducedPrecision    : Boolean? = null,
    val cpuAffinityMask        : Long,
    val cpuList                : String?,
    val cpuListWoW64           : String?,
    val graphicsDriver         : String,
    val graphicsDriverConfig   : String,
    val dxWrapper              : String,
    val dxWrapperConfig        : String,
    val audioDriver            : String,
    val audioDriverConfig      : String,
    val dllOverrides           : Map<String, String>,
    val environmentVariables   : Map<String, String>,
    val envVars                : String,
    val droppedProtectedEnvironmentVariables : Set<String>,
    val droppedInvalidEnvironmentVariables   : Set<String>,
    val bindingSignature       : String
)
