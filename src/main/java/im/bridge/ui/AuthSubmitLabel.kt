/*
 * Draws the submit button's content inside a Row. While isLoading is true it shows a small white
 * spinner; otherwise it shows a bold label chosen by tab. Tab 0 gets the create-and-log-in text
 * and any other index the plain log-in text, matching AuthRegisterSubmit, which registers only on
 * tab 0 and resets isLoading to false when it finishes.
 */
package im.bridge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.AuthSubmitLabel(
    isLoading: MutableState<Boolean>,
    selectedTab: MutableState<Int>,
) {
                if (isLoading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text(
                        text = if (selectedTab.value == 0) "Создать аккаунт и войти" else "Войти в аккаунт", 
                        fontWeight = FontWeight.Bold, 
                        fontSize = 15.sp
                    )
                }
}
