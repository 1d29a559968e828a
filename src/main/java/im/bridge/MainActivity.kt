/*
 * Hosts the app's single Compose screen and passes Android lifecycle, intents and connectivity
 * changes into it. onCreate sets up shared singletons first: crash reporting, the OMEMO runtime,
 * font and rain settings, notification and sound managers. It then asks for permissions, reads the
 * launch intent, registers a network listener and sets the content. Four Compose state holders
 * carry events to BridgeApp. Deep links and shared content are set here and cleared by the app's
 * consume callbacks, while resume and network events are signalled by writing a fresh millisecond
 * timestamp. onStop and onTrimMemory release WebRTC resources unless a call is active, and
 * onDestroy unregisters the network callback.
 */
package im.bridge

import android.Manifest
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import im.bridge.crypto.omemo.OmemoRuntime
import im.bridge.database.PlatformSettingsStorage
import im.bridge.database.SettingsRepository
import im.bridge.network.antidpi.AntiDpiProbe
import im.bridge.network.antidpi.AntiDpiSniManager
import im.bridge.network.proxy.PlatformWebProxyCarrier
import im.bridge.network.proxy.WebProxyManager
import im.bridge.platform.AppVisibility
import im.bridge.platform.initAndroidNotificationManager
import im.bridge.sound.initAndroidSoundManager
import im.bridge.ui.ChatFontSettings
import im.bridge.ui.MatrixRainSettings
import im.bridge.webrtc.AndroidWebRtcCallManagerHolder

class MainActivity : ComponentActivity() {
    /**
     * Kept after registration so onDestroy can unregister the same callback from the same manager.
     */
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The network last seen as active, used to tell a real switch or loss apart from a repeated
     * callback; null after that network is lost.
     */
    private var lastActiveNetwork: Network? = null
    private val proxyManager by lazy {
        WebProxyManager(PlatformWebProxyCarrier(applicationContext))
    }
    /**
     * First created in onCreate when OmemoRuntime.init reads its storage; that one storage is then
     * shared with the OMEMO runtime, the font and rain settings and BridgeApp.
     */
    private val settingsRepository by lazy {
        SettingsRepository(PlatformSettingsStorage(applicationContext))
    }
    /**
     * setContent reads these four values, so any write recomposes BridgeApp with the new value.
     */
    private val incomingDeepLinkState = mutableStateOf<String?>(null)
    private val incomingSharedContentState = mutableStateOf<im.bridge.platform.SharedContent?>(null)
    /**
     * Starts at 0 and is replaced with the current time on every resume, so each resume is a
     * distinct value.
     */
    private val appResumeState = mutableStateOf(0L)
    /**
     * Changes only when the tracked network switches or is lost, never on the first onAvailable
     * after registration.
     */
    private val networkTriggerState = mutableStateOf(0L)


    /**
     * Registered while the activity is constructed, as the Activity Result API requires
     * registration before the activity starts. The callback only logs, and a permission that was
     * not requested is missing from the map and counts as false.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val cameraGranted = results[Manifest.permission.CAMERA] ?: false
            val audioGranted = results[Manifest.permission.RECORD_AUDIO] ?: false
            BridgeLog.i("BridgeActivity", "Runtime permissions result: camera=$cameraGranted, audio=$audioGranted")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        
        // Setup crash reporting
        CrashReporter.install(applicationContext)
        
        // Register the SNI probe used by AntiDpiSniManager
        AntiDpiSniManager.sniProbe = { snis -> AntiDpiProbe.probe(snis) }
        
        // Initialize OMEMO runtime with the settings storage
        OmemoRuntime.init(settingsRepository.storage)

        // The chat font and the matrix rain read and keep their choices in the same storage
        ChatFontSettings.bind(settingsRepository.storage::getString, settingsRepository.storage::putString)
        MatrixRainSettings.bind(settingsRepository.storage::getString, settingsRepository.storage::putString)
        
        // Initialize application context, notification and sound managers on Android
        AndroidAppContext.appContext = applicationContext
        initAndroidNotificationManager(applicationContext)
        initAndroidSoundManager(applicationContext)

        // Check and request camera/mic/notification permissions
        checkAndRequestPermissions()

        // Handle initial intent (deep link, notification or share)
        handleIncomingIntent(intent)

        // Register network connectivity listener
        registerNetworkCallback()

        // Starts the background connection service only for a logged-in user; any exception from
        // the settings read or the service start is swallowed, so the UI still opens.
        try {
            if (settingsRepository.isLoggedIn()) {
                im.bridge.service.BridgeConnectionService.start(applicationContext)
            }
        } catch (t: Exception) {
            // Ignored
        }
        
        // Deep link and shared content stay set until BridgeApp calls the matching consume
        // callback, which writes null back and recomposes.
        setContent {
            im.bridge.app.BridgeApp(
                proxyManager = proxyManager,
                settingsRepository = settingsRepository,
                incomingDeepLink = incomingDeepLinkState.value,
                onConsumedDeepLink = { incomingDeepLinkState.value = null },
                incomingSharedContent = incomingSharedContentState.value,
                onConsumedSharedContent = { incomingSharedContentState.value = null },
                appResumeTime = appResumeState.value,
                networkTriggerTime = networkTriggerState.value
            )
        }
    }

    /**
     * Seeds lastActiveNetwork with the current active network, then listens for changes. A failure
     * in the lookup or the registration is only logged, and the activity then gets no network
     * triggers.
     */
    private fun registerNetworkCallback() {
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            connectivityManager = cm
            if (cm != null) {
                lastActiveNetwork = cm.activeNetwork
                // The first onAvailable after registering reports the network that is already
                // current, so it is only recorded. Example: on Wi-Fi, registration delivers
                // onAvailable(wifi), which is recorded without a trigger; a later move to mobile
                // delivers onAvailable(mobile), which writes a timestamp.
                var isFirstActiveCheck = true
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        BridgeLog.i("BridgeNetwork", "Network available: $network")
                        if (isFirstActiveCheck) {
                            isFirstActiveCheck = false
                            lastActiveNetwork = network
                            return
                        }
                        // A repeated onAvailable for the tracked network is ignored; only a
                        // different network bumps the trigger.
                        if (lastActiveNetwork != network) {
                            lastActiveNetwork = network
                            networkTriggerState.value = System.currentTimeMillis()
                        }
                    }

                    override fun onLost(network: Network) {
                        BridgeLog.w("BridgeNetwork", "Network lost: $network")
                        // Only the loss of the tracked network signals; losses of any other
                        // network are just logged.
                        if (lastActiveNetwork == network) {
                            lastActiveNetwork = null
                            networkTriggerState.value = System.currentTimeMillis()
                        }
                    }

                    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {}
                }
                networkCallback = callback
                // From API 24 the callback follows the system default network. Older releases
                // watch every network with internet capability, so onAvailable can also fire for
                // networks that are not the default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cm.registerDefaultNetworkCallback(callback)
                } else {
                    val request = NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build()
                    cm.registerNetworkCallback(request, callback)
                }
                BridgeLog.i("BridgeNetwork", "ConnectivityManager NetworkCallback successfully registered")
            }
        } catch (e: Exception) {
            BridgeLog.w("BridgeNetwork", "Failed to register NetworkCallback: ${e.message}")
        }
    }

    /**
     * Collects only the permissions not yet granted and launches one combined request; nothing is
     * shown when all of them are held. Notification posting is a runtime permission only from API
     * 33, so it is checked only there.
     */
    private fun checkAndRequestPermissions() {
        val missing = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missing += Manifest.permission.CAMERA
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            missing += Manifest.permission.RECORD_AUDIO
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                missing += Manifest.permission.POST_NOTIFICATIONS
            }
        }
        if (missing.isNotEmpty()) {
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    override fun onResume() {
        super.onResume()
        AppVisibility.setForeground(true)
        // Because the value is a new timestamp each time, BridgeApp can react to a resume even
        // when nothing else changed.
        appResumeState.value = System.currentTimeMillis()
        BridgeLog.i("BridgeActivity", "MainActivity onResume() - updated resume timestamp: ${appResumeState.value}")
    }

    override fun onPause() {
        // Foreground is cleared before super.onPause, while onResume sets it after super.onResume.
        AppVisibility.setForeground(false)
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents that arrive while the activity exists go through the same parsing as the launch
        // intent and overwrite any deep link or share not yet consumed.
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        val data = intent?.data?.toString()
        if (!data.isNullOrBlank()) {
            incomingDeepLinkState.value = data
        } else {
            val conversationId = intent?.getStringExtra("conversation_id")
            if (!conversationId.isNullOrBlank()) {
                incomingDeepLinkState.value = "bridge://chat/$conversationId"
            }
        }

        // Handle incoming share intent
        if (intent?.action == Intent.ACTION_SEND) {
            // EXTRA_STREAM is read with the typed getter on API 33+ and the untyped one below it;
            // a missing or non-Uri value gives an empty URI list.
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_STREAM) as? android.net.Uri
            }
            val uris = uri?.let { listOf(it.toString()) } ?: emptyList()
            // Content is published only when there is non-blank text or at least one URI;
            // otherwise the previous state is left as it is.
            if (!text.isNullOrBlank() || uris.isNotEmpty()) {
                // The log shows at most the first 20 characters of the shared text.
                BridgeLog.i("BridgeShare", "Received ACTION_SEND: text=${text?.take(20)}, uris=${uris.size}")
                incomingSharedContentState.value = im.bridge.platform.SharedContent(
                    text = text,
                    uris = uris
                )
            }
        } else if (intent?.action == Intent.ACTION_SEND_MULTIPLE) {
            val uris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)
            }
            // A missing stream list becomes empty, and any text extra is kept alongside the files.
            val uriList = uris?.map { it.toString() } ?: emptyList()
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            if (!text.isNullOrBlank() || uriList.isNotEmpty()) {
                BridgeLog.i("BridgeShare", "Received ACTION_SEND_MULTIPLE: text=${text?.take(20)}, uris=${uriList.size}")
                incomingSharedContentState.value = im.bridge.platform.SharedContent(
                    text = text,
                    uris = uriList
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the callback from onCreate. An exception is only logged, and both references
        // are cleared either way.
        try {
            val cb = networkCallback
            if (cb != null) {
                val cm = connectivityManager
                if (cm != null) {
                    cm.unregisterNetworkCallback(cb)
                }
            }
        } catch (e: Exception) {
            BridgeLog.w("BridgeNetwork", "Error unregistering NetworkCallback: ${e.message}")
        }
        networkCallback = null
        connectivityManager = null
    }

    override fun onStop() {
        super.onStop()
        // Stopping passes TRIM_MEMORY_UI_HIDDEN, so it always takes the release branch in
        // trimAppMemory.
        trimAppMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        try {
            // Starts the connection service for a logged-in user on every stop, as onCreate does;
            // exceptions are ignored.
            if (settingsRepository.isLoggedIn()) {
                im.bridge.service.BridgeConnectionService.start(applicationContext)
            }
        } catch (t: Exception) {
            // Ignored
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        trimAppMemory(level)
    }

    /**
     * Acts only at TRIM_MEMORY_UI_HIDDEN or higher levels; the lower running-low levels do
     * nothing. WebRTC resources are released unless the active call manager reports a call in
     * progress. Garbage collection is requested in both cases. Example: onStop passes UI_HIDDEN,
     * so with no call everything is released, and during a call the resources are kept but
     * collection is still requested.
     */
    private fun trimAppMemory(level: Int) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            // Keep WebRTC resources alive while a call is in progress
            val callManager = AndroidWebRtcCallManagerHolder.activeCallManager
            if (callManager != null && callManager.isCalling()) {
                BridgeLog.i("BridgeActivity", "trimAppMemory: Preserving WebRTC context because call is active")
            } else {
                AndroidWebRtcCallManagerHolder.releaseAll()
            }
            System.gc()
            Runtime.getRuntime().gc()
        }
    }
}
