package dev.obnofen.feature.captures

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

// Runs the block, shows any failure as an error and always clears the busy flag.
internal suspend inline fun SupportReportViewModel.runBlock(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing as an error. It must be
        // caught before Exception, its supertype.
        throw error
    } catch (error: Exception) {
        val message = error.message ?: "反馈操作失败"
        mutable.update { it.copy(error = message) }
    } finally {
        mutable.update { it.copy(busy = false) }
    }
}
