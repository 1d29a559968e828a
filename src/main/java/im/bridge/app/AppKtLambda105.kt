package im.bridge.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import im.bridge.database.ChatRepository

import kotlin.jvm.functions.Function1

class AppKtLambda105(val listState: LazyListState, val repository: ChatRepository, val conversation: String, val text: State<*>, val messages: MutableState<*>) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * Calls messageListDisposableEffect with the captured values and the effect scope last, and
     * returns its DisposableEffectResult unchanged.
     */
    override fun invoke(p0: DisposableEffectScope): DisposableEffectResult = messageListDisposableEffect(listState, repository, conversation, text, messages, p0)
}
