package im.bridge.ui

import androidx.compose.runtime.MutableState
import im.bridge.database.SettingsRepository
import im.bridge.network.xmpp.XmppClient
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for the auth button. It keeps the screen's state and services and passes them on.
 */
class AuthScreenButtonAction(
    val scope: CoroutineScope,
    val serverHost: String,
    val loginState: MutableState<String>,
    val serverHostState: MutableState<String>,
    val antiDpiState: MutableState<Boolean>,
    val tabState: MutableState<Int>,
    val errorState: MutableState<String?>,
    val loadingState: MutableState<Boolean>,
    val resultState: MutableState<AuthResult?>,
    val xmppClient: XmppClient,
    val settingsRepository: SettingsRepository,
    val onResult: (AuthResult) -> Unit,
    val stateExtra: MutableState<String?>,
) : Function0<Unit> {
    /**
     * Passes arguments by position, so this order must match authScreenButtonAction's parameters.
     */
    override fun invoke() = authScreenButtonAction(scope, serverHost, loginState, serverHostState, antiDpiState, tabState, errorState, loadingState, resultState, xmppClient, settingsRepository, onResult, stateExtra)
}
