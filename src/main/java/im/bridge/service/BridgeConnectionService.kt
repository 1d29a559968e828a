/*
 * Keeps the shared XMPP client connected from a foreground service, switches its ongoing
 * notification and foreground service type between an idle mode and an active call, and handles a
 * mark-as-read notification action. onCreate sets up the app context and notification channels,
 * goes foreground in idle mode, then starts three collectors on serviceScope: incoming calls
 * (ringtone plus call notification 9999), Jingle signals (stop the ringtone, cancel 9999) and
 * connection status (reconnect after 3 seconds). The companion helpers send intents that
 * onStartCommand routes; every path except mark-read ends in checkAndKeepConnectionAlive, which
 * reads login and Anti-DPI settings and then connects or pings. isCallRunning carries the call
 * mode between intents, so a plain start keeps the call notification.
 */
package im.bridge.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import im.bridge.BridgeLog
import im.bridge.MainActivity
import im.bridge.database.ChatRepository
import im.bridge.database.SettingsRepository
import im.bridge.network.session.BridgeSessionManager
import im.bridge.network.xmpp.XmppConnectionStatus
import im.bridge.platform.AndroidNotificationManager
import im.bridge.platform.getPlatformNotificationManager
import im.bridge.sound.getPlatformSoundManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Фоновая служба Android (Foreground Service), поддерживающая постоянное активное соединение
 * с XMPP-сервером даже когда приложение находится в фоновом режиме или на рабочем столе.
 * Также отвечает за безопасное переключение foregroundServiceType во время активных звонков.
 */
class BridgeConnectionService : Service() {

    /**
     * Runs the three listener collectors, mark-read work and pings; onDestroy cancels only the
     * three stored jobs, not the scope itself.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default)
    /**
     * Each listener job is kept so that observeIncomingCallsAndMessages can cancel an earlier
     * collector before launching a new one, and so that onDestroy can stop it.
     */
    private var callsListenerJob: Job? = null
    private var signalsListenerJob: Job? = null
    private var statusListenerJob: Job? = null
    /**
     * Read by the else branch of onStartCommand, so a plain start during a call rebuilds the call
     * notification instead of falling back to idle; it lives only in this instance, so a newly
     * created service starts with false.
     */
    private var isCallRunning = false

    override fun onCreate() {
        super.onCreate()
        BridgeLog.i("BridgeService", "BridgeConnectionService onCreate()")
        im.bridge.crypto.omemo.OmemoRuntime.init(im.bridge.database.PlatformSettingsStorage(applicationContext))
        // As in MainActivity: the service may run without it (a sticky restart), and its ringtone
        // and notifications need these; the channels are made before the foreground notification.
        im.bridge.AndroidAppContext.appContext = applicationContext
        im.bridge.platform.initAndroidNotificationManager(applicationContext)
        // On API 26+ start() uses startForegroundService, which requires the service to call
        // startForeground soon afterwards; doing it here in idle mode covers that before any
        // intent is handled.
        startAsForeground()
        // Запускаем мониторинг входящих событий сразу при создании сервиса
        observeIncomingCallsAndMessages()
    }

    /**
     * With START_STICKY the system may restart the service with a null intent; action is then null
     * and the else branch runs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        BridgeLog.d("BridgeService", "BridgeConnectionService onStartCommand(action=${intent?.action})")
        
        val action = intent?.action
        when (action) {
            ACTION_START_CALL -> {
                // The flag is set before the notification is rebuilt so that later plain starts
                // keep the call type.
                isCallRunning = true
                startAsForeground(isCall = true)
            }
            ACTION_END_CALL -> {
                isCallRunning = false
                startAsForeground(isCall = false)
            }
            ACTION_MARK_READ -> {
                val convId = intent?.getStringExtra("conversation_id")
                // -1 marks a missing notification id, and the elvis also covers a null intent, so
                // nothing is cancelled in that case.
                val notifId = intent?.getIntExtra("notification_id", -1) ?: -1
                if (notifId != -1) {
                    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    manager?.cancel(notifId)
                }
                if (!convId.isNullOrBlank()) {
                    serviceScope.launch {
                        try {
                            val storage = im.bridge.database.PlatformSettingsStorage(applicationContext)
                            val repo = SettingsRepository(storage)
                            val userJid = repo.loadConnectionConfig().userJid
                            // Reuses the attached repository when there is one; otherwise it
                            // builds a temporary one for this user, wired to the shared XMPP
                            // client so the read state can be sent.
                            val chatRepo = ChatRepository.attached ?: ChatRepository(storage, userJid = userJid).also {
                                it.useClientForSending(BridgeSessionManager.xmppClient)
                            }
                            chatRepo.markConversationMessagesAsRead(convId, userJid = userJid)
                            BridgeLog.i("BridgeService", "Marked messages as READ from notification action for conv=$convId")
                        } catch (e: Exception) {
                            BridgeLog.e("BridgeService", "Failed to mark read from notification: ${e.message}")
                        }
                    }
                }
                // Returns before checkAndKeepConnectionAlive, so a mark-read tap never triggers a
                // connect or ping, and the system does not restart the service for it.
                return START_NOT_STICKY // Don't restart for one-off intent actions
            }
            else -> {
                // Базовый запуск или перезапуск после Force Stop
                startAsForeground(isCall = isCallRunning)
            }
        }

        // Гарантируем, что сервис подключится к XMPP серверу в фоне (включая AntiDpi)
        checkAndKeepConnectionAlive()

        return START_STICKY // Перезапускать сервис системой при ее убийстве
    }

    /**
     * Every call posts under NOTIFICATION_ID, so it replaces the current ongoing notification
     * instead of adding one. For example, idle on API 34 uses REMOTE_MESSAGING, a call on API 30
     * uses MICROPHONE or PHONE_CALL, a call on API 29 uses PHONE_CALL only, and idle on API 29–33
     * gives 0 and an untyped start.
     */
    private fun startAsForeground(isCall: Boolean = false) {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that reopens the
        // existing MainActivity; FLAG_IMMUTABLE is required for PendingIntents from API 31.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, AndroidNotificationManager.SERVICE_CHANNEL)
            .setSmallIcon(if (isCall) android.R.drawable.stat_sys_phone_call else im.bridge.kmp.R.drawable.ic_stat_bridge)
            .setContentTitle("Bridge KMP")
            .setContentText(if (isCall) "Активный голосовой/видеовызов · Микрофон активен" else "На связи · Приём звонков и сообщений")
            .setPriority(if (isCall) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()

        // The startForeground overload that takes a service type exists only from API 29, so older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val fgsType = if (isCall) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // MICROPHONE | PHONE_CALL (Android 11+)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                } else {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                } else {
                    // На Android 10-13 базовая фоновая служба стартует без типа
                    0
                }
            }
            
            if (fgsType != 0) {
                // A typed startForeground can throw SecurityException, for example when a
                // permission needed for that type is not granted; the catch steps down to narrower
                // types and then to no type.
                try {
                    startForeground(NOTIFICATION_ID, notification, fgsType)
                } catch (e: SecurityException) {
                    BridgeLog.w("BridgeService", "startForeground failed with type $fgsType: ${e.message}, applying safe fallback")
                    // Мягкий фолбэк при отказе в запуске с выбранным типом:
                    try {
                        // On API 30+ a call retries with the microphone type alone; otherwise API
                        // 34+ retries REMOTE_MESSAGING, and older releases go untyped.
                        if (isCall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Пытаемся запустить только с microphone (Android 11+)
                            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
                        } else {
                            startForeground(NOTIFICATION_ID, notification)
                        }
                    } catch (fallbackException: Exception) {
                        BridgeLog.e("BridgeService", "startForeground fallback failed: ${fallbackException.message}")
                        // Последняя попытка: startForeground без типа
                        try {
                            // This is the last attempt; any exception from it is ignored, and the
                            // method returns without a foreground notification.
                            startForeground(NOTIFICATION_ID, notification)
                        } catch (e2: Exception) {
                        }
                    }
                }
            } else {
                // При типе 0 запускаем без типа
                startForeground(NOTIFICATION_ID, notification)
            }
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Проверяет состояние соединения. Если соединение было потеряно,
     * выполняет реконнект с настройками Anti-DPI; если оно активно, пингует сервер.
     */
    internal fun checkAndKeepConnectionAlive() {
        // Settings are read from storage on every call, so credentials or Anti-DPI changes saved
        // since the last check take effect on the next connect.
        val storage = im.bridge.database.PlatformSettingsStorage(applicationContext)
        val settingsRepo = SettingsRepository(storage)

        // Without a login the method neither connects nor pings.
        if (!settingsRepo.isLoggedIn()) {
            BridgeLog.d("BridgeService", "User not logged in, skipping background reconnect")
            return
        }

        val config = settingsRepo.loadConnectionConfig()
        val password = settingsRepo.loadPassword()
        // A blank saved password also ends the check, with no log line.
        if (password.isBlank()) return

        // Инициализируем CrashReporter и Anti-DPI в процессе сервиса
        im.bridge.CrashReporter.install(applicationContext)
        // The probe is reassigned on every check; it only forwards the host to AntiDpiProbe.probe.
        im.bridge.network.antidpi.AntiDpiSniManager.sniProbe = { host ->
            im.bridge.network.antidpi.AntiDpiProbe.probe(host)
        }

        // Загружаем настройки Anti-DPI
        val isAntiDpiEnabled = settingsRepo.loadIsAntiDpiEnabled()
        val selectedSni = settingsRepo.loadSelectedSni()
        
        im.bridge.network.antidpi.AntiDpiSniManager.isAntiDpiEnabled.value = isAntiDpiEnabled
        // A blank saved SNI leaves whatever activeSni was set before.
        if (selectedSni.isNotBlank()) {
            im.bridge.network.antidpi.AntiDpiSniManager.activeSni = selectedSni
        }

        val client = BridgeSessionManager.xmppClient
        // This is a snapshot of the status; it is not watched here.
        val currentStatus = client.connectionStatus.value
        
        BridgeLog.d("BridgeService", "Current XMPP status in background: $currentStatus")

        // Only DISCONNECTED or ERROR lead to connect and only CONNECTED leads to a ping; any other
        // status leaves the client alone.
        if (currentStatus == XmppConnectionStatus.DISCONNECTED || currentStatus == XmppConnectionStatus.ERROR) {
            BridgeLog.i("BridgeService", "Connecting XMPP client from background service with Anti-DPI...")
            client.connect(
                config.userJid,
                password,
                config.serverHost,
                config.serverPort
            )
        } else if (currentStatus == XmppConnectionStatus.CONNECTED) {
            // Просто пингуем сервер, чтобы поддерживать канал TCP живым
            serviceScope.launch {
                // Called inside a coroutine on serviceScope, off the thread that called
                // checkAndKeepConnectionAlive.
                client.pingNow()
            }
        }
    }

    /**
     * Ловит события входящих звонков, JINGLE-сигналов и статусов связи в фоновом режиме
     * и вызывает нативные уведомления.
     */
    private fun observeIncomingCallsAndMessages() {
        // All three collectors bind to the client instance read here, once per call of this
        // method.
        val client = BridgeSessionManager.xmppClient
        
        // 1. Ожидание входящего звонка (Jingle Invitation)
        callsListenerJob?.cancel()
        callsListenerJob = serviceScope.launch {
            client.incomingCalls.collectLatest { call ->
                BridgeLog.i("BridgeService", "Incoming Jingle call received in background service from ${call.fromJid}")
                try {
                    // Проверяем блокировку (busy / активный вызов)
                    val activeCallManager = im.bridge.webrtc.AndroidWebRtcCallManagerHolder.activeCallManager
                    // When a call manager reports an active call, the new invitation gets no
                    // ringtone or notification and all sounds are stopped; return@collectLatest
                    // ends handling of this invitation only.
                    if (activeCallManager != null && activeCallManager.isCalling()) {
                        BridgeLog.w("BridgeService", "Ignoring incoming call in background service because call is already active")
                        getPlatformSoundManager().stopAll()
                        return@collectLatest
                    }

                    // Включаем рингтон и показываем системное уведомление о входящем звонке
                    getPlatformSoundManager().startIncomingRingtone()
                    // The fixed id 9999 is the one the signal listener cancels; only the part
                    // before "@" is shown, so "user@host/res" becomes "user".
                    getPlatformNotificationManager().showCallNotification(
                        9999,
                        call.fromJid.substringBefore("@"),
                        call.isVideo
                    )
                } catch (e: Exception) {
                    BridgeLog.e("BridgeService", "Failed to show incoming call notification: ${e.message}")
                }
            }
        }

        // 2. Ожидание завершения, принятия звонка или отказа собеседника (для остановки рингтона)
        signalsListenerJob?.cancel()
        signalsListenerJob = serviceScope.launch {
            client.jingleSignals.collectLatest { signal ->
                val action = signal.action
                // Terminate, reject and retract stop the sounds and remove notification 9999;
                // accept and session-accept only stop the sounds, leaving the notification in
                // place.
                if (action == "session-terminate" || action == "reject" || action == "retract") {
                    BridgeLog.i("BridgeService", "Call ended in background: $action for ${signal.sessionId}")
                    // Останавливаем рингтон и убираем уведомление
                    getPlatformSoundManager().stopAll()
                    try {
                        // A failure to cancel is ignored so that the collector keeps running.
                        getPlatformNotificationManager().cancelNotification(9999)
                    } catch (_: Exception) {}
                } else if (action == "accept" || action == "session-accept") {
                    // Если звонок принят, останавливаем рингтон здесь
                    getPlatformSoundManager().stopAll()
                }
            }
        }

        // 3. Ожидание собственной ошибки/отключения для автоматического реконнекта
        statusListenerJob?.cancel()
        statusListenerJob = serviceScope.launch {
            client.connectionStatus.collectLatest { status ->
                BridgeLog.d("BridgeService", "XMPP status changed to $status")
                // Because collectLatest cancels the block when a newer status arrives, a status
                // that changes within the 3-second delay drops the pending reconnect, and the new
                // status is handled instead.
                if (status == XmppConnectionStatus.ERROR || status == XmppConnectionStatus.DISCONNECTED) {
                    // Спустя 3 секунды пробуем реконнект
                    val storage = im.bridge.database.PlatformSettingsStorage(applicationContext)
                    if (SettingsRepository(storage).isLoggedIn()) {
                        kotlinx.coroutines.delay(3000)
                        checkAndKeepConnectionAlive()
                    }
                }
            }
        }
    }

    /**
     * Returns null, so the service cannot be bound and is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Stops the three collectors; nothing here disconnects the XMPP client.
     */
    override fun onDestroy() {
        super.onDestroy()
        BridgeLog.i("BridgeService", "BridgeConnectionService onDestroy()")
        callsListenerJob?.cancel()
        signalsListenerJob?.cancel()
        statusListenerJob?.cancel()
    }

    companion object {
        /**
         * Shared by every startForeground call, so each call mode replaces the same notification.
         */
        private const val NOTIFICATION_ID = 1001

        /**
         * Handled by onStartCommand; the first two are sent by updateCallForegroundState.
         */
        const val ACTION_START_CALL = "im.bridge.action.START_CALL"
        const val ACTION_END_CALL = "im.bridge.action.END_CALL"
        const val ACTION_MARK_READ = "im.bridge.action.MARK_READ"

        /**
         * Запускает фоновую службу поддержки соединения.
         */
        fun start(context: Context) {
            // Start failures are logged and not rethrown, so callers are never interrupted by
            // them.
            try {
                val intent = Intent(context, BridgeConnectionService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                BridgeLog.w("BridgeService", "Failed to start BridgeConnectionService: ${e.message}")
            }
        }

        /**
         * Переключает foreground-сервис на тип для звонков (MICROPHONE / PHONE_CALL)
         * либо возвращает обратно на базовый тип после окончания звонка.
         */
        fun updateCallForegroundState(context: Context, isCallActive: Boolean) {
            try {
                // If the service is not running yet, onCreate first goes foreground in idle mode
                // and this action then switches it to call mode, or back to idle.
                val intent = Intent(context, BridgeConnectionService::class.java).apply {
                    action = if (isCallActive) ACTION_START_CALL else ACTION_END_CALL
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                BridgeLog.w("BridgeService", "Failed to updateCallForegroundState: ${e.message}")
            }
        }

        /**
         * Позволяет остановить фоновый сервис вручную (например, при Logout).
         */
        fun stop(context: Context) {
            try {
                // Stopping the service leads to onDestroy, which cancels the listener jobs.
                context.stopService(Intent(context, BridgeConnectionService::class.java))
            } catch (e: Exception) {
                BridgeLog.w("BridgeService", "Failed to stop BridgeConnectionService: ${e.message}")
            }
        }
    }
}
