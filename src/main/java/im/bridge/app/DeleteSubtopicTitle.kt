/*
 * Renders a fixed bold 18sp heading in the theme's text color; it takes no topic data, so every
 * subtopic gets the same title.
 */
package im.bridge.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import im.bridge.ui.ColorThemeConfig

/**
 * Title of the delete-subtopic confirmation dialog.
 */
internal class DeleteSubtopicTitle(private val theme: ColorThemeConfig) {
    @Composable
    operator fun invoke() {
        Text(
            "Удалить подчат?",
            color = theme.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
