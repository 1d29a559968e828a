/*
 * Drives PlatformMediaPicker inside a Compose host activity under Robolectric. It covers the
 * image, file and camera pickers, voice recording and playback, and log sharing. Before each test
 * the host activity is registered with the package manager, the test key store and LocalVault are
 * set up, FileProvider's cached roots are cleared, and camera and microphone permissions are
 * granted. Only then is the picker remembered in composition. The pick helper answers each
 * launched intent with a result and returns what the picker's callback received. Two MediaRecorder
 * shadows replace the recorder: one writes known bytes when it stops, and the other throws from
 * stop.
 */
package im.bridge.platform

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import im.bridge.TestAndroidKeyStore
import im.bridge.database.LocalVault
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaPickerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is not a rule by itself. It is wrapped in the chain below.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var picker: PlatformMediaPicker

    /** No manifest merger: the compose rule's host activity is registered by hand. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Before
    fun setUp() {
        TestAndroidKeyStore.install()
        LocalVault.init(app)
        // The roots are cleared before anything asks for a content URI, as shared() and the picker
        // both do.
        forgetFileProviderRoots()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // picker is assigned during the first composition, and waitForIdle makes sure it is set
        // before the tests use it.
        compose.setContent { picker = rememberPlatformMediaPicker() }
        compose.waitForIdle()
    }

    private fun shared(name: String, bytes: ByteArray): Uri =
        FileProvider.getUriForFile(app, "im.bridge.kmp.fileprovider", File(app.cacheDir, name).apply { writeBytes(bytes) })

    /**
     * Encodes an empty bitmap of the given size as PNG.
     */
    private fun image(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Launches through [launch], checks the request's action and type, and answers it as the other app would. */
    private fun pick(launch: ((PickedFile) -> Unit) -> Unit, action: String, type: String?, answer: (Intent) -> Intent?): PickedFile {
        var picked: PickedFile? = null
        // The launch and the result both run on the UI thread through runOnIdle.
        compose.runOnIdle { launch { picked = it } }
        // The intent the picker started is read back from the shadow activity before it is
        // answered.
        val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        assertEquals(type, request.type)
        // The answer is delivered with RESULT_OK. A null answer is allowed, as the camera case
        // writes to its output URI instead.
        compose.runOnIdle { shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, answer(request)) }
        compose.waitForIdle()
        // picked is null, and this throws, if the callback has not run by now.
        return picked!!
    }

    @Test
    fun launchersHandPickedImageFileAndCameraShotToTheirCallbacks() {
        val photo = image(3000, 1500)
        val image = pick(picker::launchImagePicker, Intent.ACTION_GET_CONTENT, "image/*") { Intent().setData(shared("photo.png", photo)) }
        assertEquals("photo.png", image.name)
        assertEquals(photo.size.toLong(), image.size)
        assertTrue(image.uri.startsWith(app.filesDir.path)) // kept in the app's vault
        val upload = picker.prepareImageForSend(picker.readFileBytes(image.uri)!!)!!
        val bounds = BitmapFactory.decodeByteArray(upload, 0, upload.size)
        // The 3000 by 1500 photo is scaled so its longest side is 1920, keeping the 2:1 ratio,
        // which gives 1920 by 960.
        assertEquals(1920 to 960, bounds.width to bounds.height)

        val file = pick(picker::launchFilePicker, Intent.ACTION_GET_CONTENT, "*/*") { Intent().setData(shared("notes.txt", "abc".toByteArray())) }
        // A generic file is not copied into the vault. The picker hands back the content URI it
        // received, with its size of 3 bytes.
        assertEquals(PickedFile("notes.txt", "content://im.bridge.kmp.fileprovider/cache/notes.txt", 3), file)

        val shot = pick(picker::launchCamera, MediaStore.ACTION_IMAGE_CAPTURE, null) { request ->
            val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            app.contentResolver.openOutputStream(output)!!.use { it.write(image(640, 480)) }
            null
        }
        // The name wraps a camera_ file name with digits and a .jpg ending in a fixed caption.
        assertTrue(shot.name, shot.name.matches(Regex("Фото \\(camera_\\d+\\.jpg\\)")))
        // The reported size equals the length of the file at the URI's path, so the URI names a
        // plain file.
        assertEquals(File(Uri.parse(shot.uri).path!!).length(), shot.size)
        val jpeg = picker.readFileBytes(shot.uri)!!
        // A width of 640 shows the stored image keeps the shot's size.
        assertEquals(640, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
    }

    @Test
    @Config(shadows = [Microphone::class])
    fun voiceIsRecordedThenPlayedSeekedAndStopped() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Each media player the picker creates is collected, and each reports a duration of 10
        // seconds.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        var started = false
        compose.runOnIdle { picker.startVoiceRecording { started = it } }
        // The start callback reports success, and the picker reports that it is recording.
        assertTrue(started && picker.isVoiceRecording())
        var recorded: PickedFile? = null
        compose.runOnIdle { picker.stopVoiceRecording { recorded = it } }
        assertFalse(picker.isVoiceRecording())
        assertTrue(recorded!!.name.matches(Regex("voice_\\d+\\.m4a")))
        // The recorded file holds exactly the 2048 bytes the Microphone shadow wrote on stop.
        assertEquals(Microphone.BYTES.size, picker.readFileBytes(recorded!!.uri)!!.size)

        compose.runOnIdle { picker.playAudio(recorded!!.uri) {} }
        // Exactly one player exists, and playback has started.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertTrue(picker.isAudioPlaying())
        assertEquals(recorded!!.uri, picker.currentPlayingUri())
        picker.seekAudio(4_000)
        // The seek is completed on the main looper, so the looper is idled before the position is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4_000L, picker.audioPositionMs())
        compose.runOnIdle { picker.stopAudio() }
        // Stopping releases the player, which puts its shadow into the END state.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        assertFalse(picker.isAudioPlaying())
    }

    /** Stopped at once, the recorder has nothing to finish and its stop throws: it is released all the same. */
    @Test
    @Config(shadows = [SilentMicrophone::class])
    fun recordingStoppedAtOnceStillReleasesTheMicrophone() {
        compose.runOnIdle { picker.startVoiceRecording {} }
        // recorded starts non-null, so the assertion below proves the callback was called with
        // null.
        var recorded: PickedFile? = PickedFile("", "", 0)
        compose.runOnIdle { picker.stopVoiceRecording { recorded = it } }
        assertNull(recorded)
        assertFalse(picker.isVoiceRecording())
        // The instance whose stop threw has still been released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, SilentMicrophone.stopped!!.state)
    }

    @Test
    fun logFileIsSharedThroughTheFileProvider() {
        // The text is offered through a chooser. The shared URI's path names logs/bridge.log under
        // the provider's cache root.
        compose.runOnIdle { picker.shareLogFile("log line", "bridge.log") }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://im.bridge.kmp.fileprovider/cache/logs/bridge.log", uri.toString())
        // Reading the URI back gives exactly the text that was shared.
        assertEquals("log line", app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
    }
}

/** The microphone: what the recorder wrote, left in its output file when it stops. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        // The parent's stop runs first so the recorder's state changes as usual. Then the output
        // file gets the known bytes.
        super.stop()
        File(outputPath).writeBytes(BYTES)
    }

    /**
     * 2048 bytes, whose count the voice test checks.
     */
    companion object { val BYTES = ByteArray(2048) { it.toByte() } }
}

/** A microphone stopped before it recorded anything: its stop throws, as a device's recorder does. */
@Implements(MediaRecorder::class)
class SilentMicrophone : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        // Stored before the throw, so the test can check this instance's state afterwards.
        stopped = this
        throw RuntimeException("stop failed")
    }

    /**
     * Holds the last instance whose stop was called.
     */
    companion object { var stopped: SilentMicrophone? = null }
}

/** FileProvider keeps the first cache dir it saw for the process; each Robolectric test has its own. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
