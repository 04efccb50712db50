package com.caltania.winns.runtime

interface RuntimeEngine {
  fun snapshot(): RuntimeSnapshot
  suspend fun createDefaultTarget(): RuntimeTarget
  suspend fun fallbackGameToBox64(gameId: String, reason: String = ""): RuntimeLaunchResult
  suspend fun provisionAndLaunchGame(title: String, executablePath: String, arguments: List<String>): RuntimeLaunchResult
  /**
   * Unlike the provisioning calls, launch is not a suspend function and returns its result
   * synchronously.
   */
  fun launch(targetId: String): RuntimeLaunchResult
}
