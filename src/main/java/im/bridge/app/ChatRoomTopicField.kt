/*
 * Shows an explanatory caption above a single-line outlined text field. The class keeps no state
 * of its own, because the field both reads and writes the caller-owned newTopicTitle, and each
 * keystroke updates that state and recomposes the field.
 */
package im.bridge.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.bridge.ui.ColorThemeConfig

/**
 * The caller owns newTopicTitle and reads the entered topic from it after input.
 */
class ChatRoomTopicField(
    private val theme: ColorThemeConfig,
    private val newTopicTitle: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Создает независимую сессию (XEP-0201 Thread). Контексты разных тем изолированы и выполняются параллельно.",
                modifier = Modifier.padding(bottom = 12.dp),
                color = theme.text.copy(alpha = 0.72f),
                fontSize = 13.sp,
            )
              OutlinedTextField(
                value = newTopicTitle.value,
                onValueChange = { newTopicTitle.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Тема") },
                singleLine = true,
            )
        }
    }
}
