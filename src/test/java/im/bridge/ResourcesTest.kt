/*
 * Checks under Robolectric that Android resources compiled into R resolve to the expected entry
 * names and values. It also checks that Compose Multiplatform's Res can read each bundled font
 * file.
 */
package im.bridge

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import im.bridge.kmp.R
import im.bridge.resources.Res
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.AndroidContextProvider
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun pinnedResourcesResolveThroughR() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Pins the numeric id of this drawable, so any change in how ids are assigned fails here.
        assertEquals(0x7f040008, R.drawable.ic_stat_bridge)
        assertEquals("ic_stat_bridge", context.resources.getResourceEntryName(R.drawable.ic_stat_bridge))
        assertEquals("ic_launcher_foreground", context.resources.getResourceEntryName(R.drawable.ic_launcher_foreground))
        assertEquals("ic_launcher_monochrome", context.resources.getResourceEntryName(R.drawable.ic_launcher_monochrome))
        // The hex literal does not fit in an Int, so Kotlin types it as Long; toInt keeps the same
        // bits for comparison with getColor.
        assertEquals(0xFF1B5E20.toInt(), context.getColor(R.color.ic_launcher_background))
        assertEquals("ic_launcher_glyph", context.resources.getResourceEntryName(R.color.ic_launcher_glyph))
        assertEquals("ic_launcher_round", context.resources.getResourceEntryName(R.mipmap.ic_launcher_round))
        assertEquals("ic_launcher", context.resources.getResourceEntryName(R.mipmap.ic_launcher))
        assertEquals("bridge_file_paths", context.resources.getResourceEntryName(R.xml.bridge_file_paths))
    }

    @OptIn(ExperimentalResourceApi::class)
    @Test
    fun bundledFontsLoadThroughRes() = runBlocking {
        // Robolectric does not start library providers by itself
        Robolectric.setupContentProvider(AndroidContextProvider::class.java)
        for (name in listOf("inter_regular", "inter_bold", "source_serif_regular", "source_serif_bold")) {
            val bytes = Res.readBytes("font/$name.ttf")
            // Each font file must be larger than 100 000 bytes; on failure, the message gives the
            // font name and its size.
            assertTrue("$name: ${bytes.size} bytes", bytes.size > 100_000)
        }
    }
}
