package com.caltania.winns.runtime

/** Resolves a runtime target to its canonical game identity. */
interface RuntimeCanonicalGameIdentityPort {
    fun resolve(target: RuntimeTarget): RuntimeCanonicalGameIdentityResolution
}
