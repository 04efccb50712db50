/*
 * Hosts the membership screen: it builds a MembershipViewModel with saved state, renders its state
 * and turns the model's one-off effects into navigation or an external checkout launch. Lifecycle
 * hooks send the model Refresh on each resume and CheckAccount on each account-scope change while
 * started.
 */
package dev.obnofen.feature.membership

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import dev.obnofen.core.domain.MembershipPort

@Composable
fun MembershipRoute(
    membership: MembershipPort,
    onBack: () -> Unit,
    onOpenAccountSettings: () -> Unit,
    onExternalExecution: (String) -> Boolean
) {
    // The factory runs only when this owner has no model yet, so a different membership passed on
    // a later recomposition never reaches the model.
    val model = viewModel { MembershipViewModel(membership, createSavedStateHandle()) }
    val state by model.state.collectAsStateWithLifecycle()
    // Effects below outlive recompositions; these wrappers let them call the newest callbacks
    // without restarting collection.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnLogin by rememberUpdatedState(onOpenAccountSettings)
    val currentOnOpenCheckout by rememberUpdatedState(onExternalExecution)
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        model.onAction(MembershipUiAction.Refresh)
    }

    // Re-check the account whenever its scope changes while the screen is started.
    LaunchedEffect(model, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            membership.accountScopeChanges().collect {
                model.onAction(MembershipUiAction.CheckAccount)
            }
        }
    }

    LaunchedEffect(model) {
        model.effects.collect { effect ->
            when (effect) {
                MembershipUiEffect.Back -> currentOnBack()
                MembershipUiEffect.Login -> currentOnLogin()
                is MembershipUiEffect.Checkout -> {
                    // A checkout for a different account is dropped; returning from the collect
                    // lambda skips only this effect, and later effects are still handled.
                    if (!model.isCurrentAccount(effect.accountScope)) return@collect
                    // A thrown exception counts as not opened (false), so it also leads to
                    // CheckoutUnavailable.
                    val opened = runCatching { currentOnOpenCheckout(effect.url) }.getOrDefault(false)
                    if (!opened) {
                        model.onAction(MembershipUiAction.CheckoutUnavailable)
                    }
                }
            }
        }
    }

    // Back presses become model actions; onBack runs only when the model emits Back.
    BackHandler(onBack = { model.onAction(MembershipUiAction.Back) })
    MembershipScreen(
        state = state,
        onAction = model::onAction
    )
}
