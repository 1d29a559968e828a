/*
 * Checks, under Robolectric with native graphics, that the QR composable and the contact QR dialog
 * draw a code that decodes to the expected xmpp: URI. Each test sets Compose content and waits for
 * idle. It then renders the decor view of the right window into a bitmap, and readQr decodes it
 * with ZXing. The rule chain registers ComponentActivity with the shadow package manager before
 * the compose rule launches it, so the outer rule must run first.
 */
package im.bridge.qr

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Context
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import im.bridge.ui.ColorThemeConfig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * NATIVE graphics mode makes view.draw produce real pixels, which readQr needs for decoding.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrCodeViewTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** No manifest merger: the compose rule's host activity is registered by hand. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun contactLinkIsDrawnAsAQrCodeThatReadsBack() {
        val link = createContactShareLink("alice", "chat.example")
        compose.setContent { QrCodeView(link, Modifier.size(300.dp)) }
        compose.waitForIdle()
        assertEquals("xmpp:alice@chat.example", readQr(compose.activity.window.decorView))
    }

    /** A contact without a domain is shown in its dialog with the account's own server (a screen tall enough for the dialog). */
    @Test
    @Config(qualifiers = "h800dp")
    fun contactDialogCodeNamesTheAccountsServer() {
        compose.setContent { ContactQrDialog(ColorThemeConfig.WhatsAppLight, "alice", "Алиса", "localhost", onDismiss = {}) }
        compose.waitForIdle()
        // The dialog has its own window, so the latest dialog's decor view is drawn rather than
        // the activity's.
        assertEquals("xmpp:alice@localhost", readQr(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    /** The window drawn in software: the code as a reader would see it on screen. */
    private fun readQr(view: View): String {
        // Uses the laid-out size of the view. A view that has not been measured has zero width,
        // and createBitmap throws on that.
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(image))
        val pixels = IntArray(image.width * image.height)
        image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        val source = RGBLuminanceSource(image.width, image.height, pixels)
        // HybridBinarizer reduces luminance to black and white. decode throws NotFoundException
        // when no code is found, which fails the test.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }
}
