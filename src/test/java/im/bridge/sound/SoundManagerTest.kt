/*
 * Checks with Robolectric shadows that the sound manager plays a dial tone, then replaces it with
 * a ringtone plus vibration. It also checks that stopAll ends both and stops the dial tone from
 * repeating. The create listener collects every MediaPlayer the manager makes. The registered
 * media info gives the default ringtone URI a 30 s duration, so the shadow player can be prepared
 * and started.
 */
package im.bridge.sound

import android.content.Context
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Looper
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SoundManagerTest {
    @Test
    fun dialToneAndRingtoneStartAndStop() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ringtone), ShadowMediaPlayer.MediaInfo(30_000, 0))
        val vibrator = shadowOf((context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator)
        val sound = initAndroidSoundManager(context)

        sound.startOutgoingDialTone()
        val until = System.currentTimeMillis() + 3_000
        // Polls every 20 ms for up to 3 s until a tone is recorded, rather than asserting at once.
        while (ShadowToneGenerator.getPlayedTones().isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().single().type())

        // the ringtone replaces the dial tone
        sound.startIncomingRingtone()
        shadowOf(Looper.getMainLooper()).idle()
        // single() also proves that exactly one player was created.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertTrue(vibrator.isVibrating)

        sound.stopAll()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        assertTrue(vibrator.isCancelled)
        // the dial tone would repeat after 3.5 s had it not been stopped
        Thread.sleep(3_700)
        // A single recorded tone after the wait shows the repeat was cancelled by stopAll.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }
}
