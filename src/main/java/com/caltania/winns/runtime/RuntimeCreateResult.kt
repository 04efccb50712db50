package com.caltania.winns.runtime

sealed interface RuntimeCreateResult {
    data class Created(val target: RuntimeTarget) : RuntimeCreateResult

    data class Rejected(val reason: String) : RuntimeCreateResult
}
