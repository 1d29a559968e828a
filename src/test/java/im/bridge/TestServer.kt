package im.bridge

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import im.bridge.crypto.omemo.OmemoRuntime
import im.bridge.database.PlatformSettingsStorage
import im.bridge.network.xmpp.XmppClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import java.util.concurrent.atomic.AtomicInteger

/**
 * The local prosody that tools/prosody.sh starts (its certificate is the test JVM's trust store):
 * fresh accounts for each test, registered in band.
 */
object TestServer {
    const val HOST = "localhost"
    const val PORT = 15281
    private val counter = AtomicInteger()

    fun uniqueUser(prefix: String) = "$prefix${System.currentTimeMillis() % 100_000_000}${counter.incrementAndGet()}"

    /** [client] signed in to a new account, with OMEMO storage ready; [beforeLogin] runs between registration and login. */
    suspend fun signedIn(prefix: String, client: XmppClient = XmppClient(), beforeLogin: suspend (jid: String) -> Unit = {}): XmppClient {
        OmemoRuntime.init(PlatformSettingsStorage(ApplicationProvider.getApplicationContext<Context>()))
        val user = uniqueUser(prefix)
        client.registerAccount(user, "pw-$user", HOST, HOST, PORT).getOrThrow()
        beforeLogin("$user@$HOST")
        check(client.login("$user@$HOST", "pw-$user", HOST, PORT)) { "could not sign in $user" }
        return client
    }

    /** Waits until [condition] holds, polling (for state kept by the client). */
    suspend fun eventually(timeoutMs: Long = 15_000, condition: suspend () -> Boolean) {
        withTimeout(timeoutMs) { while (!condition()) delay(100) }
    }

    suspend fun <T> Flow<T>.firstWithin(timeoutMs: Long = 15_000, predicate: (T) -> Boolean): T =
        withTimeout(timeoutMs) { first(predicate) }
}
