/*
 * Runs the home screen: actions come in through onAction, lasting screen data lives in a
 * StateFlow, and one-shot navigation and launch-failure events go out through a buffered channel
 * exposed as a Flow. A refresh runs at construction and after a default target is created; it
 * reads a runtime snapshot on the IO dispatcher and merges it into the current state. Target
 * creation and launching each set a state flag before starting their coroutine, and return early
 * while it is set. Exceptions other than cancellation become an error in state or a LaunchFailed
 * effect.
 */
package com.caltania.winns.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caltania.winns.runtime.RuntimeCreateResult
import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeLaunchResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class WinNsHomeViewModel(
    private val runtimeEngine: RuntimeEngine,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val targetLauncher: suspend (String) -> RuntimeLaunchResult = runtimeEngine::launch,
) : ViewModel() {
    private val mutableState = MutableStateFlow(WinNsHomeUiState())
    val state: StateFlow<WinNsHomeUiState> = mutableState.asStateFlow()

    /**
     * With BUFFERED capacity, send can complete before any collector is active. receiveAsFlow
     * hands each effect to one collector only, so effects are not replayed to later collectors.
     */
    private val effectsChannel = Channel<WinNsHomeUiEffect>(Channel.BUFFERED)
    val effects: Flow<WinNsHomeUiEffect> = effectsChannel.receiveAsFlow()

    init {
        // Starts loading in the constructor, so the first state a collector sees may already have
        // loading set.
        refresh()
    }

    fun onAction(action: WinNsHomeUiAction) {
        when (action) {
            WinNsHomeUiAction.RefreshRequested -> refresh()
            is WinNsHomeUiAction.TargetFocused -> {
                // Writes only when the id differs, so repeated focus events on the same target
                // leave state untouched.
                if (mutableState.value.focusedTargetId != action.id) {
                    mutableState.update { it.copy(focusedTargetId = action.id) }
                }
            }
            is WinNsHomeUiAction.TargetSelected -> launch(action.id)
            is WinNsHomeUiAction.TargetOptionsRequested -> {
                // Unlike TargetFocused, this sets the focus unconditionally before asking the
                // screen to open the game detail.
                mutableState.update { it.copy(focusedTargetId = action.id) }
                emit(WinNsHomeUiEffect.OpenGameDetail(action.id, action.gameId))
            }
            WinNsHomeUiAction.CreateDefaultTargetRequested -> createDefaultTarget()
            WinNsHomeUiAction.LibraryRequested -> emit(WinNsHomeUiEffect.OpenLibrary)
            WinNsHomeUiAction.GameCenterRequested -> emit(WinNsHomeUiEffect.OpenGameCenter)
            WinNsHomeUiAction.CloudLibraryRequested -> emit(WinNsHomeUiEffect.OpenCloudLibrary)
            WinNsHomeUiAction.ImportRequested -> emit(WinNsHomeUiEffect.OpenImport)
            WinNsHomeUiAction.ControllersRequested -> emit(WinNsHomeUiEffect.OpenControllers)
            WinNsHomeUiAction.CapturesRequested -> emit(WinNsHomeUiEffect.OpenCaptures)
            WinNsHomeUiAction.SettingsRequested -> emit(WinNsHomeUiEffect.OpenSettings)
            WinNsHomeUiAction.AccountRequested -> emit(WinNsHomeUiEffect.OpenAccount)
            WinNsHomeUiAction.MyPcRequested -> emit(WinNsHomeUiEffect.OpenMyPc)
            WinNsHomeUiAction.AdvancedManagementRequested -> emit(WinNsHomeUiEffect.OpenAdvancedManagement)
            WinNsHomeUiAction.ExitRequested -> emit(WinNsHomeUiEffect.Exit)
        }
    }

    private fun createDefaultTarget() {
        // Repeated requests are ignored until the Rejected branch or a failure clears the flag.
        if (mutableState.value.creatingTarget) return
        mutableState.update { it.copy(creatingTarget = true, statusMessage = null, error = null) }
        viewModelScope.launch {
            try {
                // On Created, this branch itself does not reset creatingTarget; it starts a
                // refresh instead.
                when (val result = runtimeEngine.createDefaultTarget()) {
                    is RuntimeCreateResult.Created -> refresh()
                    is RuntimeCreateResult.Rejected -> mutableState.update {
                        it.copy(creatingTarget = false, error = result.reason)
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation of viewModelScope is not reported to the user as a
                // creation error.
                throw error
            } catch (error: Exception) {
                mutableState.update {
                    it.copy(creatingTarget = false, error = error.message ?: "无法创建 Caltania 容器")
                }
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Clears any previous error at the start, so a retry that succeeds leaves no stale
            // message.
            mutableState.update { it.copy(loading = true, error = null) }
            runCatching {
                // The snapshot read runs on ioDispatcher. On failure, earlier state is kept and
                // only loading and error change.
                withContext(ioDispatcher) { runtimeEngine.snapshot() }
            }.onSuccess { snapshot ->
                mutableState.update { snapshot.toHomeState(it) }
            }.onFailure { error ->
                mutableState.update {
                    it.copy(loading = false, error = error.message ?: "无法读取 Caltania 容器")
                }
            }
        }
    }

    private fun launch(targetId: String) {
        // Only one launch runs at a time: selecting target b while a is still launching is
        // dropped, not queued.
        if (mutableState.value.launchingTargetId != null) return
        mutableState.update { it.copy(launchingTargetId = targetId, statusMessage = null) }
        viewModelScope.launch {
            try {
                // Dispatched only posts a status message. Rejected leaves state as it was and
                // reports through the effects stream instead.
                when (val result = targetLauncher(targetId)) {
                    RuntimeLaunchResult.Dispatched -> mutableState.update {
                        it.copy(statusMessage = "已按游戏配置交给 Caltania 运行时")
                    }
                    is RuntimeLaunchResult.Rejected -> emit(WinNsHomeUiEffect.LaunchFailed(targetId, result.reason))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                emit(
                    WinNsHomeUiEffect.LaunchFailed(
                        targetId,
                        error.message?.takeIf { it.isNotBlank() } ?: "启动游戏失败",
                    ),
                )
            } finally {
                // Only clear the launching marker if no other launch has taken its place.
                mutableState.update {
                    if (it.launchingTargetId == targetId) it.copy(launchingTargetId = null) else it
                }
            }
        }
    }

    private fun emit(effect: WinNsHomeUiEffect) {
        // Sending in a separate coroutine keeps onAction from suspending, even when the channel
        // buffer is full.
        viewModelScope.launch {
            effectsChannel.send(effect)
        }
    }

    class Factory(
        private val runtimeEngine: RuntimeEngine,
        private val targetLauncher: suspend (String) -> RuntimeLaunchResult,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds a WinNsHomeViewModel whatever modelClass is requested, using the default IO
            // dispatcher and the launcher passed to the factory.
            return WinNsHomeViewModel(runtimeEngine = runtimeEngine, targetLauncher = targetLauncher) as T
        }
    }
}
