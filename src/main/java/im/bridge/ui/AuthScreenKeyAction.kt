package im.bridge.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import im.bridge.database.SettingsRepository
import im.bridge.network.xmpp.XmppClient
import kotlinx.coroutines.CoroutineScope

/**
 * Keyboard action for the auth fields. It holds the screen's state and services so one object can
 * be handed to the keyboard options.
 */
class AuthScreenKeyAction(
    val focusManager: FocusManager,
    val scope: CoroutineScope,
    val loginState: MutableState<String>,
    val serverHostState: MutableState<String>,
    val serverHost: String,
    val antiDpiState: MutableState<Boolean>,
    val tabState: MutableState<Int>,
    val errorState: MutableState<String?>,
    val settingsRepository: SettingsRepository,
    val xmppClient: XmppClient,
    val onResult: (AuthResult) -> Unit,
    val loadingState: MutableState<Boolean>,
) : Function1<KeyboardActionScope, Unit> {
    /**
     * Arguments go by position in an order unlike the constructor's, so they must follow
     * authScreenKeyAction's parameter list.
     */
    override fun invoke(actionScope: KeyboardActionScope) =
        authScreenKeyAction(focusManager, scope, loginState, serverHostState, serverHost, antiDpiState, tabState, errorState, settingsRepository, xmppClient, onResult, loadingState, actionScope)
}
