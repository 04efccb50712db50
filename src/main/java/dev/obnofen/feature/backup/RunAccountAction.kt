package dev.obnofen.feature.backup

private class RunAccountAction(
    private val action: suspend () -> BaiduAccountProfile,
) {
    /**
     * Runs the supplied lambda once per call; its exceptions reach the caller.
     */
    suspend operator fun invoke(): BaiduAccountProfile =
        action()
}
