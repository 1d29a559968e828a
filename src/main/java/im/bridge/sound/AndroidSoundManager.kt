/*
 * Plays call audio: a repeating dial tone for outgoing calls, or a looping ringtone with vibration
 * for incoming ones, and stops them. The tone loop runs on a background coroutine, while the
 * ringtone MediaPlayer is built, stored and released only on the main thread through posted
 * handler tasks. The stored generator, player and ringing flag are shared across these threads and
 * are touched under one lock. Each start first stops whatever was playing, and incoming ringing
 * stops itself after 35 seconds unless stopAll runs first.
 */
package im.bridge.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import im.bridge.BridgeLog
import im.bridge.platform.getPlatformNotificationManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AndroidSoundManager(private val context: Context) : PlatformSoundManager {
    private val scope = CoroutineScope(Dispatchers.Default)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var toneGenerator: ToneGenerator? = null
    private var dialToneJob: Job? = null
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var callTimeoutJob: Job? = null
    private val lock = Any()
    /**
     * Set by startIncomingRingtone and cleared by stopAll; later steps check it so that work
     * finishing after a stop is dropped.
     */
    @Volatile
    private var isRinging = false

    /**
     * If the service cannot be obtained, vibrator stays null and every later vibrate or cancel
     * call does nothing.
     */
    init {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager =
                    context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibrator = vibratorManager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (e: Exception) {
            BridgeLog.w("BridgeSound", "Failed to obtain vibrator: ${e.message}")
        }
    }

    override fun startOutgoingDialTone() {
        stopAll()
        BridgeLog.i("BridgeSound", "Starting outgoing dial tone loop")
        dialToneJob = scope.launch {
            var tone: ToneGenerator? = null
            try {
                // Volume 60 on the 0 to 100 scale, on the voice-call stream.
                tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60)
                synchronized(lock) {
                    toneGenerator = tone
                }
                while (isActive) {
                    // A 1200 ms tone followed by a 3500 ms cancellable delay, so the tone repeats
                    // every 3.5 s with about 2.3 s of silence, and cancellation ends the loop at
                    // the delay.
                    tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1200)
                    kotlinx.coroutines.delay(3500)
                }
            } catch (e: Exception) {
                BridgeLog.w("BridgeSound", "ToneGenerator error: ${e.message}")
            } finally {
                // Also runs when the job is cancelled, so the generator is released however the
                // loop ends; a newer loop's generator is left alone.
                tone?.let { releaseToneGenerator(it) }
            }
        }
    }

    /**
     * With no argument, as stopAllInternal calls it, whatever generator is stored is released.
     */
    private fun releaseToneGenerator(own: ToneGenerator? = null) {
        // The swap happens under lock so that only one of this finally block and stopAllInternal
        // releases the generator. A loop's finally passes its own generator and releases nothing
        // once another one is stored.
        val tone = synchronized(lock) {
            val t = toneGenerator
            if (own != null && t !== own) return
            toneGenerator = null
            t
        } ?: return
        // Each call is guarded on its own, so a failing stopTone still lets release run.
        try {
            tone.stopTone()
        } catch (_: Throwable) {
        }
        try {
            tone.release()
        } catch (_: Throwable) {
        }
    }

    override fun startIncomingRingtone() {
        // Check and set happen in one locked block, so two overlapping starts produce only one
        // ringer.
        synchronized(lock) {
            if (isRinging) {
                BridgeLog.d("BridgeSound", "Incoming ringtone is already active, ignoring duplicate start")
                return
            }
            isRinging = true
        }

        // The flag just set is kept. The old player's release is posted to the main looper before
        // the setup task below, so it runs first.
        stopAllInternal(preserveRingingState = true)
        BridgeLog.i("BridgeSound", "Starting incoming ringtone via MediaPlayer and vibration")

        mainHandler.post {
            var player: MediaPlayer? = null
            try {
                val ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                player = MediaPlayer()
                player.setDataSource(context, ringtoneUri)
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                player.isLooping = true
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                player.setOnErrorListener { mp, what, extra ->
                    BridgeLog.w("BridgeSound", "MediaPlayer error: what=$what, extra=$extra")
                    safeReleasePlayer(mp)
                    true
                }
                player.prepare()
                player.start()
                // If stopAll ran during prepare, its release task may already have found nothing
                // stored. The new player is then released here rather than left playing.
                synchronized(lock) {
                    if (!isRinging) {
                        safeReleasePlayer(player)
                    } else {
                        mediaPlayer = player
                    }
                }
            } catch (e: Exception) {
                BridgeLog.e("BridgeSound", "Error playing ringtone via MediaPlayer: ${e.message}")
                // A player that failed to set up or start was never stored, so it is released here.
                safeReleasePlayer(player)
            }
        }

        synchronized(lock) {
            if (!isRinging) {
                BridgeLog.d("BridgeSound", "Incoming call answered/stopped before vibration started, skipping vibration")
                return
            }
            try {
                // No initial wait, 1000 ms on, 1200 ms off. Repeat index 1 loops the on and off
                // steps in a 2.2 s cycle.
                val pattern = longArrayOf(0, 1000, 1200)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 1))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(pattern, 1)
                }
            } catch (e: Exception) {
                BridgeLog.w("BridgeSound", "Error triggering vibration: ${e.message}")
            }
        }

        // Fail-safe: Stop ringtone and vibration automatically after 35 seconds if not answered/dismissed
        callTimeoutJob?.cancel()
        // stopAll cancels this job while it is running, but stopAll does not suspend, so the
        // notification cancel below still runs.
        callTimeoutJob = scope.launch {
            kotlinx.coroutines.delay(35000)
            BridgeLog.w("BridgeSound", "Call ringing timed out after 35 seconds, auto-stopping sound")
            stopAll()
            try {
                getPlatformNotificationManager().cancelNotification(9999)
            } catch (_: Exception) {}
        }
    }

    /**
     * stop is called only while playing, and failures are logged so a release error never reaches
     * the caller.
     */
    private fun safeReleasePlayer(player: MediaPlayer?) {
        if (player != null) {
            try {
                if (player.isPlaying) {
                    player.stop()
                }
                player.reset()
                player.release()
            } catch (e: Exception) {
                BridgeLog.w("BridgeSound", "Error releasing MediaPlayer: ${e.message}")
            }
        }
    }

    /**
     * The flag is cleared first, so a ringtone setup still in progress sees it and discards its
     * player.
     */
    private fun stopAllInternal(preserveRingingState: Boolean = false) {
        synchronized(lock) {
            if (!preserveRingingState) {
                isRinging = false
            }
        }

        callTimeoutJob?.cancel()
        callTimeoutJob = null

        dialToneJob?.cancel()
        dialToneJob = null
        releaseToneGenerator()

        // Released on the main thread, where the player was built, and under the lock, so this
        // cannot interleave with the setup task storing a player.
        mainHandler.post {
            synchronized(lock) {
                val player = mediaPlayer
                mediaPlayer = null
                safeReleasePlayer(player)
            }
        }

        try {
            vibrator?.cancel()
        } catch (e: Exception) {
        }

        BridgeLog.d("BridgeSound", "Stopped all sounds, media players and vibrations")
    }

    override fun stopAll() {
        stopAllInternal(preserveRingingState = false)
    }
}
